// Stand-in for the host (Minecraft): the integrated server of a singleplayer world.
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class MinecraftServer {
    private final LevelData worldData = new LevelData();
    private final RegistryAccess registryAccess;
    public final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    public final List<ServerPlayer> players = new ArrayList<>();
    // The points where a loader hooks into the server: each player's tick, a living entity's death.
    public final List<Consumer<ServerPlayer>> playerTickHooks = new ArrayList<>();
    public final List<BiConsumer<LivingEntity, DamageSource>> deathHooks = new ArrayList<>();

    public MinecraftServer(String worldName, RegistryAccess registryAccess) {
        this.worldData.levelName = worldName;
        this.registryAccess = registryAccess;
        levels.put(Level.OVERWORLD, new ServerLevel(Level.OVERWORLD, registryAccess));
    }

    public LevelData getWorldData() { return worldData; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    /** The client's player joins: its server copy is placed in the overworld. */
    public ServerPlayer placeNewPlayer(Player client) {
        ServerPlayer player = new ServerPlayer(this, overworld(), client);
        overworld().addFreshEntity(player);
        players.add(player);
        return player;
    }

    /** One server tick: time passes in every level, then each player takes its client's position and ticks. */
    public void tick() {
        for (ServerLevel level : levels.values()) {
            level.gameTime++;
            level.dayTime++;
            for (Entity e : level.entities) e.tickCount++;
        }
        for (ServerPlayer player : new ArrayList<>(players)) {
            player.setPos(player.client.getX(), player.client.getY(), player.client.getZ());
            for (Consumer<ServerPlayer> hook : new ArrayList<>(playerTickHooks)) hook.accept(player);
        }
    }

    /** The victim takes the damage and remembers a living attacker; at 0 health it dies and leaves its level. */
    public void hurt(LivingEntity victim, DamageSource source, float damage) {
        if (source.getEntity() instanceof LivingEntity attacker) {
            victim.lastHurtByMob = attacker;
            victim.lastHurtByMobTimestamp = victim.tickCount;
        }
        victim.health = Math.max(0, victim.health - damage);
        if (victim.health > 0) return;
        for (BiConsumer<LivingEntity, DamageSource> hook : new ArrayList<>(deathHooks)) hook.accept(victim, source);
        // Removed at once here, while in Minecraft a dead entity stays in its level through its
        // 20-tick death animation.
        victim.level().entities.remove(victim);
    }
}
