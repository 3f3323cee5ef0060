// Stand-in for the host's InputConstants: kinds of input a key mapping is bound to.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }

    private InputConstants() {}
}
