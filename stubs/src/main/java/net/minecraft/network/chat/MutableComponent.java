// Stand-in for the host's MutableComponent: a literal with appended siblings (styles are not drawn here).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /**
     * Both style setters ignore their argument, whereas Minecraft's component applies the style.
     */
    public MutableComponent withStyle(ChatFormatting format) {
        return this;
    }

    public MutableComponent setStyle(Style style) {
        return this;
    }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override public String toString() { return getString(); }
}
