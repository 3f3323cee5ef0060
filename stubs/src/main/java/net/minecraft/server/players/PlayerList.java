// Stand-in for the host's PlayerList: the online players, lookup by UUID, and system chat to all.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public void placeNewPlayer(ServerPlayer player) { players.add(player); }

    public void remove(ServerPlayer player) { players.remove(player); }

    /**
     * Minecraft also logs each broadcast line to the server console; this stub does not.
     */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.displayClientMessage(message, overlay);
    }
}
