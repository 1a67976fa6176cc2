/*
 * Adds one GUI layer, named music_debug under the mod's namespace, drawn above every other layer
 * on the client. Each frame it calls MusicDebugOverlay.renderDebug with that frame's GuiGraphics.
 */
package com.telrivio.music_events.neoforge.client;

import com.telrivio.music_events.client.MusicDebugOverlay;
import com.telrivio.music_events.neoforge.MusicEventsNeoForge;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

@EventBusSubscriber(modid = "music_events", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class DebugEventHandlerNeo {
    @SubscribeEvent
    public static void onRegisterLayers(RegisterGuiLayersEvent event) {
        // Registers this layer so that it renders on top of the entire screen!
        event.registerAboveAll(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(MusicEventsNeoForge.MODID, "music_debug"),
                (guiGraphics, partialTick) -> {
                    // The partial tick is not passed on, so renderDebug works from the graphics
                    // context alone and decides for itself what to draw.
                    MusicDebugOverlay.renderDebug(guiGraphics);
                }
        );
    }
}
