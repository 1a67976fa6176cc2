/*
 * Builds the client's music context on a timer: on each evaluation it reads the player's dimension
 * and biome, scans nearby living entities against every event whose trigger type is "mobs", and
 * hands the results to PriorityEngine.determineHighestPriorityEvent. doClientTick evaluates every
 * ModConfig.evaluationTickRate calls with the local player, while onRenderTick keeps evaluating
 * without a player. Per-event scan results are written straight into each MusicEvent's scan
 * fields, which are reset at the start of every mob scan. A combined pre-filter built from all mob
 * events is cached until invalidateMobCache is called. Entity join and leave hooks keep per-type
 * counts and drop aggro memory.
 */
package com.telrivio.music_events.evaluator;

import com.telrivio.music_events.ModConfig;
import com.telrivio.music_events.audio.MusicEvent;
import com.telrivio.music_events.config.MusicConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.AABB;

import org.apache.logging.log4j.LogManager;

public class ContextEvaluator {

    /**
     * Counts of client-side living entities per registry id, raised on join and lowered on leave;
     * a count is clamped at zero, so a leave without a matching join leaves it at 0.
     */
    public static final Map<String, Integer> NEARBY_MOBS = new HashMap<>();
    /**
     * Evaluations left for which a mob still counts as targeting the player after it was last seen
     * doing so; set to 5 and decremented on each evaluation that has a player. Removed after
     * reaching 0 or when the entity leaves.
     */
    public static final Map<UUID, Integer> AGGRO_MEMORY = new HashMap<>();
    private static int tickCounter = 0;
    /**
     * Screen seen on the previous render tick, compared by reference so opening or closing any
     * screen triggers an immediate evaluation in onRenderTick.
     */
    private static Screen lastScreen = null;
    private static int renderPulse = 0;

    /**
     * Wall time of the last forceEvaluate in milliseconds, measured with System.nanoTime.
     */
    public static double lastTickTimeMs = 0.0;

    /**
     * Registry id strings by entity type, shared with the join and leave hooks; cleared wholesale
     * once it holds more than 5000 entries.
     */
    private static final Map<EntityType<?>, String> ENTITY_ID_CACHE = new ConcurrentHashMap<>();
    /**
     * Dimension id string kept with the key it came from, so the string is rebuilt only when the
     * player's dimension key changes.
     */
    private static String cachedDimensionId = null;
    private static ResourceKey<Level> lastDimension = null;
    private static final Map<String, String> BIOME_ID_CACHE = new ConcurrentHashMap<>();
    /**
     * Biome at the player's block at the last evaluation, or null when that biome has no registry
     * key; volatile so reads from other threads see the latest value.
     */
    public static volatile String currentBiomeId = null;
    public static volatile Holder<Biome> currentBiomeHolder = null;

    /**
     * Whether the mob fields below reflect the loaded events; forceEvaluate rebuilds them first
     * when this is false.
     */
    private static boolean mobCacheReady = false;
    private static boolean hasMobEvents = false;
    /**
     * Largest detection range over mob events, bounding the entity search box; 0 when there are
     * none.
     */
    private static double maxMobDetectionRange = 1024.0;
    /**
     * OR of every mob event's matchers, used to discard entities no event could match before the
     * costlier per-event checks.
     */
    private static Predicate<PriorityEngine.PrecomputedMob> combinedMobMatcher = null;
    /**
     * True when any mob event needs targeting; targeting is worked out only in that case.
     */
    private static boolean anyMobTargetingEvent = false;

    /**
     * Only marks the cache stale; the rebuild happens lazily on the next evaluation that has a
     * player.
     */
    public static void invalidateMobCache() {
        mobCacheReady = false;
    }

