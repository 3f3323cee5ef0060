// Stand-in for the host's LightTexture: packs block and sky light into one int.
package net.minecraft.client.renderer;

public final class LightTexture {
    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    private LightTexture() {}
}
