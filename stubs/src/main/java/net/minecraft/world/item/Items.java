// Stand-in for the host's Items: the vanilla items the mod names.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = new Item(new Item.Properties());
    public static final Item TOTEM_OF_UNDYING = new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /** Called once by the item registry. */
    public static void bootstrap(Registry<Item> registry) {
        registry.register(ResourceLocation.parse("air"), AIR);
        registry.register(ResourceLocation.parse("totem_of_undying"), TOTEM_OF_UNDYING);
    }

    private Items() {}
}
