// The Fabric launcher: plays the host's part (the game with Fabric Loader and Fabric API) to start the mod here. Not part of the mod.
package launcher;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.Commands;

import java.io.IOException;
import java.nio.file.Path;

/** Starts the client with the mod loaded by the stand-in Fabric Loader, then takes the player's input from stdin. */
public class FabricLauncher extends Launcher {
    public FabricLauncher(Path gameDir) throws IOException {
        super(gameDir);
    }

    @Override
    protected void loadMod() throws Exception {
        // The loader runs first, so a hook the mod adds while loading is already in joinHooks;
        // inserting at index 0 builds the command tree before that hook runs.
        FabricLoader.startClient(client);
        // When the world starts, its integrated server builds the command tree before the client joins.
        client.joinHooks.add(0, () -> CommandRegistrationCallback.EVENT.invoker()
                .register(commands, client.getSingleplayerServer().registryAccess(), Commands.CommandSelection.INTEGRATED));
    }

    /** Game directory: the first argument, else run/. */
    public static void main(String[] args) throws Exception {
        // Without an argument, run/ is resolved against the working directory.
        FabricLauncher launcher = new FabricLauncher(Path.of(args.length > 0 ? args[0] : "run"));
        launcher.boot();
        launcher.run(System.in);
    }
}
