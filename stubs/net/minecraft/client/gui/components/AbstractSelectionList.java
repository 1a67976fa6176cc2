// Stand-in for the host (Minecraft): a scrolling list of entries.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;

public abstract class AbstractSelectionList<E> implements GuiEventListener, Renderable {
    private double scrollAmount;

    public double getScrollAmount() { return scrollAmount; }

    /**
     * Draws nothing, unlike Minecraft's list.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {}
}
