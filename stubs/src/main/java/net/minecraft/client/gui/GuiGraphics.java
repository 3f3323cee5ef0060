// Stand-in for the host's GuiGraphics: records the text, fills and blits of a frame, in screen pixels
// after the pose; a blit whose texture is not on the class path is recorded as missing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public class GuiGraphics {
    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    public final List<Text> texts = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();
    public final List<Blit> blits = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public PoseStack pose() { return pose; }

    private Vector3f at(float x, float y) {
        return pose.last().pose().transformPosition(new Vector3f(x, y, 0));
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        String s = text.getString();
        Vector3f p = at(x - font.width(s) / 2f, y);
        texts.add(new Text(s, (int) p.x, (int) p.y, color));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        Vector3f a = at(x1, y1), b = at(x2, y2);
        // Corners are recorded in the order given, after the pose. Minecraft's fill reorders the
        // coordinates so each pair runs low to high before drawing, so a reversed rectangle stays
        // reversed in this record.
        fills.add(new Fill((int) a.x, (int) a.y, (int) b.x, (int) b.y, color));
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        Vector3f a = at(x, y), b = at(x + w, y + h);
        String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        boolean missing = GuiGraphics.class.getClassLoader().getResource(path) == null;
        blits.add(new Blit(texture, (int) a.x, (int) a.y, Math.round(b.x - a.x), Math.round(b.y - a.y),
                RenderSystem.getShaderColor(), missing));
    }

    public record Text(String text, int x, int y, int color) {
    }

    public record Fill(int x1, int y1, int x2, int y2, int color) {
    }

    public record Blit(ResourceLocation texture, int x, int y, int width, int height, float[] tint, boolean missing) {
    }
}
