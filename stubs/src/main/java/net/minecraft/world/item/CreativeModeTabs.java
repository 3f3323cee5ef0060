// Stand-in for the host's CreativeModeTabs: the keys of the vanilla tabs.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    private static final ResourceKey<Registry<CreativeModeTab>> REGISTRY =
            ResourceKey.createRegistryKey(ResourceLocation.parse("creative_mode_tab"));
    public static final ResourceKey<CreativeModeTab> COMBAT = key("combat");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = key("tools_and_utilities");

    /** Every tab whose contents the host builds. */
    public static List<ResourceKey<CreativeModeTab>> allTabs() {
        // Lists only two tabs, unlike Minecraft, which lists every registered creative tab.
        return List.of(COMBAT, TOOLS_AND_UTILITIES);
    }

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.create(REGISTRY, ResourceLocation.parse(name));
    }

    private CreativeModeTabs() {}
}
