// Stand-in for the host's Player: name, inventory and hands, game mode, attack and mining speed.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Player extends LivingEntity {
    private Inventory inventory = new Inventory();
    protected GameType gameMode = GameType.SURVIVAL;

    protected Player(Level level, String name, UUID uuid) {
        super(level, name, uuid);
    }

    /** Hits the target for one point of player-attack damage. */
    public void attack(Entity target) {
        setLastHurtMob(target);
        target.hurt(damageSources().playerAttack(this), 1.0f);
    }

    /** Bare-hand speed at which this player breaks the block. */
    public float getDestroySpeed(BlockState state) {
        return 1.0f;
    }

    public Inventory getInventory() { return inventory; }

    /** The host keeps a client player's inventory the same as its server player's. */
    public void setInventory(Inventory inventory) { this.inventory = inventory; }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.selected : Inventory.SLOT_OFFHAND, stack);
    }

    /** Throws the stack out into the level. */
    public void drop(ItemStack stack, boolean includeThrowerName) {
        level().dropped.add(stack);
    }

    public boolean isCreative() { return gameMode == GameType.CREATIVE; }

    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    /** Shows a message in chat, or above the hotbar when overlay is true. */
    public void displayClientMessage(Component message, boolean overlay) {
    }
}
