// Stand-in for the host (NeoForge): posted on the mod bus so mods add layers drawn with the HUD.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterGuiLayersEvent extends Event {
    public interface Layer { void render(GuiGraphics guiGraphics, float partialTick); }

    private final Minecraft client;

    public RegisterGuiLayersEvent(Minecraft client) {
        this.client = client;
    }

    /** The layer is drawn after every other HUD layer. */
    public void registerAboveAll(ResourceLocation id, Layer layer) {
        // The stub always passes partial tick 0; NeoForge passes the frame's real value.
        client.hudRenderHooks.add(graphics -> layer.render(graphics, 0f));
    }
}
