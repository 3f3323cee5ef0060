// Stand-in for the host's ClientPacketListener: present while the client is connected to a game.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
