// Stand-in for the host's Font: six pixels a character; text drawn in batch is recorded in the buffer.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Font {
    public int width(String text) { return text.length() * 6; }

    public int drawInBatch(Component text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int packedLight) {
        ((MultiBufferSource.BufferSource) buffer).add(new MultiBufferSource.Text(text.getString(), x, y, color,
                pose.getTranslation(new Vector3f())));
        return (int) x + width(text.getString());
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
