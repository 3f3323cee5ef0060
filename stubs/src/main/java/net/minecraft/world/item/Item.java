// Stand-in for the host's Item: an item kind with its stack size and rarity.
package net.minecraft.world.item;

/**
 * Keeps only stack size and rarity, where the host's item keeps many more properties.
 */
public class Item {
    private final int maxStackSize;
    private final Rarity rarity;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.rarity = properties.rarity;
    }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    public Rarity getRarity() { return rarity; }

    public static class Properties {
        private int maxStackSize = 64;
        private Rarity rarity = Rarity.COMMON;

        public Properties stacksTo(int size) {
            maxStackSize = size;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }
    }
}
