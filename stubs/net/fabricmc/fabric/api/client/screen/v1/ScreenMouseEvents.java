// Stand-in for the host (Fabric API): mouse events of one screen; a click reaches the screen only if every listener allows it.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;

import java.util.Map;
import java.util.WeakHashMap;

public final class ScreenMouseEvents {
    static final Map<Screen, Event<AllowMouseClick>> ALLOW_MOUSE_CLICK = new WeakHashMap<>();

    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ALLOW_MOUSE_CLICK.computeIfAbsent(screen, s -> new Event<>(listeners -> (scr, mouseX, mouseY, button) -> {
            for (AllowMouseClick listener : listeners) if (!listener.allowMouseClick(scr, mouseX, mouseY, button)) return false;
            return true;
        }));
    }

    public interface AllowMouseClick { boolean allowMouseClick(Screen screen, double mouseX, double mouseY, int button); }
}
