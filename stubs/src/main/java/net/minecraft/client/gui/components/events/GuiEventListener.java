// Stand-in for the host's GuiEventListener: a GUI element that takes mouse clicks.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }
}