    /**
     * Rebuilds the pre-filter, range bound and targeting flag from the loaded events in one pass,
     * then publishes them together at the end.
     */
    private static void recomputeMobCache() {
        boolean found = false;
        double maxRange = 0.0;
        // Starts from a predicate that matches nothing and each OR only widens it, so with no
        // matchable resources every entity is filtered out.
        Predicate<PriorityEngine.PrecomputedMob> combined = m -> false;
        boolean anyTargeting = false;

        for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) {
            if (!"mobs".equals(ev.triggerType)) continue;

            found = true;
            // A range of zero or less means unlimited for that event and sets the bound to 1024
            // blocks; a later explicit range above 1024 can still raise it.
            if (ev.detectionRange <= 0) {
                maxRange = 1024.0;
            } else if (ev.detectionRange > maxRange) {
                maxRange = ev.detectionRange;
            }

            if (ev.mobTargeting) {
                anyTargeting = true;
            }

            // Every mob event widens the combined pre-filter
            if (ev.resourceMatcher != null) {
                combined = combined.or(ev.resourceMatcher);
            }

            if (ev.triggerResources != null) {
                for (String res : ev.triggerResources) {
                    // Category and tag resources add nothing here; entities of that kind can pass
                    // only through the event's resourceMatcher.
                    if (res.startsWith("category:") || res.startsWith("#")) {
                        continue;
                    }

                    if (res.startsWith("regex:")) {
                        // Text after the six-character "regex:" prefix must match the whole entity
                        // id, as String.matches requires.
                        String pattern = res.substring(6);
                        combined = combined.or(mob -> mob.id.matches(pattern));
                        continue;
                    }

                    if (res.startsWith("player:")) {
                        String name = res.substring(7);
                        combined = combined.or(mob -> mob.playerName != null && mob.playerName.equalsIgnoreCase(name));
                        continue;
                    }

                    if (res.startsWith("team:")) {
                        String team = res.substring(5);
                        combined = combined.or(mob -> mob.teamName != null && mob.teamName.equalsIgnoreCase(team));
                        continue;
                    }

                    if (res.startsWith("name:")) {
                        String customName = res.substring(5);
                        combined = combined.or(mob -> mob.entity.hasCustomName() && mob.entity.getCustomName().getString().equalsIgnoreCase(customName));
                        continue;
                    }

                    // A wildcard keeps the trailing colon: "minecraft:*" becomes the prefix
                    // "minecraft:".
                    if (res.endsWith(":*")) {
                        String prefix = res.substring(0, res.length() - 1);
                        combined = combined.or(mob -> mob.id.startsWith(prefix));
                        continue;
                    }

                    // Anything else must equal the entity id exactly.
                    combined = combined.or(mob -> mob.id.equals(res));
                }
            }
        }

