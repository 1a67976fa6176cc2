// Stand-in for the host (Fabric API): key events of one screen; a key reaches the screen only if every listener allows it.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;

import java.util.Map;
import java.util.WeakHashMap;

public final class ScreenKeyboardEvents {
    static final Map<Screen, Event<AllowKeyPress>> ALLOW_KEY_PRESS = new WeakHashMap<>();

    public static Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return ALLOW_KEY_PRESS.computeIfAbsent(screen, s -> new Event<>(listeners -> (scr, key, scancode, modifiers) -> {
            for (AllowKeyPress listener : listeners) if (!listener.allowKeyPress(scr, key, scancode, modifiers)) return false;
            return true;
        }));
    }

    public interface AllowKeyPress { boolean allowKeyPress(Screen screen, int key, int scancode, int modifiers); }
}
