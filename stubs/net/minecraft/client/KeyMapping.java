// Stand-in for the host (Minecraft): a key binding that counts its presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    /** Every mapping the game knows; a key press reaches each one bound to that key. */
    public static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final InputConstants.Type type;
    private final int keyCode;
    private final String category;
    private int clickCount;

    /**
     * Not added to ALL here; Minecraft's constructor registers every mapping.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
        this.category = category;
    }

    public String getName() { return name; }
    public String getCategory() { return category; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The host's key handling: a press of a key code clicks every mapping bound to it. */
    public static void click(int keyCode) {
        for (KeyMapping mapping : ALL) {
            if (mapping.type == InputConstants.Type.KEYSYM && mapping.keyCode == keyCode) mapping.clickCount++;
        }
    }
}
