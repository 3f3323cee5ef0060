/*
 * Declares a deferred item registry for the not_enough_revives namespace holding one item,
 * cross_of_revival, which stacks to 1 and has uncommon rarity.
 */
package com.brarazo.notenoughrevives.item;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NERItems {

    public static final DeferredRegister<Item> ITEMS =
        DeferredRegister.create(BuiltInRegistries.ITEM, "not_enough_revives");

    /**
     * The supplier yields the item only after ITEMS is registered on the mod event bus and item
     * registration has run.
     */
    public static final Supplier<Item> CROSS_OF_REVIVAL = ITEMS.register(
        "cross_of_revival",
        () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON))
    );

    private NERItems() {}
}
