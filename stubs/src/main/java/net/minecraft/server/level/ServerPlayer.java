// Stand-in for the host's ServerPlayer: the server's player, with its chat and action bar, the
// payloads it was sent, death with the combat tracker's message, kill, game mode and teleports.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    /** System chat lines this player was shown. */
    public final List<Component> chat = new CopyOnWriteArrayList<>();
    /** Action-bar messages this player was shown. */
    public final List<Component> actionBar = new CopyOnWriteArrayList<>();
    /** Payloads sent to this player, as decoded on arrival. */
    public final List<CustomPacketPayload> received = new CopyOnWriteArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID uuid) {
        super(level, name, uuid);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override public MinecraftServer getServer() { return server; }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        server.getPlayerList().broadcastSystemMessage(getCombatTracker().getDeathMessage(), false);
    }

    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    public boolean setGameMode(GameType mode) {
        if (gameMode == mode) return false;
        gameMode = mode;
        return true;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /** Moves the player into another level (a dimension change). */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        setLevel(level);
        setPos(x, y, z);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        (overlay ? actionBar : chat).add(message);
    }

    /** One server tick for this player; below the world it takes void damage. */
    public void tick() {
        baseTick();
        if (getY() < level().getMinBuildHeight() - 64) hurt(damageSources().fellOutOfWorld(), 4.0f);
    }
}
