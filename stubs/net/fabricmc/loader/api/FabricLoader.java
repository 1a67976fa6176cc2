// Stand-in for the host (Fabric Loader, with Fabric API's client hooks): game/config dirs; starts the client mods from fabric.mod.json.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;

public final class FabricLoader {
    private static FabricLoader instance;
    private final Path gameDir;

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    /**
     * Gives null until startClient has run, unlike Fabric Loader, which sets up its instance
     * before any mod code runs.
     */
    public static FabricLoader getInstance() { return instance; }

    public Path getGameDir() { return gameDir; }

    public Path getConfigDir() { return gameDir.resolve("config"); }

    /** Starts the client: Fabric API's hooks go into the client, then every mod's client entrypoint runs. */
    public static void startClient(Minecraft client) throws Exception {
        instance = new FabricLoader(client.gameDirectory.toPath());
        Event.clearAll();
        hookFabricApi(client);
        Enumeration<URL> mods = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (Reader in = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("client")) continue;
                // Only plain class-name strings under the client key are read, and each is built
                // with its no-argument constructor; Fabric Loader also accepts object entries with
                // an adapter and a value, and runs main entrypoints before client ones.
                for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                    Class<?> type = Class.forName(entry.getAsString());
                    ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
                }
            }
        }
    }

    /** Where Fabric API fires its client events in the game. */
    private static void hookFabricApi(Minecraft client) {
        client.tickStartHooks.add(() -> ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client));
        client.tickEndHooks.add(() -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client));
        client.hudRenderHooks.add(graphics -> HudRenderCallback.EVENT.invoker().onHudRender(graphics, DeltaTracker.ZERO));
        // A packet sender with no methods is passed here, where Fabric API hands listeners a
        // working sender for the connection.
        client.joinHooks.add(() -> ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.getConnection(), new PacketSender() {}, client));
        client.leaveHooks.add(() -> ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.getConnection(), client));
        client.entityLoadHooks.add((entity, level) -> ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, (ClientLevel) level));
        client.entityUnloadHooks.add((entity, level) -> ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, (ClientLevel) level));
        client.screenBeforeInitHooks.add(screen -> {
            ScreenEvents.clearScreenEvents(screen);
            ScreenEvents.BEFORE_INIT.invoker().beforeInit(client, screen, screen.width, screen.height);
        });
        client.screenRenderHooks.add((screen, graphics, mouseX, mouseY, tickDelta) ->
                ScreenEvents.afterRender(screen).invoker().afterRender(screen, graphics, mouseX, mouseY, tickDelta));
        client.screenRemovedHooks.add(screen -> ScreenEvents.remove(screen).invoker().onRemove(screen));
        client.mouseClickHooks.add((screen, mouseX, mouseY, button) ->
                !ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, mouseX, mouseY, button));
        client.screenKeyHooks.add((screen, key, scanCode, modifiers) ->
                !ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, key, scanCode, modifiers));
    }
}
