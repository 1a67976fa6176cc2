// Stand-in for the host (Minecraft): a one-line text box; it holds its value and cursor, takes typed chars
// and editing keys while focused, and calls its responder on every change.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setHint(Component hint) { this.hint = hint; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursorPos = Math.min(cursorPos, maxLength);
            onValueChange();
        }
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    private boolean canConsumeInput() { return visible && active && isFocused(); }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput()) return false;
        // Control characters, DEL and the formatting sign are not typed into text.
        if (c < ' ' || c == 127 || c == '\u00a7') return false;
        if (value.length() < maxLength) {
            value = value.substring(0, cursorPos) + c + value.substring(cursorPos);
            cursorPos++;
            onValueChange();
        }
        return true;
    }

    /** GLFW keys: Backspace 259, Delete 261, Right 262, Left 263, Home 268, End 269. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Only these six keys are handled: there is no selection, and the game's copy, paste, cut,
        // select-all and word-wise moves are absent.
        switch (keyCode) {
            case 259 -> { if (cursorPos > 0) { value = value.substring(0, cursorPos - 1) + value.substring(cursorPos); cursorPos--; onValueChange(); } }
            case 261 -> { if (cursorPos < value.length()) { value = value.substring(0, cursorPos) + value.substring(cursorPos + 1); onValueChange(); } }
            case 262 -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case 263 -> cursorPos = Math.max(0, cursorPos - 1);
            case 268 -> cursorPos = 0;
            case 269 -> cursorPos = value.length();
            default -> { return false; }
        }
        return true;
    }

    /** A click puts the cursor at the character under the pointer. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        cursorPos = Math.max(0, Math.min(value.length(), (int) ((mouseX - getX() - 4) / Font.CHAR_WIDTH)));
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int textY = getY() + (height - 8) / 2;
        // Only the text or the hint is drawn; the border, background and blinking cursor that the
        // game draws are left out.
        if (value.isEmpty() && hint != null && !isFocused()) guiGraphics.drawString(font, hint, getX() + 4, textY, 0x707070);
        else if (!value.isEmpty()) guiGraphics.drawString(font, value, getX() + 4, textY, 0xE0E0E0);
    }
}
