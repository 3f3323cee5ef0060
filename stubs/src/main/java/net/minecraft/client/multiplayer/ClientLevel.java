// Stand-in for the host's ClientLevel: the client's copy of a level and the players in it.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new CopyOnWriteArrayList<>();

    public ClientLevel(RegistryAccess registryAccess) {
        super(true, registryAccess);
    }

    public List<AbstractClientPlayer> players() { return players; }
}
