// Stand-in for the host's LivingEntity: health, damage and death (with the totem of undying),
// status effects, attributes and hands.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    /** Ticks of the hurt flash, set to 10 by a hit and counted down each tick. */
    public int hurtTime;
    private float health;
    private boolean dead;
    private LivingEntity lastHurtMob;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final CombatTracker combatTracker = new CombatTracker(this);

    protected LivingEntity(Level level, String name, UUID uuid) {
        super(level, name, uuid);
        attributes.put(Attributes.MAX_HEALTH, new AttributeInstance(Attributes.MAX_HEALTH));
        attributes.put(Attributes.MOVEMENT_SPEED, new AttributeInstance(Attributes.MOVEMENT_SPEED));
        health = getMaxHealth();
    }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0.0f, Math.min(getMaxHealth(), health)); }

    public float getMaxHealth() { return (float) getAttribute(Attributes.MAX_HEALTH).getValue(); }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.get(attribute); }

    @Override public boolean isAlive() { return !dead && health > 0.0f; }

    public boolean isDeadOrDying() { return health <= 0.0f; }

    /**
     * Client entities take no damage; invulnerability blocks all but kill and void damage. A lethal
     * hit is stopped by a totem of undying in either hand, otherwise the entity dies.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide() || isDeadOrDying()) return false;
        boolean bypasses = source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD);
        if (isInvulnerable() && !bypasses) return false;
        combatTracker.recordDamage(source);
        hurtTime = 10;
        // The raw amount is taken with no armour or absorption, and there are no invulnerability
        // ticks, so hits in quick succession each deal full damage, unlike Minecraft.
        setHealth(health - amount);
        if (isDeadOrDying() && (bypasses || !checkTotemDeathProtection())) die(source);
        return true;
    }

    private boolean checkTotemDeathProtection() {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = getItemInHand(hand);
            if (stack.is(Items.TOTEM_OF_UNDYING)) {
                stack.shrink(1);
                setHealth(1.0f);
                // Minecraft also gives regeneration, absorption and fire resistance after a totem;
                // this stub gives none.
                removeAllEffects();
                return true;
            }
        }
        return false;
    }

    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        health = 0.0f;
    }

    /** Brings a dead entity back with full health (the host's respawn). */
    public void revive() {
        dead = false;
        health = getMaxHealth();
        hurtTime = 0;
    }

    public CombatTracker getCombatTracker() { return combatTracker; }

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public boolean addEffect(MobEffectInstance effect) {
        // Always replaces and returns true, unlike Minecraft, which merges with an existing
        // instance of the effect.
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    public abstract ItemStack getItemInHand(InteractionHand hand);

    public abstract void setItemInHand(InteractionHand hand, ItemStack stack);

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    /**
     * Always false here; Minecraft reads the entity's elytra-flight flag.
     */
    public boolean isFallFlying() { return false; }

    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    public void setLastHurtMob(Entity target) {
        lastHurtMob = target instanceof LivingEntity living ? living : null;
    }

    /** One tick of the living entity: the hurt flash fades and effects run down. */
    public void baseTick() {
        if (hurtTime > 0) hurtTime--;
        activeEffects.values().removeIf(effect -> !effect.tick());
    }
}
