// Stand-in for the host (Minecraft/Blaze3D): input kinds and keys.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public enum Type { KEYSYM, SCANCODE, MOUSE }

    public static final int UNKNOWN_KEY = -1;
}
