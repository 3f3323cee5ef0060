// Stand-in for the host's RegistryFriendlyByteBuf: the play-phase buffer payloads are coded with.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {}

    public RegistryFriendlyByteBuf(byte[] bytes) {
        super(bytes);
    }
}
