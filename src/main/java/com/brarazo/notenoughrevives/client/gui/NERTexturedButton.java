package com.brarazo.notenoughrevives.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Botao baseado em textura custom. Renderiza o PNG cheio (sem mapeamento parcial estilo toggle).
 * <p>
 * Reaproveita o comportamento padrao do {@link Button} (click, hover, foco, narracao) e so
 * sobrescreve {@link #renderWidget} pra desenhar a textura escalada. O tamanho nativo do PNG
 * e informado pelo chamador; {@link #of(int, int, ResourceLocation, int, int, float, boolean, OnPress)}
 * multiplica por um fator de escala pra encaixar no leiaute.
 */
public class NERTexturedButton extends Button {

    private final ResourceLocation texture;
    private final int nativeW;
    private final int nativeH;
    private final float scale;
    private final boolean showLabel;

    private NERTexturedButton(int x, int y, int w, int h,
                              ResourceLocation texture, int nativeW, int nativeH, float scale,
                              boolean showLabel, OnPress onPress) {
        // The message starts empty; ofLabelled sets the label after construction.
        super(x, y, w, h, Component.empty(), onPress, DEFAULT_NARRATION);
        this.texture = texture;
        this.nativeW = nativeW;
        this.nativeH = nativeH;
        this.scale = scale;
        this.showLabel = showLabel;
    }

    /**
     * Factory canonica: dimensoes finais sao {@code nativeW * scale} x {@code nativeH * scale},
     * arredondadas pra inteiro.
     */
    public static NERTexturedButton of(int x, int y,
                                       ResourceLocation tex, int nativeW, int nativeH, float scale,
                                       boolean showLabel, OnPress onPress) {
        // Example: native 64x20 at scale 1.5 gives a 96x30 widget. The click area uses these
        // rounded sizes, while drawing uses the exact scale.
        int w = Math.round(nativeW * scale);
        int h = Math.round(nativeH * scale);
        return new NERTexturedButton(x, y, w, h, tex, nativeW, nativeH, scale, showLabel, onPress);
    }

    /** Atalho pra criar um botao com label via Component. */
    public static NERTexturedButton ofLabelled(int x, int y,
                                               ResourceLocation tex, int nativeW, int nativeH, float scale,
                                               Component label, OnPress onPress) {
        NERTexturedButton b = of(x, y, tex, nativeW, nativeH, scale, true, onPress);
        b.setMessage(label);
        return b;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Feedback de hover: pulso rapido (~2Hz) de brilho pra deixar o clique obvio.
        boolean hover = isHovered();
        float brightness = 1.0f;
        if (hover && active) {
            // t runs from 0 to 1 every 500 ms; |sin(t*PI)| peaks at t = 0.5, so brightness swings
            // between 1.05 and 1.45.
            float t = (float) (System.currentTimeMillis() % 500L / 500.0);
            brightness = 1.05f + 0.40f * (float) Math.abs(Math.sin(t * Math.PI));
        }
        // Shader color is global render state; it is reset to white after the blit so later draws
        // are not tinted.
        RenderSystem.setShaderColor(brightness, brightness, brightness, 1f);
        // Escala aplicada via pose; passando dimensoes nativas em srcW/srcH e o mesmo em destW/destH
        // o blit nao redimensiona, e a escala da matriz aplica o fator final.
        g.pose().pushPose();
        g.pose().translate(getX(), getY(), 0f);
        g.pose().scale(scale, scale, 1f);
        g.blit(texture, 0, 0, 0f, 0f, nativeW, nativeH, nativeW, nativeH);
        // popPose undoes the translate and scale before the label, so the text is drawn unscaled
        // at screen coordinates.
        g.pose().popPose();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // Label centralizada (texto em amarelo no hover, branco normal).
        if (showLabel && !getMessage().getString().isEmpty()) {
            // Vertical centering treats text as 8 pixels tall: a 30-pixel button puts the text at
            // y + 11.
            int color = hover ? 0xFFFFAA : 0xFFFFFF;
            g.drawCenteredString(Minecraft.getInstance().font, getMessage(),
                    getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, color);
        }
    }
}
