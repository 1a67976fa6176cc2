// Stand-in for the host (NeoForge/FML): the mod loader. It reads META-INF/neoforge.mods.toml, builds the @Mod class
// with the mod bus and a ModContainer, registers the mod's @EventBusSubscriber classes, loads its configs, posts the
// registration events, and posts NeoForge's game events from the client's hook points.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

public final class ModLoader {
    private ModLoader() {}

    /**
     * Loads the mod on the classpath into the client. Every start gets a fresh game bus.
     * {@code commands} is the command tree that RegisterCommandsEvent fills when a world starts.
     */
    public static ModContainer load(Minecraft client, CommandDispatcher<CommandSourceStack> commands) throws Exception {
        URL modsToml = ModLoader.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (modsToml == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the classpath");
        String modId;
        try (Reader in = new InputStreamReader(modsToml.openStream(), StandardCharsets.UTF_8)) {
            List<Config> mods = new TomlParser().parse(in).get("mods");
            // Only the first mods entry is read, where FML loads every mod the file lists.
            modId = mods.get(0).get("modId");
        }

        IEventBus modBus = BusBuilder.builder().build();
        // NeoForge's game bus is one final bus in the platform, but this stub replaces it on every
        // load, so handlers registered by an earlier load are no longer reached.
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId, modBus);
        Path root = Path.of(modsToml.toURI()).getParent().getParent();
        List<Class<?>> subscribers = new ArrayList<>();
        Class<?> modClass = null;
        for (Class<?> cls : annotatedClasses(root)) {
            Mod mod = cls.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) modClass = cls;
            EventBusSubscriber subscriber = cls.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && subscriber.modid().equals(modId)) subscribers.add(cls);
        }
        if (modClass == null) throw new IllegalStateException("No @Mod(\"" + modId + "\") class under " + root);

        modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        for (Class<?> cls : subscribers) {
            EventBusSubscriber subscriber = cls.getAnnotation(EventBusSubscriber.class);
            if (!Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) continue;
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(cls);
        }
        for (ModConfig config : container.configs) {
            config.getSpec().load(FMLPaths.GAMEDIR.get().resolve("config").resolve(config.getFileName()));
            modBus.post(new ModConfigEvent.Loading(config));
        }
        // Only these registration events are posted on the mod bus; FML's common and client setup
        // lifecycle events never fire here, so handlers for them never run.
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterGuiLayersEvent(client));
        modBus.post(new RegisterClientReloadListenersEvent(client));
        postGameEvents(client, NeoForge.EVENT_BUS, commands);
        return container;
    }

    /** The classes under the root whose bytes name @Mod or @EventBusSubscriber, loaded without running them. */
    private static List<Class<?>> annotatedClasses(Path root) throws Exception {
        List<Class<?>> found = new ArrayList<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(p -> p.toString().endsWith(".class")).toList();
        }
        for (Path file : files) {
            String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
            if (!bytes.contains("Lnet/neoforged/fml/common/Mod;") && !bytes.contains("Lnet/neoforged/fml/common/EventBusSubscriber;")) continue;
            String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
            found.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, ModLoader.class.getClassLoader()));
        }
        return found;
    }

    /** Where the game posts NeoForge's events: ticks, entities, sounds, screens, joining and leaving a world. */
    private static void postGameEvents(Minecraft client, IEventBus bus, CommandDispatcher<CommandSourceStack> commands) {
        client.tickStartHooks.add(() -> bus.post(new ClientTickEvent.Pre()));
        client.tickEndHooks.add(() -> bus.post(new ClientTickEvent.Post()));
        client.entityLoadHooks.add((entity, level) -> bus.post(new EntityJoinLevelEvent(entity, level)));
        client.entityUnloadHooks.add((entity, level) -> bus.post(new EntityLeaveLevelEvent(entity, level)));
        client.getSoundManager().playHooks.add(sound -> bus.post(new PlaySoundEvent(sound)).getSound() == null);
        client.screenAfterInitHooks.add(screen -> bus.post(new ScreenEvent.Init.Post(screen)));
        client.screenRemovedHooks.add(screen -> bus.post(new ScreenEvent.Closing(screen)));
        client.screenRenderHooks.add((screen, graphics, x, y, partialTick) -> bus.post(new ScreenEvent.Render.Post(screen, graphics, x, y, partialTick)));
        client.mouseClickHooks.add((screen, x, y, button) -> bus.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button)).isCanceled());
        client.mouseDragHooks.add((screen, x, y, button, dragX, dragY) -> bus.post(new ScreenEvent.MouseDragged.Pre(screen, x, y, button, dragX, dragY)).isCanceled());
        client.joinHooks.add(() -> {
            MinecraftServer server = client.getSingleplayerServer();
            if (server != null) {
                // Only the Post phase of the player tick is posted, while NeoForge also posts
                // PlayerTickEvent.Pre.
                server.playerTickHooks.add(player -> bus.post(new PlayerTickEvent.Post(player)));
                // The event's cancellation is not consulted here, whereas cancelling
                // LivingDeathEvent in NeoForge keeps the entity from dying.
                server.deathHooks.add((entity, source) -> bus.post(new LivingDeathEvent(entity, source)));
                bus.post(new RegisterCommandsEvent(commands));
            }
            bus.post(new ClientPlayerNetworkEvent.LoggingIn());
        });
        client.leaveHooks.add(() -> {
            bus.post(new ClientPlayerNetworkEvent.LoggingOut());
            MinecraftServer server = client.getSingleplayerServer();
            if (server != null) for (ServerPlayer player : server.players) bus.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        });
    }
}
