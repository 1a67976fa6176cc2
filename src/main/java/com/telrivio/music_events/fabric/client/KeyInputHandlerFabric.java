/*
 * Registers two key bindings, debug with default F4 and open-config with default F6, in the
 * music_events category. A single end-of-tick listener polls them: the debug key toggles
 * MusicDebugOverlay, and the config key opens MusicConfigScreen.
 */
package com.telrivio.music_events.fabric.client;

import com.telrivio.music_events.client.MusicDebugOverlay;
import com.telrivio.music_events.config.MusicConfigScreen;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.client.KeyMapping;
import com.mojang.blaze3d.platform.InputConstants;
import org.lwjgl.glfw.GLFW;

public final class KeyInputHandlerFabric {

    /**
     * Both fields stay null until register runs, and the tick listener assumes they are set.
     */
    public static KeyMapping DEBUG_KEY;
    public static KeyMapping OPEN_CONFIG_KEY;

    public static void register() {
        DEBUG_KEY = KeyBindingHelper.registerKeyBinding(new KeyMapping(
                "key.music_events.debug",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_F4,
                "category.music_events"
        ));

        OPEN_CONFIG_KEY = KeyBindingHelper.registerKeyBinding(new KeyMapping(
                "key.music_events.open_config",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_F6,
                "category.music_events"
        ));

        // consumeClick is drained in a loop, so two presses queued in one tick toggle the overlay
        // twice and leave it as it was.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (DEBUG_KEY.consumeClick())        MusicDebugOverlay.toggle();
            while (OPEN_CONFIG_KEY.consumeClick()) {
                // The config screen opens only when no other screen is open; presses made while a
                // screen is showing are consumed and dropped.
                if (client.screen == null) {
                    client.setScreen(new MusicConfigScreen(null));
                }
            }
        });
    }
}
