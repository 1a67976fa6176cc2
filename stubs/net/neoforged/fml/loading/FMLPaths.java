// Stand-in for the host (NeoForge/FML): the game's folders.
package net.neoforged.fml.loading;

import net.minecraft.client.Minecraft;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    /** The game directory the client was started with. */
    public Path get() { return Minecraft.getInstance().gameDirectory.toPath(); }
}
