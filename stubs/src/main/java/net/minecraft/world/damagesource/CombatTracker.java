// Stand-in for the host's CombatTracker: builds a living entity's plain death message.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private final LivingEntity mob;
    private DamageSource lastSource;

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    public void recordDamage(DamageSource source) {
        lastSource = source;
    }

    /**
     * Gives literal "name died (msgId)" text, unlike Minecraft's translatable messages that name
     * the attacker.
     */
    public Component getDeathMessage() {
        String cause = lastSource == null ? "died" : "died (" + lastSource.type().msgId() + ")";
        return Component.empty().append(mob.getDisplayName()).append(Component.literal(" " + cause));
    }
}
