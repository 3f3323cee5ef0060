// Stand-in for the host's RenderSystem: holds the shader colour that tints what is drawn next.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static final float[] shaderColor = { 1f, 1f, 1f, 1f };

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float[] getShaderColor() { return shaderColor.clone(); }

    private RenderSystem() {}
}
