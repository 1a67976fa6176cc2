// Stand-in for the host (Minecraft): an element of a screen that takes input.
package net.minecraft.client.gui.components.events;

/**
 * setFocused and isFocused default to doing nothing here; in Minecraft they are abstract.
 */
public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }
    default boolean mouseReleased(double mouseX, double mouseY, int button) { return false; }
    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }
    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }
    default boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }
    default boolean charTyped(char c, int modifiers) { return false; }
    default boolean isMouseOver(double mouseX, double mouseY) { return false; }
    default void setFocused(boolean focused) {}
    default boolean isFocused() { return false; }
}