        hasMobEvents = found;
        // At least 1 block whenever a mob event exists; 0 when none exist, in which case the scan
        // is skipped anyway.
        maxMobDetectionRange = found ? Math.max(maxRange, 1.0) : 0.0;
        combinedMobMatcher = combined;
        anyMobTargetingEvent = anyTargeting;
        mobCacheReady = true;
    }

    /**
     * Counts a client-side living entity under its registry id; a zombie joining raises the
     * "minecraft:zombie" count by one.
     */
    public static void onEntityJoin(Entity entity, Level level) {
        if (level.isClientSide() && entity instanceof LivingEntity) {
            if (ENTITY_ID_CACHE.size() > 5000) ENTITY_ID_CACHE.clear();
            String entityId = ENTITY_ID_CACHE.computeIfAbsent(entity.getType(), t -> BuiltInRegistries.ENTITY_TYPE.getKey(t).toString());
            NEARBY_MOBS.put(entityId, NEARBY_MOBS.getOrDefault(entityId, 0) + 1);
        }
    }

    /**
     * Reverses onEntityJoin for the same type and also forgets any aggro memory held for this
     * entity's UUID.
     */
    public static void onEntityLeave(Entity entity, Level level) {
        if (level.isClientSide() && entity instanceof LivingEntity) {
            String entityId = ENTITY_ID_CACHE.computeIfAbsent(entity.getType(), t -> BuiltInRegistries.ENTITY_TYPE.getKey(t).toString());
            NEARBY_MOBS.put(entityId, Math.max(0, NEARBY_MOBS.getOrDefault(entityId, 0) - 1));
            AGGRO_MEMORY.remove(entity.getUUID());
        }
    }

    /**
     * Keeps music evaluated while no player exists: on every tenth call without a player, or at
     * once when the open screen changes. With a player present, doClientTick does the work
     * instead.
     */
    public static void onRenderTick() {
        Minecraft mc = Minecraft.getInstance();
        boolean screenChanged = mc.screen != lastScreen;
        lastScreen = mc.screen;

        if (mc.player == null) {
            renderPulse++;
            if (screenChanged || renderPulse >= 10) {
                renderPulse = 0;
                forceEvaluate(null);
            }
        }
    }

    /**
     * With evaluationTickRate 20, every twentieth call evaluates; a rate of 1 or less evaluates on
     * every call.
     */
    public static void doClientTick() {
        tickCounter++;
        if (tickCounter >= ModConfig.evaluationTickRate) {
            tickCounter = 0;
            forceEvaluate(Minecraft.getInstance().player);
        }
    }

    /**
     * Always hands its result to PriorityEngine, even with a null player, in which case dimension,
     * biome and the mob list stay null.
     */
    private static void forceEvaluate(LocalPlayer player) {
        long startTime = System.nanoTime();
        String currentDimension = null;
        String currentBiome = null;
        List<PriorityEngine.PrecomputedMob> precomputedMobs = null;
        Minecraft mc = Minecraft.getInstance();

        if (player != null && player.level() != null) {
            // Rebuilds the pre-filter before any scan that relies on it.
            if (!mobCacheReady) recomputeMobCache();

            // Decays aggro memory before the scan: an entry put at 5 reads 4, 3, 2, 1 and 0 on the
            // next five evaluations and is removed on the sixth unless the mob targets again.
            Iterator<Map.Entry<UUID, Integer>> aggroIt = AGGRO_MEMORY.entrySet().iterator();
            while (aggroIt.hasNext()) {
                Map.Entry<UUID, Integer> entry = aggroIt.next();
                int val = entry.getValue();
                if (val <= 0) {
                    aggroIt.remove();
                } else {
                    entry.setValue(val - 1);
                }
            }

            // Reference comparison of dimension keys; a new key object for the same dimension just
            // rebuilds the same string.
            if (player.level().dimension() != lastDimension) {
                lastDimension = player.level().dimension();
                cachedDimensionId = lastDimension.location().toString();
            }
            currentDimension = cachedDimensionId;

            // Bounds the biome string cache by clearing it past 500 entries.
            if (BIOME_ID_CACHE.size() > 500) BIOME_ID_CACHE.clear();
            Holder<Biome> biomeHolder = player.level().getBiome(player.blockPosition());
            currentBiomeHolder = biomeHolder;
            Optional<ResourceKey<Biome>> biomeOptional = biomeHolder.unwrapKey();
            if (biomeOptional.isPresent()) {
                String rawLocation = biomeOptional.get().location().toString();
                // Maps each location string to the first equal instance seen, so repeated
                // evaluations pass the same String object onward.
                currentBiome = BIOME_ID_CACHE.computeIfAbsent(rawLocation, k -> k);
                currentBiomeId = currentBiome;
            } else {
                // Publishes null, matching the null biome passed to PriorityEngine for this
                // evaluation.
                currentBiomeId = null;
            }

            if (hasMobEvents) {
                // Search reach is capped by render distance: 12 chunks gives 192 blocks, so a
                // 1024-block bound shrinks to 192 while a 64-block bound stays 64.
                int renderDistanceBlocks = mc.options.renderDistance().get() * 16;
                double effectiveRange = Math.min(maxMobDetectionRange, renderDistanceBlocks);

                // The box grows by the range on every side of the player's box, so its corners
                // reach further than the range; per-event checks below compare true distance only
                // for events with a range.
                AABB searchBox = player.getBoundingBox().inflate(effectiveRange);
                List<LivingEntity> nearbyEntities = player.level().getEntitiesOfClass(LivingEntity.class, searchBox);

                // Clears the previous scan's per-event results so each evaluation counts afresh;
                // events of other trigger types keep their fields.
                List<MusicEvent> mobEvents = new ArrayList<>();
                for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) {
                    if (!"mobs".equals(ev.triggerType)) continue;
                    ev.scanValidMobCount = 0;
                    ev.scanThresholdMet = false;
                    ev.scanHasSeenOneMob = false;
                    mobEvents.add(ev);
                }

                precomputedMobs = new ArrayList<>();
                for (LivingEntity entity : nearbyEntities) {
                    // Skips the player itself and any entity that is dying or at zero health.
                    if (entity == player || entity.isDeadOrDying() || entity.getHealth() <= 0) continue;

                    if (ENTITY_ID_CACHE.size() > 5000) ENTITY_ID_CACHE.clear();
                    String id = ENTITY_ID_CACHE.computeIfAbsent(entity.getType(), t -> BuiltInRegistries.ENTITY_TYPE.getKey(t).toString());
                    String playerName = null;
                    // Players are always identified as "minecraft:player" and also carry their
                    // profile name.
                    if (entity instanceof Player p) { playerName = p.getGameProfile().getName(); id = "minecraft:player"; }
                    String teamName = null;
                    if (entity.getTeam() != null) teamName = entity.getTeam().getName();
                    double distSqr = entity.distanceToSqr(player);
                    // Health as a percentage of max health; 10 of 20 gives 50.
                    float healthPct = (entity.getHealth() / entity.getMaxHealth()) * 100.0f;
                    boolean isAggressive = (entity instanceof Mob mobEntity) && mobEntity.isAggressive();

                    // The probe's targeting flag is false, so the pre-filter cannot depend on
                    // targeting, which is worked out only for entities that pass.
                    PriorityEngine.PrecomputedMob probe = new PriorityEngine.PrecomputedMob(entity, id, playerName, teamName, distSqr, healthPct, isAggressive, false);
                    if (combinedMobMatcher != null && !combinedMobMatcher.test(probe)) continue;

                    boolean isTargetingPlayer = false;
                    UUID entityUUID = entity.getUUID();

                    if (anyMobTargetingEvent) {
                        // Client-side signals come first: the mob's own target, the mob that last
                        // hurt the player, and whether the player last hurt this entity.
                        if (entity instanceof Mob targetingMob && targetingMob.getTarget() == player) {
                            isTargetingPlayer = true;
                        } else if (player.getLastHurtByMob() == entity) {
                            isTargetingPlayer = true;
                        } else if (entity.getLastHurtByMob() == player) {
                            isTargetingPlayer = true;
                        }

                        // In singleplayer, the integrated server's copy of the mob, found by UUID
                        // in the same dimension, supplies its real target when the client copy
                        // shows none.
                        if (!isTargetingPlayer && mc.getSingleplayerServer() != null) {
                            if (entity instanceof Mob) {
                                ServerLevel sLevel = mc.getSingleplayerServer().getLevel(player.level().dimension());
                                if (sLevel != null) {
                                    Entity sEntity = sLevel.getEntity(entityUUID);
                                    if (sEntity instanceof Mob sMob) {
                                        LivingEntity target = sMob.getTarget();
                                        if (target != null && target.getUUID().equals(player.getUUID())) {
                                            isTargetingPlayer = true;
                                        }
                                    }
                                }
                            }
                        }

                        // On a remote server, hostile or aggressive mobs within 24 blocks
                        // (distance squared up to 576) that can see the player count as targeting,
                        // except for spectators and creative players.
                        if (!isTargetingPlayer && mc.getSingleplayerServer() == null && !player.isSpectator() && !player.isCreative()) {
                            boolean isEnemy = entity instanceof Enemy;
                            if (isEnemy || isAggressive) {
                                if (distSqr <= (24.0 * 24.0) && entity.hasLineOfSight(player)) {
                                    isTargetingPlayer = true;
                                }
                            }
                        }

                        // Remembered aggro keeps the mob counted as targeting for a few evaluations
                        if (isTargetingPlayer) {
                            // Every detection refreshes the memory to 5; the decay loop above sets
                            // how long that lasts.
                            AGGRO_MEMORY.put(entityUUID, 5);
                        } else if (AGGRO_MEMORY.containsKey(entityUUID)) {
                            isTargetingPlayer = true;
                        }
                    }

                    // Rebuilt with the final targeting flag; this instance is what PriorityEngine
                    // and each event's matchers see.
                    PriorityEngine.PrecomputedMob mob = new PriorityEngine.PrecomputedMob(entity, id, playerName, teamName, distSqr, healthPct, isAggressive, isTargetingPlayer);
                    precomputedMobs.add(mob);

                    for (MusicEvent ev : mobEvents) {
                        // A blacklisted entity adds nothing to this event but can still count for
                        // others.
                        if (ev.mobBlacklistMatcher != null && ev.mobBlacklistMatcher.test(mob)) continue;

                        boolean matched = false;
                        // The first matching resource ends the loop.
                        for (String res : ev.triggerResources) {
                            if (res.startsWith("regex:")) {
                                if (id.matches(res.substring(6))) { matched = true; break; }
                            } else if (res.endsWith(":*")) {
                                String prefix = res.substring(0, res.length() - 1);
                                if (id.startsWith(prefix)) { matched = true; break; }
                            } else if (res.startsWith("player:")) {
                                if (playerName != null && playerName.equalsIgnoreCase(res.substring(7))) { matched = true; break; }
                            } else if (res.startsWith("name:")) {
                                if (entity.hasCustomName() && entity.getCustomName().getString().equalsIgnoreCase(res.substring(5))) { matched = true; break; }
                            } else {
                                // Plain resources here match the entity id, an exact
                                // case-sensitive player name, or "team:" plus the team name in
                                // any case, as the pre-filter compares it.
                                if (res.equals(id) || (playerName != null && res.equals(playerName)) || (teamName != null && res.startsWith("team:") && res.substring(5).equalsIgnoreCase(teamName))) {
                                    matched = true; break;
                                }
                            }
                        }

                        // Falls back to the event's own resourceMatcher when no resource string
                        // matched.
                        if (!matched && ev.resourceMatcher != null) {
                            if (ev.resourceMatcher.test(mob)) matched = true;
                        }

                        if (matched) {
                            // A range of zero or less means unlimited; otherwise distances are
                            // compared squared, so range 16 allows distance squared up to 256.
                            double evRangeSqr = ev.detectionRange > 0 ? (double) ev.detectionRange * ev.detectionRange : Double.MAX_VALUE;
                            if (distSqr > evRangeSqr) continue;
                            // maxHealth is a percentage cap: with 50, only mobs at half health or
                            // below count.
                            if (ev.maxHealth > 0 && healthPct > ev.maxHealth) continue;
                            if (ev.mobTargeting && !isTargetingPlayer) continue;
                            if (ev.minHitboxWidth > 0 && entity.getBbWidth() < ev.minHitboxWidth) continue;
                            if (ev.nbtMatcher != null && !ev.nbtMatcher.test(mob)) continue;

                            ev.scanValidMobCount++;
                            // Any single counted mob whose max health is at or above the threshold
                            // sets the flag for the whole scan.
                            if (ev.healthOverrideThreshold > 0 && entity.getMaxHealth() >= ev.healthOverrideThreshold) {
                                ev.scanThresholdMet = true;
                            }
                            // The field-of-view test runs only until one counted mob is in view,
                            // then is skipped for the rest of the scan.
                            if (ev.requireFov > 0 && !ev.scanHasSeenOneMob) {
                                if (PriorityEngine.isMobInFov(player, entity)) {
                                    ev.scanHasSeenOneMob = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        PriorityEngine.determineHighestPriorityEvent(currentDimension, currentBiome, precomputedMobs, player);
        // Measured after PriorityEngine has run, so the time covers both gathering and selection.
        lastTickTimeMs = (System.nanoTime() - startTime) / 1_000_000.0;

        // 50 ms is one game tick at 20 ticks per second.
        if (lastTickTimeMs > 50.0) {
            LogManager.getLogger("music_events").warn("[Music Events] Context evaluation took {}ms. If this happens often, try reducing render distance or the number of mob events.", String.format("%.1f", lastTickTimeMs));
        }
    }
}
