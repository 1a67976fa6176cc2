/*
 * Draws MusicDebugOverlay on the in-game HUD every frame through Fabric's HUD render callback; the
 * delta tracker is ignored.
 */
package com.telrivio.music_events.fabric.client;

import com.telrivio.music_events.client.MusicDebugOverlay;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public final class DebugEventHandlerFabric {

    public static void register() {
        HudRenderCallback.EVENT.register((guiGraphics, deltaTracker) ->
                MusicDebugOverlay.renderDebug(guiGraphics)
        );
    }
}
