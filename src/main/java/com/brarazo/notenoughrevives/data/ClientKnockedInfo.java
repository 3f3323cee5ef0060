/*
 * The client's copy of one knocked player's countdown, revive progress and help-call state, held
 * in final fields so each sync replaces the object rather than changing it.
 */
package com.brarazo.notenoughrevives.data;

import java.util.UUID;

/**
 * The client's view of one knocked player, built from each {@code SyncKnockedPayload}.
 */
public class ClientKnockedInfo {
    public final UUID playerUuid;
    public final int bleedOutTicks;
    public final boolean reviving;
    public final int reviveElapsed;
    public final int reviveTotal;
    public final boolean glowing;
    public final String teamColorName;
    public final int helpCooldown;
    public final boolean selfRevive;

    public ClientKnockedInfo(UUID playerUuid, int bleedOutTicks, boolean reviving, int reviveElapsed,
                             int reviveTotal, boolean glowing, String teamColorName, int helpCooldown,
                             boolean selfRevive) {
        this.playerUuid = playerUuid;
        this.bleedOutTicks = bleedOutTicks;
        this.reviving = reviving;
        this.reviveElapsed = reviveElapsed;
        this.reviveTotal = reviveTotal;
        this.glowing = glowing;
        this.teamColorName = teamColorName;
        this.helpCooldown = helpCooldown;
        this.selfRevive = selfRevive;
    }

    /** Revive progress from 0 to 1; 0 when no revive length is known. */
    public float getReviveProgress() {
        // Guards the division below: a total of zero or less means no revive length is known.
        if (reviveTotal <= 0) return 0.0f;
        // Example: 50 of 100 ticks gives 0.5; an elapsed count past the total, such as 120 of 100,
        // is capped at 1.0.
        return Math.min(1.0f, (float) reviveElapsed / reviveTotal);
    }
}
