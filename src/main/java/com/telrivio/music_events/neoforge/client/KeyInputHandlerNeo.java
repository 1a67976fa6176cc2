/*
 * Binds two client key mappings, F4 by default for the debug overlay and F6 for the config screen,
 * and acts on them. ModEvents registers both on the mod bus so they are known to the game's key
 * handling and can be rebound. GameEvents polls them after every client tick.
 */
package com.telrivio.music_events.neoforge.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.telrivio.music_events.client.MusicDebugOverlay;
import com.telrivio.music_events.neoforge.MusicEventsNeoForge;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

public class KeyInputHandlerNeo {

    public static final KeyMapping DEBUG_KEY = new KeyMapping(
            "key.music_events.debug",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F4,
            "category.music_events"
    );

    public static final KeyMapping OPEN_CONFIG_KEY = new KeyMapping(
            "key.music_events.open_config",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F6,
            "category.music_events"
    );

    @EventBusSubscriber(modid = MusicEventsNeoForge.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ModEvents {
        @SubscribeEvent
        public static void onKeyRegister(RegisterKeyMappingsEvent event) {
            event.register(DEBUG_KEY);
            event.register(OPEN_CONFIG_KEY);
        }
    }

    @EventBusSubscriber(modid = MusicEventsNeoForge.MODID, bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    public static class GameEvents {
        @SubscribeEvent
        public static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
            // The loop drains every press queued since the last tick, so two presses within one
            // tick toggle the overlay twice and leave it as it was.
            while (DEBUG_KEY.consumeClick()) {
                MusicDebugOverlay.toggle();
            }

            while (OPEN_CONFIG_KEY.consumeClick()) {
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                // The config screen opens only when no other screen is shown. A press made inside
                // a menu is still consumed, and then dropped.
                if (mc.screen == null) {
                    // The screen is created with a null parent.
                    mc.setScreen(new com.telrivio.music_events.config.MusicConfigScreen(null));
                }
            }
        }
    }
}
