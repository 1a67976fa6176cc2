// Stand-in for the host (Minecraft): the client. One instance, made by the launcher or a test with a
// game directory; it ticks, keeps the screen, and exposes the points where a loader hooks in.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public MultiPlayerGameMode gameMode;
    public Entity crosshairPickEntity;
    public int windowWidth = 854, windowHeight = 480;
    /**
     * The scaled height is always half the window height, a fixed GUI scale of 2, where the game
     * derives it from the GUI scale option.
     */
    private final Window window = new Window(() -> windowHeight / 2);
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(soundManager);
    private final ResourceManager resourceManager = new ResourceManager();
    private final Queue<Runnable> pending = new ArrayDeque<>();
    private MinecraftServer singleplayerServer;
    private ClientPacketListener connection;
    private ServerData currentServer;

    // The points where a loader hooks into the client (its mixins and events in the real game).
    public final List<Runnable> tickStartHooks = new ArrayList<>();
    public final List<Runnable> tickEndHooks = new ArrayList<>();
    public final List<Runnable> joinHooks = new ArrayList<>();
    public final List<Runnable> leaveHooks = new ArrayList<>();
    public final List<Runnable> resourceReloadHooks = new ArrayList<>();
    public final List<Consumer<GuiGraphics>> hudRenderHooks = new ArrayList<>();
    public final List<Consumer<Screen>> screenBeforeInitHooks = new ArrayList<>();
    public final List<Consumer<Screen>> screenAfterInitHooks = new ArrayList<>();
    public final List<Consumer<Screen>> screenRemovedHooks = new ArrayList<>();
    public final List<ScreenRenderHook> screenRenderHooks = new ArrayList<>();
    public final List<MouseHook> mouseClickHooks = new ArrayList<>();
    public final List<DragHook> mouseDragHooks = new ArrayList<>();
    public final List<KeyHook> screenKeyHooks = new ArrayList<>();
    public final List<BiConsumer<Entity, Level>> entityLoadHooks = new ArrayList<>();
    public final List<BiConsumer<Entity, Level>> entityUnloadHooks = new ArrayList<>();

    public interface ScreenRenderHook { void render(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick); }
    /** Returns true when the hook consumed the input, so the screen does not get it. */
    public interface MouseHook { boolean consume(Screen screen, double mouseX, double mouseY, int button); }
    public interface DragHook { boolean consume(Screen screen, double mouseX, double mouseY, int button, double dragX, double dragY); }
    public interface KeyHook { boolean consume(Screen screen, int key, int scanCode, int modifiers); }

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public MusicManager getMusicManager() { return musicManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    public ClientPacketListener getConnection() { return connection; }
    public ServerData getCurrentServer() { return currentServer; }

    /** A singleplayer game pauses while a pause screen is open. */
    public boolean isPaused() { return singleplayerServer != null && screen != null && screen.isPauseScreen(); }

    /** Queued; runs at the start of the next tick. */
    public void execute(Runnable task) { pending.add(task); }

    public void setScreen(Screen newScreen) {
        if (screen != null) {
            screen.removed();
            for (Consumer<Screen> hook : new ArrayList<>(screenRemovedHooks)) hook.accept(screen);
        }
        screen = newScreen;
        if (newScreen != null) {
            newScreen.width = windowWidth / 2; // the scaled size is set before the init hooks, as the game does
            newScreen.height = windowHeight / 2;
            for (Consumer<Screen> hook : new ArrayList<>(screenBeforeInitHooks)) hook.accept(newScreen);
            newScreen.init(this, windowWidth / 2, windowHeight / 2);
            for (Consumer<Screen> hook : new ArrayList<>(screenAfterInitHooks)) hook.accept(newScreen);
        }
    }

    /** Starts a singleplayer world: integrated server, client level, the player at 0 64 0. */
    public void loadWorld(String worldName, ServerData server) {
        RegistryAccess registries = RegistryAccess.vanilla();
        currentServer = server;
        singleplayerServer = server == null ? new MinecraftServer(worldName, registries) : null;
        connection = new ClientPacketListener();
        level = new ClientLevel(Level.OVERWORLD, registries);
        // The player's profile id is derived from the world name's bytes, unlike the game, which
        // uses the signed-in account's profile.
        player = new LocalPlayer(level, new GameProfile(UUID.nameUUIDFromBytes(worldName.getBytes()), "Player"), connection);
        player.setPos(0.5, 64, 0.5);
        if (singleplayerServer != null) singleplayerServer.placeNewPlayer(player);
        gameMode = new MultiPlayerGameMode(player);
        addEntity(player);
        for (Runnable hook : new ArrayList<>(joinHooks)) hook.run();
    }

    public void disconnect() {
        for (Runnable hook : new ArrayList<>(leaveHooks)) hook.run();
        if (level != null) for (Entity e : new ArrayList<>(level.entities)) removeEntity(e);
        player = null;
        level = null;
        gameMode = null;
        connection = null;
        singleplayerServer = null;
        currentServer = null;
    }

    public void addEntity(Entity entity) {
        level.addFreshEntity(entity);
        for (BiConsumer<Entity, Level> hook : new ArrayList<>(entityLoadHooks)) hook.accept(entity, level);
    }

    public void removeEntity(Entity entity) {
        level.entities.remove(entity);
        for (BiConsumer<Entity, Level> hook : new ArrayList<>(entityUnloadHooks)) hook.accept(entity, level);
    }

    /** One client tick (20 a second). */
    public void tick() {
        for (Runnable hook : new ArrayList<>(tickStartHooks)) hook.run();
        while (!pending.isEmpty()) pending.poll().run();
        if (screen != null) screen.tick();
        if (level != null && !isPaused()) {
            level.gameTime++;
            level.dayTime++;
            // Entities only count their ticks here; their own tick logic, which the game runs each
            // tick, is never called.
            for (Entity e : level.entities) e.tickCount++;
        }
        if (singleplayerServer != null && !isPaused()) singleplayerServer.tick();
        soundManager.tick();
        musicManager.tick();
        for (Runnable hook : new ArrayList<>(tickEndHooks)) hook.run();
    }

    /** Draws one frame: the HUD in a world, then the screen; returns what was drawn. */
    public GuiGraphics render(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics();
        if (level != null) for (Consumer<GuiGraphics> hook : new ArrayList<>(hudRenderHooks)) hook.accept(graphics);
        if (screen != null) {
            // The partial tick is always 0 here rather than the frame's progress between ticks.
            screen.render(graphics, mouseX, mouseY, 0f);
            for (ScreenRenderHook hook : new ArrayList<>(screenRenderHooks)) hook.render(screen, graphics, mouseX, mouseY, 0f);
        }
        return graphics;
    }

    /** A key press: to the open screen (after the loader's key hooks), else to the key mappings. */
    public void pressKey(int key) {
        if (screen == null) {
            KeyMapping.click(key);
            return;
        }
        Screen target = screen;
        // Scan code and modifiers are always passed as 0, so a screen never sees Shift, Control or
        // Alt held with a key.
        for (KeyHook hook : new ArrayList<>(screenKeyHooks)) if (hook.consume(target, key, 0, 0)) return;
        target.keyPressed(key, 0, 0);
    }

    public void typeChar(char c) {
        if (screen != null) screen.charTyped(c, 0);
    }

    public void mouseClick(double x, double y, int button) {
        if (screen == null) return;
        Screen target = screen;
        for (MouseHook hook : new ArrayList<>(mouseClickHooks)) if (hook.consume(target, x, y, button)) return;
        target.mouseClicked(x, y, button);
    }

    public void mouseDrag(double x, double y, int button, double dragX, double dragY) {
        if (screen == null) return;
        Screen target = screen;
        for (DragHook hook : new ArrayList<>(mouseDragHooks)) if (hook.consume(target, x, y, button, dragX, dragY)) return;
        target.mouseDragged(x, y, button, dragX, dragY);
    }

    /** A resource reload (F3+T): runs the registered reload listeners. */
    public void reloadResources() {
        // Listeners run at once, in registration order, within this call, unlike the game's staged
        // reload, which finishes over later frames.
        for (Runnable hook : new ArrayList<>(resourceReloadHooks)) hook.run();
    }
}
