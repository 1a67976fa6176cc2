// Stand-in for the host (Minecraft): a frame's drawing; it keeps the strings drawn, other drawing does nothing.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    public record DrawnString(String text, int x, int y) {}

    public final List<DrawnString> strings = new ArrayList<>();

    public int drawString(Font font, String text, int x, int y, int color) {
        strings.add(new DrawnString(text, x, y));
        return x + font.width(text);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return drawString(font, text, x, y, color); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text.getString(), x, y, color); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text.getString(), x, y, color); }
    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }
    public void fill(int x1, int y1, int x2, int y2, int color) {}

    /** Whether any drawn string contains the text. */
    public boolean contains(String text) {
        return strings.stream().anyMatch(s -> s.text().contains(text));
    }
}
