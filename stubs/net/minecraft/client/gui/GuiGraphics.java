// Stand-in for the host (Minecraft): a frame's drawing; it keeps the strings drawn, other drawing does nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    public record DrawnString(String text, int x, int y) {}

    public final List<DrawnString> strings = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    /**
     * Color is ignored here; only text and position are kept.
     */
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
    public void renderOutline(int x, int y, int width, int height, int color) {}
    public PoseStack pose() { return pose; }

    /** A tooltip box at the pointer: its lines are kept like any drawn string. */
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        for (int i = 0; i < lines.size(); i++) drawString(font, lines.get(i), mouseX + 12, mouseY - 12 + i * 10, 0xFFFFFF);
    }

    /** Whether any drawn string contains the text. */
    public boolean contains(String text) {
        return strings.stream().anyMatch(s -> s.text().contains(text));
    }
}
