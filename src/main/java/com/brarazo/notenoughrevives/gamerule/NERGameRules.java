/*
 * Registers a PLAYER-category boolean game rule named doKnocked, defaulting to true, and stores
 * its key.
 */
package com.brarazo.notenoughrevives.gamerule;

import net.minecraft.world.level.GameRules;

public final class NERGameRules {
    /**
     * Stays null until registerGameRules runs, so reading the rule earlier has no key.
     */
    public static GameRules.Key<GameRules.BooleanValue> DO_KNOCKED;

    public static void registerGameRules() {
        DO_KNOCKED = GameRules.register(
            "doKnocked",
            GameRules.Category.PLAYER,
            GameRules.BooleanValue.create(true));
    }

    private NERGameRules() {}
}
