/*
 * Attaches per-screen hooks before each screen initializes. Every screen is passed to
 * VanillaMusicInterceptor, and after each render the interceptor draws and then the debug overlay.
 * The interceptor can veto mouse clicks: a true result from onMouseButtonPre cancels the click.
 * Closing a SoundOptionsScreen triggers FabricModConfig.save.
 */
package com.telrivio.music_events.fabric.client;

import com.telrivio.music_events.audio.VanillaMusicInterceptor;
import com.telrivio.music_events.client.MusicDebugOverlay;
import com.telrivio.music_events.fabric.FabricModConfig;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import org.lwjgl.glfw.GLFW;

public final class VanillaMusicHandlerFabric {

    public static void register() {
        ScreenEvents.BEFORE_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            VanillaMusicInterceptor.onScreenInit(screen);
            // When the Sound Options screen is removed, whatever ModConfig holds at that moment is
            // written to disk.
            if (screen instanceof SoundOptionsScreen) ScreenEvents.remove(screen).register(s -> FabricModConfig.save());

            // The debug overlay is drawn after the interceptor, so it appears on top of screens as
            // well as on the HUD.
            ScreenEvents.afterRender(screen).register((s, drawContext, mouseX, mouseY, tickDelta) -> {
                VanillaMusicInterceptor.onScreenRender(s, drawContext, mouseX, mouseY, tickDelta);
                MusicDebugOverlay.renderDebug(drawContext);
            });

            // Let the interceptor consume mouse clicks on screens
            ScreenMouseEvents.allowMouseClick(screen).register((s, mouseX, mouseY, button) ->
                    !VanillaMusicInterceptor.onMouseButtonPre(s, mouseX, mouseY, button)
            );

            // Key inputs on screens
            ScreenKeyboardEvents.allowKeyPress(screen).register((s, key, scancode, modifiers) -> {
                // This checks the raw F4 key code rather than the DEBUG_KEY binding, so rebinding
                // the debug key does not change what toggles the overlay inside screens.
                if (key == GLFW.GLFW_KEY_F4) MusicDebugOverlay.toggle();
                // Always returning true lets the key press reach the screen as usual.
                return true;
            });
        });
    }
}
