// Stand-in for the host (Minecraft/Blaze3D): the game window: its GUI-scaled height and the keys held down.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;
import java.util.function.IntSupplier;

public class Window {
    private final IntSupplier guiScaledHeight;
    /** GLFW codes of the keys held down now (e.g. 340 left shift). */
    public final Set<Integer> heldKeys = new HashSet<>();

    public Window(IntSupplier guiScaledHeight) {
        this.guiScaledHeight = guiScaledHeight;
    }

    public int getGuiScaledHeight() { return guiScaledHeight.getAsInt(); }
}
