// Stand-in for the host's BuiltInRegistries: items (unknown ids give air) and sound events.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Items.AIR, null);
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(null, null);

    static {
        Items.bootstrap(ITEM);
    }

    private BuiltInRegistries() {}
}
