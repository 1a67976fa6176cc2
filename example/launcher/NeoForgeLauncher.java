// The launcher: plays the host's part (the game and NeoForge) to start the mod here. Not part of the mod.
package launcher;

import net.neoforged.fml.ModLoader;

import java.io.IOException;
import java.nio.file.Path;

/** Starts the mod through the stand-in FML loader, which reads META-INF/neoforge.mods.toml. */
public class NeoForgeLauncher extends Launcher {
    public NeoForgeLauncher(Path gameDir) throws IOException {
        super(gameDir);
    }

    @Override
    protected void loadMod() throws Exception {
        // The command tree goes to the loader directly, with no join hook as in the Fabric
        // launcher.
        ModLoader.load(client, commands);
    }

    /** Game directory: the first argument, or run/. */
    public static void main(String[] args) throws Exception {
        // Without an argument, run/ is resolved against the working directory.
        NeoForgeLauncher launcher = new NeoForgeLauncher(Path.of(args.length > 0 ? args[0] : "run"));
        launcher.boot();
        launcher.run(System.in);
    }
}
