package com.telrivio.music_events.fabric.client;

import com.telrivio.music_events.client.MusicDebugOverlay;
import com.telrivio.music_events.config.MusicConfigScreen;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class KeyInputHandlerFabric {

    /**
     * Null until register() runs. The tick listener below assumes both are set.
     */
    public static class_304 DEBUG_KEY;
    public static class_304 OPEN_CONFIG_KEY;

    public static void register() {
        // 293 = GLFW F4
        DEBUG_KEY = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.music_events.debug",
                class_3675.class_307.field_1668,
                293,
                "category.music_events"
        ));

        // 295 = GLFW F6
        OPEN_CONFIG_KEY = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.music_events.open_config",
                class_3675.class_307.field_1668,
                295,
                "category.music_events"
        ));

        // Each press is queued; looping drains every press since the last tick, so fast repeated
        // presses all toggle.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (DEBUG_KEY.method_1436())        MusicDebugOverlay.toggle();
            while (OPEN_CONFIG_KEY.method_1436()) {
                // The config screen opens only when no other screen is open, so presses over an
                // open screen are consumed and ignored.
                if (client.field_1755 == null) {
                    client.method_1507(new MusicConfigScreen(null));
                }
            }
        });
    }
}
