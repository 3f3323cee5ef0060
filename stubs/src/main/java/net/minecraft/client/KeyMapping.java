// Stand-in for the host's KeyMapping: a named binding that counts clicks and holds a down state,
// both set by the host from key presses.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    /** The registered mappings by name. */
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final InputConstants.Type type;
    private final int key;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.type = type;
        this.key = key;
    }

    public String getName() { return name; }

    public int getKey() { return key; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() { return down; }

    public void setDown(boolean down) { this.down = down; }

    /** The bound key as the controls screen names it. */
    public Component getTranslatedKeyMessage() {
        if (type == InputConstants.Type.MOUSE) return Component.literal(key == 0 ? "Left Button" : key == 1 ? "Right Button" : "Button " + (key + 1));
        return Component.literal(String.valueOf((char) key));
    }

    /** A press of the key: each mapping bound to it counts one click. */
    public static void click(InputConstants.Type type, int key) {
        for (KeyMapping m : ALL.values()) if (m.type == type && m.key == key) m.clickCount++;
    }

    /** The key goes down or up for each mapping bound to it. */
    public static void set(InputConstants.Type type, int key, boolean down) {
        for (KeyMapping m : ALL.values()) if (m.type == type && m.key == key) m.down = down;
    }
}
