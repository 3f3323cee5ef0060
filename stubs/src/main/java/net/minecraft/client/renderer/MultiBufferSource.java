// Stand-in for the host's MultiBufferSource: BufferSource records the text queued into it and what
// each endBatch flushed.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        private final List<Text> batch = new ArrayList<>();
        /** Text flushed so far, in order. */
        public final List<Text> drawn = new ArrayList<>();

        public void add(Text text) { batch.add(text); }

        public void endBatch() {
            drawn.addAll(batch);
            batch.clear();
        }
    }

    /** Text drawn with its local position, colour and the world-space origin of its pose. */
    record Text(String text, float x, float y, int color, Vector3f origin) {
    }
}
