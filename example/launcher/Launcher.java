// The launcher: plays the host's part (the game and its loader) to start the mod here. Not part of the mod.
package launcher;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What both loaders' launchers share: the game directory, the client with its sound engine, a
 * default singleplayer world, the command tree, and the player's input from standard input.
 */
public abstract class Launcher {
    public final Path gameDir;
    public final Minecraft client;
    /** The command tree the loader fills when a world starts. */
    public final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private int chatPrinted;
    private List<String> lastOverlay = List.of();
    private long frames;

    protected Launcher(Path gameDir) throws IOException {
        this.gameDir = Files.createDirectories(gameDir);
        Files.createDirectories(gameDir.resolve("config"));
        this.client = new Minecraft(gameDir.toFile());
    }

    /** Loads the mod through the stand-in loader. */
    protected abstract void loadMod() throws Exception;

    /** Starts the game: the mod loads, then the default world (overworld, plains, player at 0 64 0). */
    public void boot() throws Exception {
        loadMod();
        client.loadWorld("New World", null);
    }

    public void tick() {
        client.tick();
    }

    /** Presses a key by its GLFW name, e.g. "F4". */
    public void pressKey(String name) throws ReflectiveOperationException {
        client.pressKey(GLFW.class.getField("GLFW_KEY_" + name.toUpperCase()).getInt(null));
    }

    /** A line typed into chat: a command when it starts with '/'. */
    public void chat(String line) {
        if (!line.startsWith("/")) {
            client.player.displayClientMessage(Component.literal("<" + client.player.getGameProfile().getName() + "> " + line), false);
            return;
        }
        try {
            commands.execute(line.substring(1), new CommandSourceStack(client.player));
        } catch (CommandSyntaxException e) {
            client.player.displayClientMessage(Component.literal(e.getMessage()), false);
        }
    }

    /** Runs the client at 20 ticks a second, taking the player's input from the stream until it ends. */
    public void run(InputStream input) throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (IOException ignored) {
            }
            lines.add("\u0004");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        long waitUntil = 0;
        while (true) {
            long start = System.nanoTime();
            if (start >= waitUntil) {
                String line = lines.poll();
                if (line != null) {
                    if (line.equals("\u0004")) break;
                    if (line.startsWith("wait ")) waitUntil = start + (long) (Double.parseDouble(line.substring(5)) * 1e9);
                    else if (line.startsWith("key ")) pressKey(line.substring(4).trim());
                    else if (!line.isEmpty()) chat(line);
                }
            }
            tick();
            printOutput();
            TimeUnit.NANOSECONDS.sleep(Math.max(0, 50_000_000 - (System.nanoTime() - start)));
        }
    }

    /** Prints new chat lines, and the text drawn on screen whenever it changes. */
    private void printOutput() {
        if (client.player != null) {
            List<String> chat = client.player.messages;
            for (; chatPrinted < chat.size(); chatPrinted++) System.out.println("[chat] " + chat.get(chatPrinted));
        }
        List<String> overlay = client.render(0, 0).strings.stream().map(s -> s.text()).toList();
        if (frames++ % 20 == 0 && !overlay.equals(lastOverlay)) { // once a second, also while paused
            lastOverlay = overlay;
            overlay.forEach(s -> System.out.println("[screen] " + s));
        }
    }
}
