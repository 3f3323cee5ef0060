// Stand-in for the host's Style: a text colour (RGB, or null) and bold flag.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean bold) {
    public static final Style EMPTY = new Style(null, false);

    public Style withColor(ChatFormatting format) { return new Style(format.getColor(), bold); }

    public Style withColor(int rgb) { return new Style(rgb, bold); }

    public Style withBold(boolean bold) { return new Style(color, bold); }
}
