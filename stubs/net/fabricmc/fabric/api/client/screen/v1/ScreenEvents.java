// Stand-in for the host (Fabric API): screen events; those of one screen start empty at each init of it.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Only BEFORE_INIT and the per-screen after-render and remove events exist here; Fabric's
 * ScreenEvents also offers AFTER_INIT and before-render, before-tick and after-tick events.
 */
public final class ScreenEvents {
    public static final Event<BeforeInit> BEFORE_INIT = new Event<>(listeners -> (client, screen, scaledWidth, scaledHeight) -> {
        for (BeforeInit listener : listeners) listener.beforeInit(client, screen, scaledWidth, scaledHeight);
    });
    private static final Map<Screen, Event<AfterRender>> AFTER_RENDER = new WeakHashMap<>();
    private static final Map<Screen, Event<Remove>> REMOVE = new WeakHashMap<>();

    public static Event<AfterRender> afterRender(Screen screen) {
        return AFTER_RENDER.computeIfAbsent(screen, s -> new Event<>(listeners -> (scr, drawContext, mouseX, mouseY, tickDelta) -> {
            for (AfterRender listener : listeners) listener.afterRender(scr, drawContext, mouseX, mouseY, tickDelta);
        }));
    }

    public static Event<Remove> remove(Screen screen) {
        return REMOVE.computeIfAbsent(screen, s -> new Event<>(listeners -> scr -> {
            for (Remove listener : listeners) listener.onRemove(scr);
        }));
    }

    /** The host's side, before a screen's init: its own events start empty. */
    public static void clearScreenEvents(Screen screen) {
        AFTER_RENDER.remove(screen);
        REMOVE.remove(screen);
        ScreenMouseEvents.ALLOW_MOUSE_CLICK.remove(screen);
        ScreenKeyboardEvents.ALLOW_KEY_PRESS.remove(screen);
    }

    public interface BeforeInit { void beforeInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight); }
    public interface AfterRender { void afterRender(Screen screen, GuiGraphics drawContext, int mouseX, int mouseY, float tickDelta); }
    public interface Remove { void onRemove(Screen screen); }
}
