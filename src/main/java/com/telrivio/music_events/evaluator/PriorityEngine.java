/*
 * Decides, once per evaluation step, which configured music event owns playback, and drives the
 * audio controller to match. determineHighestPriorityEvent is the entry point. It refreshes
 * per-step context and tests every loaded event with isEventValid, then applies the delay,
 * persistence and cooldown timers. It picks the highest-priority unlocked event that has a
 * playable playlist, decides whether to interrupt the current track, and sets muffling.
 * handleEventTransition performs the switch (reverse fade, sync, resume, fades, suspension), and
 * onTrackFinishedNaturally chooses what follows a track that ended by itself. All state lives in
 * static fields shared by these methods, and hardReset clears most of it.
 */
package com.telrivio.music_events.evaluator;

import com.telrivio.music_events.audio.AudioController;
import com.telrivio.music_events.audio.AudioMemory;
import com.telrivio.music_events.audio.AudioTrack;
import com.telrivio.music_events.audio.MusicEvent;
import com.telrivio.music_events.audio.PlaylistManager;
import com.telrivio.music_events.config.MusicConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

/**
 * Every member is static, so the engine behaves as one global instance whose fields carry state
 * between evaluation steps and track-end callbacks.
 */
public class PriorityEngine {

    // Holds per-mob data computed up front so event checks can reuse it
    public static class PrecomputedMob {
        public final LivingEntity entity;
        public final String id;
        public final String playerName;
        public final String teamName;
        /**
         * Squared distance from the player, so comparisons need no square root.
         */
        public final double distanceSqr;
        public final float healthPct;
        public final boolean isAggressive;
        public final boolean isTargetingPlayer;

        /**
         * Stores the values exactly as given; nothing is derived or checked here.
         */
        public PrecomputedMob(LivingEntity mob, String id, String playerName, String teamName, double distSqr, float healthPct, boolean isAggressive, boolean isTargetingPlayer) {
            this.entity = mob;
            this.id = id;
            this.playerName = playerName;
            this.teamName = teamName;
            this.distanceSqr = distSqr;
            this.healthPct = healthPct;
            this.isAggressive = isAggressive;
            this.isTargetingPlayer = isTargetingPlayer;
        }
    }

    /**
     * Event that currently owns playback; null means no event does. handleEventTransition,
     * onTrackFinishedNaturally and skipCurrentTrack are the only places that change it.
     */
    public static MusicEvent currentActiveEvent = null;
    /**
     * Set to the outgoing event whenever ownership passes on or a track ends by itself; hardReset
     * clears it.
     */
    public static MusicEvent lastActiveEvent = null;
    /**
     * Winner of the latest evaluation, or null. onTrackFinishedNaturally reads it to decide
     * whether a finishing event should hand over instead of playing another track.
     */
    public static MusicEvent pendingHighestEvent = null;
    /**
     * Seconds left on the shared group cooldown. Each evaluation lowers it by timeStep, and while
     * it is above zero no event in uniCooldownGroupEvents can win.
     */
    public static float globalGroupCooldownTimer = 0;

    /**
     * Source of the random cooldown lengths rolled by resolveTimeBetween.
     */
    private static final Random rng = new Random();

    /**
     * Seconds the same screen class has stayed open, used to hold back GUI muffling until
     * guiMufflingDelay has passed.
     */
    public static float currentGuiOpenTimer = 0.0f;
    /**
     * Simple class name of the screen seen last step; a different name restarts
     * currentGuiOpenTimer at zero.
     */
    public static String lastGuiName = null;

    /**
     * Shared track selector: it supplies the optimal playlist, the next track, and suspended
     * tracks with their timestamps for each event.
     */
    public static final PlaylistManager PLAYLIST_MANAGER = new PlaylistManager();
    /**
     * Seconds of grace left after an event stops matching. Every step in which the event matches
     * resets it to the full event.persistence.
     */
    public static final Map<String, Float> persistenceTimers = new HashMap<>();

    /**
     * Seconds an event has matched in a row, counted toward its eventDelay. The entry is dropped
     * as soon as the event stops matching, so the delay must be met again.
     */
    public static final Map<String, Float> eventDelayProgress = new HashMap<>();
    /**
     * Removed together with eventDelayProgress when an event dies, and cleared by hardReset.
     */
    public static final Map<String, Float> eventDelayPauseTimers = new HashMap<>();

    public static String delayResetLastEvent = null;
    public static float delayResetCurrentEventTimer = 0f;
    public static int delayResetCurrentEventPlayCount = 0;
    public static Set<String> delayResetOtherEventsActivated = new HashSet<>();

    /**
     * Names of events that were effectively valid in the latest evaluation, rebuilt from empty
     * each step. onTrackFinishedNaturally treats a missing name as the event having ended.
     */
    public static final Set<String> currentlyActiveEventNames = new HashSet<>();

    // Memory reduction: Reusable collections to prevent GC pressure in the evaluation loop
    private static final List<MusicEvent> reusableValidEvents = new ArrayList<>();
    /**
     * Reused each step, so its contents are only meaningful until the next call clears them.
     */
    private static final Set<String> reusablePhysicallyValidNames = new HashSet<>();

    /**
     * Compiled regex patterns keyed by their source text, so each distinct pattern is compiled
     * once; hardReset empties it.
     */
    private static final Map<String, Pattern> COMPILED_PATTERNS = new HashMap<>();

    /**
     * Returns true when any entry matches the mob; a null or empty list matches every mob. A
     * "regex:" entry must fully match the mob id, "player:", "team:" and "name:" compare
     * case-insensitively, "category:" entries match nothing, and any other entry must equal the id
     * exactly. For example "regex:minecraft:.*" accepts the id "minecraft:zombie".
     */
    private static boolean matchesPrefixEngine(List<String> resources, PrecomputedMob mob) {
        if (resources == null || resources.isEmpty()) return true;

        for (String res : resources) {
            if (res.startsWith("regex:")) {
                String patternStr = res.substring(6);
                // Pattern.compile throws PatternSyntaxException for an invalid pattern, and
                // computeIfAbsent then stores nothing, so a bad entry throws again on every call.
                Pattern p = COMPILED_PATTERNS.computeIfAbsent(patternStr, java.util.regex.Pattern::compile);
                if (p.matcher(mob.id).matches()) return true;
            }
            else if (res.startsWith("player:")) {
                if (mob.playerName != null && mob.playerName.equalsIgnoreCase(res.substring(7))) return true;
            }
            else if (res.startsWith("team:")) {
                if (mob.teamName != null && mob.teamName.equalsIgnoreCase(res.substring(5))) return true;
            }
            else if (res.startsWith("name:")) {
                // hasCustomName is tested first so getCustomName is read only when a custom name
                // exists.
                if (mob.entity.hasCustomName() && mob.entity.getCustomName().getString().equalsIgnoreCase(res.substring(5))) return true;
            }
            else if (res.startsWith("category:")) {
            }
            else if (mob.id.equals(res)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the item's registry key in its "namespace:path" string form. An empty stack or an
     * unregistered item never matches. A "regex:" entry goes through String.matches, which
     * compiles the pattern on each call and must match the whole name.
     */
    private static boolean checkItemMatches(net.minecraft.world.item.ItemStack stack, String res) {
        if (stack.isEmpty()) return false;

        net.minecraft.resources.ResourceLocation regKey = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (regKey == null) return false;

        String regName = regKey.toString();

        if (res.startsWith("regex:")) {
            return regName.matches(res.substring(6));
        }
        return regName.equals(res);
    }

    /**
     * Sums stack sizes of matching items over the chosen slot, compared case-insensitively.
     * "head", "chest", "legs" and "feet" read armor indices 3 down to 0, "mainhand" and "offhand"
     * read the hands, "equipped" adds all six of those, "any" walks every inventory container
     * slot, and an unknown name yields 0. For example, "equipped" with 16 arrows in the main hand
     * and 32 in the off hand gives 48.
     */
    private static int countItemInSlot(net.minecraft.client.player.LocalPlayer player, String slot, String res) {
        int count = 0;
        if (slot.equalsIgnoreCase("head") || slot.equalsIgnoreCase("equipped")) count += stackCount(player.getInventory().getArmor(3), res);
        if (slot.equalsIgnoreCase("chest") || slot.equalsIgnoreCase("equipped")) count += stackCount(player.getInventory().getArmor(2), res);
        if (slot.equalsIgnoreCase("legs") || slot.equalsIgnoreCase("equipped")) count += stackCount(player.getInventory().getArmor(1), res);
        if (slot.equalsIgnoreCase("feet") || slot.equalsIgnoreCase("equipped")) count += stackCount(player.getInventory().getArmor(0), res);

        if (slot.equalsIgnoreCase("mainhand") || slot.equalsIgnoreCase("equipped")) count += stackCount(player.getMainHandItem(), res);
        if (slot.equalsIgnoreCase("offhand") || slot.equalsIgnoreCase("equipped")) count += stackCount(player.getOffhandItem(), res);

        if (slot.equalsIgnoreCase("any")) {
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                count += stackCount(player.getInventory().getItem(i), res);
            }
        }
        return count;
    }

    /**
     * Returns the matching stack's size, or 0 for an empty or non-matching stack.
     */
    private static int stackCount(net.minecraft.world.item.ItemStack stack, String res) {
        return (!stack.isEmpty() && checkItemMatches(stack, res)) ? stack.getCount() : 0;
    }

    /**
     * Yes-or-no form of countItemInSlot using the same slot names; it returns at the first
     * matching slot instead of summing counts.
     */
    private static boolean checkSlotForResource(net.minecraft.client.player.LocalPlayer player, String slot, String res) {
        if ((slot.equalsIgnoreCase("head") || slot.equalsIgnoreCase("equipped")) && checkItemMatches(player.getInventory().getArmor(3), res)) return true;
        if ((slot.equalsIgnoreCase("chest") || slot.equalsIgnoreCase("equipped")) && checkItemMatches(player.getInventory().getArmor(2), res)) return true;
        if ((slot.equalsIgnoreCase("legs") || slot.equalsIgnoreCase("equipped")) && checkItemMatches(player.getInventory().getArmor(1), res)) return true;
        if ((slot.equalsIgnoreCase("feet") || slot.equalsIgnoreCase("equipped")) && checkItemMatches(player.getInventory().getArmor(0), res)) return true;
        if ((slot.equalsIgnoreCase("mainhand") || slot.equalsIgnoreCase("equipped")) && checkItemMatches(player.getMainHandItem(), res)) return true;
        if ((slot.equalsIgnoreCase("offhand") || slot.equalsIgnoreCase("equipped")) && checkItemMatches(player.getOffhandItem(), res)) return true;
        if (slot.equalsIgnoreCase("any")) {
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                if (checkItemMatches(player.getInventory().getItem(i), res)) return true;
            }
        }
        return false;
    }

    /**
     * Picks a cooldown length in seconds. (5, -1) gives 5, (5, 3) gives 5 because the max is not
     * above the min, and (5, 10) gives a uniform value in [5, 10).
     */
    private static float resolveTimeBetween(float min, float max) {
        // A negative max means no range is set, so the min is used as is
        if (max < 0) return min;

        // Also guards against a reversed or zero-width range, which would otherwise give a value
        // below min.
        if (max <= min) return min;
        return min + (rng.nextFloat() * (max - min));
    }


    /**
     * Runs when the playing track ends on its own. It records the finishing event as the last one,
     * starts its personal cooldown and possibly the group cooldown, then either hands playback to
     * another event or starts the finishing event's next track. Does nothing when no event owns
     * playback.
     */
    public static void onTrackFinishedNaturally() {
        if (currentActiveEvent != null) {
            MusicEvent finishingEvent = currentActiveEvent;

            lastActiveEvent = finishingEvent;

            float personalCooldown = 0;
            // Either bound being positive is enough, so a range like (0, 8) still rolls a cooldown
            // between 0 and 8 seconds.
            if (finishingEvent.timeBetweenAudio > 0 || finishingEvent.timeBetweenAudioMax > 0) {
                personalCooldown = resolveTimeBetween(finishingEvent.timeBetweenAudio, finishingEvent.timeBetweenAudioMax);
                if (personalCooldown > 0) {
                    eventCooldownTimers.put(finishingEvent.eventName, personalCooldown);
                }
            }

            float groupCooldown = 0;
            // The group cooldown starts only when the finishing event belongs to the configured
            // group, and it overwrites any group time still running.
            if ((MusicConfigManager.uniCooldownGroupTime > 0 || MusicConfigManager.uniCooldownGroupTimeMax > 0)
                    && MusicConfigManager.uniCooldownGroupEvents.contains(finishingEvent.eventName)) {

                groupCooldown = resolveTimeBetween(MusicConfigManager.uniCooldownGroupTime, MusicConfigManager.uniCooldownGroupTimeMax);
                if (groupCooldown > 0) {
                    globalGroupCooldownTimer = groupCooldown;
                }
            }

            // Self-blocked means the event just started its own or the group's cooldown, so it
            // must not repeat at once.
            boolean isSelfBlocked = (personalCooldown > 0 || groupCooldown > 0);
            // Not in the latest active set means the event stopped matching and its persistence
            // ran out.
            boolean isDead = !currentlyActiveEventNames.contains(finishingEvent.eventName);

            // Yield only to a different event whose priority is strictly higher; an equal priority
            // keeps the current event.
            boolean isYielding = (pendingHighestEvent != null &&
                    pendingHighestEvent != finishingEvent &&
                    pendingHighestEvent.priority > finishingEvent.priority);

            if (isDead || isYielding || isSelfBlocked) {
                // Clears upgrade tracking so the next evaluation measures any upgrade delay from
                // scratch.
                targetedOptimal = null;
                MusicEvent nextEvent = pendingHighestEvent;

                // pendingHighestEvent was computed before this cooldown began, so it may still
                // name the finishing event; dropping it makes the handoff stop playback instead of
                // restarting the same event.
                if (isSelfBlocked && nextEvent == finishingEvent) {
                    nextEvent = null;
                }

                // currentActiveEvent is nulled before handleEventTransition so that method skips
                // its fade-out and suspension of the track that already ended.
                if (nextEvent == null) AudioController.stopTrack(0.0f);
                currentActiveEvent = null;
                handleEventTransition(nextEvent);
                return;
            }

            // The same event continues with its next track. The start offset applies on every play
            // when startX is -1, otherwise only on the first startX plays. With startTime 12 and
            // startX 2, play counts 0 and 1 start at 12 seconds and count 2 starts at 0.
            AudioTrack nextTrack = PLAYLIST_MANAGER.selectNextTrack(finishingEvent);
            if (nextTrack != null) {
                AudioMemory.markTrackPlayed(finishingEvent, nextTrack);
                float finalStartTimestamp = 0;
                // The key joins the event name and track id; event death removes every key with
                // the event's name prefix, which resets these counts.
                String memoryKey = finishingEvent.eventName + "_" + nextTrack.trackId;
                int playCount = trackStartCounts.getOrDefault(memoryKey, 0);

                if (nextTrack.startTime > 0 && (nextTrack.startX == -1 || playCount < nextTrack.startX)) {
                    finalStartTimestamp = nextTrack.startTime;
                }
                trackStartCounts.put(memoryKey, playCount + 1);

                AudioController.playTrack(nextTrack, 0.0f, finalStartTimestamp);
            } else {
                // No track is left to play, so playback stops and the event gives up ownership.
                AudioController.stopTrack(0.0f);
                currentActiveEvent = null;
                targetedOptimal = null;
            }
        }
    }

    /**
     * Final cleanup when an event ends. Its unlocksEvent name is added to the unlocked set, it
     * relocks itself when configured to, and its audio memory, persistence, hysteresis, start
     * counts and delay entries are dropped.
     */
    private static void dieEvent(MusicEvent event) {
        if (event.unlocksEvent != null && !event.unlocksEvent.isEmpty()) {
            // A startsLocked event whose name is in unlockedPhaseEvents passes the lock check in
            // determineHighestPriorityEvent.
            unlockedPhaseEvents.add(event.unlocksEvent); // Queue the phase switch!
        }

        // Only events that start locked and also set relockWhenInactive lose their unlock here.
        if (event.startsLocked && event.relockWhenInactive) {
            unlockedPhaseEvents.remove(event.eventName);
        }

        AudioMemory.onEventDeath(event.eventName);
        persistenceTimers.remove(event.eventName);
        hysteresisActiveEvents.remove(event.eventName);
        // Dropping every start count for the event means startTime offsets apply afresh the next
        // time it plays.
        trackStartCounts.keySet().removeIf(k -> k.startsWith(event.eventName + "_"));
        eventDelayProgress.remove(event.eventName);
        eventDelayPauseTimers.remove(event.eventName);
    }

    /**
     * Stops the current track immediately and drops ownership and persistence. On the next
     * evaluation any winner goes through handleEventTransition with no active event, so it starts
     * without a fade-out or suspension of the skipped track.
     */
    public static void skipCurrentTrack() {
        if (currentActiveEvent != null) {
            AudioController.stopTrack(0.0f);
            persistenceTimers.remove(currentActiveEvent.eventName);
            currentActiveEvent = null;
            targetedOptimal = null;
        }
    }

    /**
     * Runs one evaluation step. It refreshes per-step context (difficulty, game mode,
     * advancements, hostile mob counts), classifies each event as physically and effectively
     * valid, decays cooldowns and picks a winner. It then decides whether to interrupt, honoring
     * seamless handoff, upgrade delays and interrupt shields, and finally sets the muffle
     * intensity.
     */
    public static void determineHighestPriorityEvent(String currentDimension, String currentBiome, List<PrecomputedMob> nearbyMobs, LocalPlayer player) {
        // Length of one step in seconds: the tick interval divided by 20 ticks per second, so a
        // rate of 10 gives 0.5. Every timer in this class is lowered by this amount.
        float timeStep = com.telrivio.music_events.ModConfig.evaluationTickRate / 20.0f;
        // Rebuilt from empty below, so stale names from the previous step never survive.
        currentlyActiveEventNames.clear();
        TARGETING_MOBS.clear();

        // One-time join delays. Each biome event with a positive joinDelayChance rolls once; on
        // success it gets a cooldown in [joinDelayMin, joinDelayMax). With chance 0.3, min 5 and
        // max 15, the event is blocked 30% of the time for 5 to 15 seconds, and a max below the
        // min yields exactly min.
        if (PriorityEngine.joinDelaysPending) {
            PriorityEngine.joinDelaysPending = false;
            Random rng = new Random();
            for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) {
                if ("biomes".equals(ev.triggerType) && ev.joinDelayChance > 0) {
                    if (rng.nextFloat() < ev.joinDelayChance) {
                        float delay = ev.joinDelayMin + (rng.nextFloat() * Math.max(0, ev.joinDelayMax - ev.joinDelayMin));
                        eventCooldownTimers.put(ev.eventName, delay);
                    }
                }
            }
        }
        Minecraft mc = Minecraft.getInstance();

        if (player != null && player.level() != null) {
            // Hardcore worlds report "hardcore" whatever the level's difficulty setting; other
            // worlds report the lowercased difficulty key.
            boolean isHardcore = player.level().getLevelData().isHardcore();
            currentTickDifficulty = isHardcore ? "hardcore" : player.level().getDifficulty().getKey().toLowerCase();

            // When gameMode is null the game mode from the previous step is kept.
            if (mc.gameMode != null) {
                currentTickGamemode = mc.gameMode.getPlayerMode().getName().toLowerCase();
            }
            // Advancements refresh only while a player and level exist; otherwise the last known
            // set stays in place.
            COMPLETED_ADVANCEMENTS.clear();
            COMPLETED_ADVANCEMENTS.addAll(com.telrivio.music_events.util.AdvancementHelper.getCompletedAdvancementIds());
        }

        // Counts living mobs that target the player or are aggressive, grouped by id; for example,
        // two hostile zombies give the zombie id a count of 2.
        if (nearbyMobs != null) {
            for (PrecomputedMob mob : nearbyMobs) {
                // Only living mobs that are targeting the player or are aggressive are counted
                // per id in TARGETING_MOBS.
                if (!mob.entity.isDeadOrDying() && mob.entity.getHealth() > 0) {
                    if (mob.isTargetingPlayer || mob.isAggressive) {
                        TARGETING_MOBS.put(mob.id, TARGETING_MOBS.getOrDefault(mob.id, 0) + 1);
                    }
                }
            }
        }

        // Memory reduction: Clear and reuse pre-allocated collections to prevent GC churn
        reusableValidEvents.clear();
        reusablePhysicallyValidNames.clear();
        List<MusicEvent> effectivelyValidEvents = reusableValidEvents;
        Set<String> physicallyValidNames = reusablePhysicallyValidNames;

        // An event is physically valid when its trigger matches now. It is effectively valid when
        // it has also passed its eventDelay, or when it no longer matches but still has
        // persistence time left.
        for (MusicEvent event : MusicConfigManager.LOADED_EVENTS.values()) {
            boolean isPhysicallyValid = isEventValid(event, currentDimension, currentBiome, nearbyMobs, player);
            boolean isEffectivelyValid = false;

            if (isPhysicallyValid) {
                physicallyValidNames.add(event.eventName);
                // Resetting persistence on each match means the grace countdown starts only after
                // the last matching step.
                persistenceTimers.put(event.eventName, event.persistence);

                // Requires matching over consecutive steps. With eventDelay 2 and a step of 0.5,
                // progress is stored as 0.5, 1.0 and 1.5; the fourth step computes 2.0 and becomes
                // valid. Progress is not stored once reached, so later steps compute 2.0 again and
                // stay valid.
                if (event.eventDelay > 0) {
                    float currentDelay = eventDelayProgress.getOrDefault(event.eventName, 0.0f) + timeStep;
                    if (currentDelay >= event.eventDelay) {
                        isEffectivelyValid = true;
                    } else {
                        eventDelayProgress.put(event.eventName, currentDelay);
                        isEffectivelyValid = false;
                    }
                } else {
                    isEffectivelyValid = true;
                }
            } else {
                eventDelayProgress.remove(event.eventName);
                // Keeps a lapsed event alive for its persistence time. With persistence 3 and a
                // step of 0.5, the timer goes through 2.5 down to 0.5 while staying valid, and the
                // step that reaches 0 ends the event.
                if (persistenceTimers.containsKey(event.eventName)) {
                    float timeLeft = persistenceTimers.get(event.eventName) - timeStep;
                    if (timeLeft > 0) {
                        persistenceTimers.put(event.eventName, timeLeft);
                        isEffectivelyValid = true;
                    } else {
                        // Grace has run out, so the event dies: it unlocks its follow-up, relocks
                        // itself if configured, and clears its audio memory, hysteresis and start
                        // counts.
                        if (event.unlocksEvent != null && !event.unlocksEvent.isEmpty()) {
                            unlockedPhaseEvents.add(event.unlocksEvent); // Natural Persistence death!
                        }
                        if (event.startsLocked && event.relockWhenInactive) {
                            unlockedPhaseEvents.remove(event.eventName);
                        }
                        AudioMemory.onEventDeath(event.eventName);
                        persistenceTimers.remove(event.eventName);
                        hysteresisActiveEvents.remove(event.eventName);
                        trackStartCounts.keySet().removeIf(k -> k.startsWith(event.eventName + "_"));
                    }
                }
            }

            if (isEffectivelyValid) {
                effectivelyValidEvents.add(event);
                currentlyActiveEventNames.add(event.eventName);
            }
        }

        // Starting at -1 lets priority 0 events win; events with a negative priority can never
        // win.
        MusicEvent candidateEvent = null;
        int highestPriority = -1;
        List<AudioTrack> candidatePlaylist = null;

        // The group timer may go below zero; only a value above zero blocks anything.
        if (globalGroupCooldownTimer > 0) {
            globalGroupCooldownTimer -= timeStep;
        }

        // Entries are removed once they reach zero, so the map holds only running cooldowns.
        Iterator<Map.Entry<String, Float>> cooldownIt = eventCooldownTimers.entrySet().iterator();
        while (cooldownIt.hasNext()) {
            Map.Entry<String, Float> entry = cooldownIt.next();
            float remaining = entry.getValue() - timeStep;
            if (remaining > 0) entry.setValue(remaining); else cooldownIt.remove();
        }

        for (MusicEvent event : effectivelyValidEvents) {
            // Locked events are ignored until unlockedPhaseEvents contains their name.
            if (event.startsLocked && !unlockedPhaseEvents.contains(event.eventName)) {
                continue; // Silently skip the event if it is locked behind a phase switch
            }

            // An event kept alive only by persistence cannot start playing. It can win only if it
            // matches now, already owns playback, or is a "kill" event held in
            // hysteresisActiveEvents.
            boolean canWin = physicallyValidNames.contains(event.eventName) ||
                    event == currentActiveEvent ||
                    ("kill".equals(event.triggerType) && hysteresisActiveEvents.contains(event.eventName));

            // Strict comparison means that among equal priorities the first event in LOADED_EVENTS
            // iteration order wins.
            if (canWin && event.priority > highestPriority) {
                float cooldown = eventCooldownTimers.getOrDefault(event.eventName, 0.0f);
                boolean isInGroup = MusicConfigManager.uniCooldownGroupEvents.contains(event.eventName);

                // A cooling event still claims its priority level but leaves no candidate, so
                // lower and equal priorities cannot take over while it cools. If a cooling
                // priority-10 event and a ready priority-5 event are both valid, the result is no
                // candidate and current music is interrupted.
                if (cooldown > 0.0f || (isInGroup && globalGroupCooldownTimer > 0f)) {
                    highestPriority = event.priority;
                    candidateEvent = null;
                    candidatePlaylist = null;
                } else {
                    // An event with no playable tracks is passed over without raising
                    // highestPriority, so a lower event can still win.
                    List<AudioTrack> playableTracks = PLAYLIST_MANAGER.getOptimalPlaylist(event);
                    if (playableTracks != null && !playableTracks.isEmpty()) {
                        highestPriority = event.priority;
                        candidateEvent = event;
                        candidatePlaylist = playableTracks;
                    }
                }
            }
        }

        // Published even when null, so a track that finishes later can see that nothing is
        // waiting.
        pendingHighestEvent = candidateEvent;
        List<AudioTrack> optimalNow = candidatePlaylist;

        AudioTrack currentTrack = AudioController.currentPlayingTrack;
        boolean needsInterrupt = false;

        // Nothing should play: interrupt whatever event is active and cancel any pending upgrade.
        if (candidateEvent == null) {
            if (currentActiveEvent != null) needsInterrupt = true;
            pendingUpgradeTimer = -1f;
            targetedOptimal = null;
        }

        else if (candidateEvent != currentActiveEvent) {

            boolean forcedHandoff = false;

            if (candidateEvent.seamlessHandoff && currentTrack != null && optimalNow != null) {
                for (AudioTrack t : optimalNow) {
                    if (t.fileName.equals(currentTrack.fileName)) {
                        forcedHandoff = true;
                        // Swaps in the winner's own track object so later contains checks and
                        // per-track settings use the winner's playlist entry.
                        AudioController.currentPlayingTrack = t;
                        break;
                    }
                }
            }

            if (forcedHandoff) {
                AudioMemory.markTrackPlayed(candidateEvent, AudioController.currentPlayingTrack);

                if (currentActiveEvent != null && currentActiveEvent != candidateEvent) {
                    lastActiveEvent = currentActiveEvent;
                }
                currentActiveEvent = candidateEvent;
                targetedOptimal = optimalNow;

                pendingUpgradeTimer = -1f;
                needsInterrupt = false;
            } else {
                needsInterrupt = true;
                pendingUpgradeTimer = -1f;
                targetedOptimal = null;
            }
        }

        else if (currentTrack != null && optimalNow != null && optimalNow.contains(currentTrack)) {
            pendingUpgradeTimer = -1f;
            targetedOptimal = null;
        }

        else if (targetedOptimal != null && targetedOptimal.equals(optimalNow)) {
            if (pendingUpgradeTimer > 0) {
                pendingUpgradeTimer -= timeStep;
                if (pendingUpgradeTimer <= 0) needsInterrupt = true;
            }
        }

        else {
            targetedOptimal = optimalNow;
            float delay = (optimalNow != null && !optimalNow.isEmpty()) ? optimalNow.get(0).upgradeDelay : 0f;

            if (delay <= 0) {
                needsInterrupt = true;
            } else {
                pendingUpgradeTimer = delay;
            }
        }

        // A track whose interruptible flag, or the global default when the flag is null, is false
        // shields itself. A candidate breaks through only if it is on the whitelist (the track's
        // own list when non-empty, else the global one) or its priority reaches a positive
        // breakthroughPriority. A null candidate never breaks through, so a shielded track keeps
        // playing after its event ends.
        if (needsInterrupt && currentTrack != null) {
            boolean trackInterrupts = currentTrack.interruptible != null ? currentTrack.interruptible : MusicConfigManager.uniInterruptible;
            boolean isShielded = !trackInterrupts;

            if (isShielded) {
                boolean canBreakthrough = false;

                if (candidateEvent != null) {
                    List<String> effectiveWhitelist = (currentTrack.interruptWhitelist != null && !currentTrack.interruptWhitelist.isEmpty())
                            ? currentTrack.interruptWhitelist
                            : MusicConfigManager.uniInterruptWhitelist;

                    if (effectiveWhitelist.contains(candidateEvent.eventName)) {
                        canBreakthrough = true;
                    } else if (currentTrack.breakthroughPriority > 0 && candidateEvent.priority >= currentTrack.breakthroughPriority) {
                        canBreakthrough = true;
                    }
                }

                // Blocked interrupts reset upgrade tracking, so any upgrade delay starts over
                // after the shield lifts.
                if (!canBreakthrough) {
                    needsInterrupt = false;
                    targetedOptimal = null;
                    pendingUpgradeTimer = -1f;
                }
            }
        }

        if (needsInterrupt) {
            handleEventTransition(candidateEvent);
            // Cleared after the switch so the next step compares optimal sets from scratch.
            targetedOptimal = null;
        }

        // The final muffle is the strongest of the pause, underwater and GUI values; with pause
        // 0.3 and underwater 0.6 the result is 0.6. Paused takes the first branch, so the GUI
        // timer does not advance while the game is paused.
        if (currentActiveEvent != null) {
            float pauseMuffle = 0.0f;
            float waterMuffle = 0.0f;
            float guiMuffle = 0.0f;

            if (Minecraft.getInstance().isPaused()) {
                pauseMuffle = currentActiveEvent.mufflingWhenPaused;
            }
            else if (Minecraft.getInstance().screen != null) {
                String currentScreenName = Minecraft.getInstance().screen.getClass().getSimpleName();

                // Switching to another screen class restarts the GUI delay from zero.
                if (!currentScreenName.equals(lastGuiName)) {
                    lastGuiName = currentScreenName;
                    currentGuiOpenTimer = 0.0f;
                } else {
                    currentGuiOpenTimer += timeStep;
                }

                // Blacklisted screens never muffle; other screens muffle only once they have been
                // open for guiMufflingDelay seconds.
                if (!currentActiveEvent.guiMufflingBlacklist.contains(currentScreenName)) {
                    if (currentGuiOpenTimer >= currentActiveEvent.guiMufflingDelay) {
                        guiMuffle = currentActiveEvent.guiMuffling;
                    }
                }
            }
            else {
                lastGuiName = null;
                currentGuiOpenTimer = 0.0f;
            }

            if (player != null && player.isUnderWater()) {
                waterMuffle = currentActiveEvent.underwaterMuffling;
            }

            float finalMuffle = Math.max(pauseMuffle, Math.max(waterMuffle, guiMuffle));
            AudioController.setMuffleIntensity(finalMuffle);

        } else {
            // With no active event there is no muffling, and GUI tracking resets so the delay
            // starts fresh later.
            AudioController.setMuffleIntensity(0.0f);
            lastGuiName = null;
            currentGuiOpenTimer = 0.0f;
        }
    }

    /**
     * A null or empty list matches any biome. Entries starting with "#" name a biome tag, such as
     * "#minecraft:is_forest", and are tested against ContextEvaluator's current biome holder; they
     * are skipped when that holder is null or the id cannot be parsed. Any other entry must equal
     * the biome id exactly.
     */
    public static boolean matchesBiomeList(List<String> biomeList, String currentBiomeId) {
        if (biomeList == null || biomeList.isEmpty()) return true;
        Holder<Biome> holder = com.telrivio.music_events.evaluator.ContextEvaluator.currentBiomeHolder;
        for (String entry : biomeList) {
            if (entry.startsWith("#")) {
                if (holder != null) {
                    net.minecraft.resources.ResourceLocation tagId = net.minecraft.resources.ResourceLocation.tryParse(entry.substring(1));
                    if (tagId != null) {
                        TagKey<Biome> tag = TagKey.create(Registries.BIOME, tagId);
                        if (holder.is(tag)) return true;
                    }
                }
            } else if (entry.equals(currentBiomeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests one event's trigger against the current state, dispatching on triggerType; unknown
     * types never match. It first classifies out-of-world state, because the main_menu, loading
     * and gui types depend on it. The mobs type also updates hysteresisActiveEvents as a side
     * effect.
     */
    private static boolean isEventValid(MusicEvent event, String currentDimension, String currentBiome, List<PrecomputedMob> nearbyMobs, net.minecraft.client.player.LocalPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        boolean outOfWorld = (player == null || mc.level == null);
        boolean isLimboLoading = false;
        // Out of world, the screen's lowercased title and class name decide whether a world is
        // being prepared or loaded. isPreparingWorld is static, so when no keyword matches it
        // keeps the value from the last call.
        if (outOfWorld) {
            if (mc.screen != null) {
                String title = mc.screen.getTitle().getString().toLowerCase();
                String className = mc.screen.getClass().getSimpleName().toLowerCase();

                if (title.contains("prepar") || title.contains("saving") || title.contains("experimental") || className.contains("confirm")) {
                    isPreparingWorld = true;
                } else if (title.contains("load") || title.contains("connect") || title.contains("generat") || title.contains("receiv") || className.contains("loading") || className.contains("progress")) {
                    isPreparingWorld = false;
                }
            }

            // Out of world, not preparing, yet an integrated server or a connection exists:
            // treated as loading into a world.
            if (!isPreparingWorld && (mc.getSingleplayerServer() != null || mc.getConnection() != null)) {
                isLimboLoading = true;
            }
        } else {
            isPreparingWorld = false;
        }

        // Matches only out of world while nothing is loading.
        if ("main_menu".equals(event.triggerType)) {
            if (!outOfWorld) return false;
            return !isLimboLoading;
        }

        // Matches any open screen, even in a world. Resources list screen class simple names, and
        // an empty list accepts any screen.
        if ("gui".equals(event.triggerType) || "menu".equals(event.triggerType)) {
            if (mc.screen == null) return false;
            String screenName = mc.screen.getClass().getSimpleName();
            return event.triggerResources.isEmpty() || event.triggerResources.contains(screenName);
        }

        if ("loading".equals(event.triggerType)) {
            if (!outOfWorld) return false;
            return isLimboLoading;
        }

        // Every trigger type below needs a player and a loaded level.
        if (outOfWorld) return false;

        if ("dimensions".equals(event.triggerType)) {
            return currentDimension != null && event.triggerResources.contains(currentDimension);
        }

        if ("biomes".equals(event.triggerType)) {
            if (currentBiome == null) return false;
            if (event.triggerResources.isEmpty()) return true;
            return matchesBiomeList(event.triggerResources, currentBiome);
        }

        // Day time modulo 24000 ticks maps to phases: 23000 to 999 is sunrise, 1000 to 11999 day,
        // 12000 to 12999 sunset, and the rest night. A time of 12500 gives "sunset".
        if ("time".equals(event.triggerType)) {
            long time = player.level().getDayTime() % 24000;
            String currentPhase;

            if (time >= 23000 || time < 1000) currentPhase = "sunrise";
            else if (time >= 1000 && time < 12000) currentPhase = "day";
            else if (time >= 12000 && time < 13000) currentPhase = "sunset";
            else currentPhase = "night";

            return event.triggerResources.contains(currentPhase);
        }

        if ("weather".equals(event.triggerType)) {
            String weather = "clear";
            // Thunder is checked first, so a thunderstorm reports "thunder" even though it also
            // rains.
            if (player.level().isThundering()) weather = "thunder";
            else if (player.level().isRaining()) weather = "rain";
            return event.triggerResources.contains(weather);
        }

        if ("gamemode".equals(event.triggerType)) {
            if (PriorityEngine.currentTickGamemode == null) return false;
            return event.triggerResources.contains(PriorityEngine.currentTickGamemode);
        }

        if ("difficulty".equals(event.triggerType)) {
            return PriorityEngine.currentTickDifficulty != null && event.triggerResources.contains(PriorityEngine.currentTickDifficulty);
        }

        // Uses mob counts already stored on the event with hysteresis. Activation needs
        // activationMobs (at least 1), and an active event stays on until the count drops below
        // deactivationMobs (at least 1); the threshold flag overrides both. With activation 5 and
        // deactivation 2, the event starts at 5 mobs, holds at 3, and ends at 1. A nonzero
        // requireFov needs a mob to have been seen to activate, and only the value 2 also requires
        // it to stay active.
        if ("mobs".equals(event.triggerType)) {
            if (nearbyMobs == null) return false;

            int validMobCount = event.scanValidMobCount;
            boolean thresholdMet = event.scanThresholdMet;
            boolean hasSeenOneMob = event.scanHasSeenOneMob;

            boolean fovRequirementMet = (event.requireFov == 0) || (hasSeenOneMob);
            boolean isAlreadyActive = hysteresisActiveEvents.contains(event.eventName);

            if (isAlreadyActive) {
                if (event.requireFov == 2 && !fovRequirementMet) {
                    hysteresisActiveEvents.remove(event.eventName);
                    return false;
                }
                if (!thresholdMet && validMobCount < Math.max(1, event.deactivationMobs)) {
                    hysteresisActiveEvents.remove(event.eventName);
                    return false;
                }
                return true;
            } else {
                if (!thresholdMet && validMobCount < Math.max(1, event.activationMobs)) return false;
                if (!fovRequirementMet) return false;

                // Side effect: the event is now held active, so isEventValid should run once per
                // event per step.
                hysteresisActiveEvents.add(event.eventName);
                return true;
            }
        }

        if ("effect".equals(event.triggerType)) {
            // Resource ids are parsed into effect holders once and cached on the event; ids that
            // do not parse or are not registered are dropped. Any one active listed effect
            // matches.
            if (event.parsedEffects == null) {
                event.parsedEffects = new ArrayList<>();
                for (String res : event.triggerResources) {
                    net.minecraft.resources.ResourceLocation loc = net.minecraft.resources.ResourceLocation.tryParse(res);
                    if (loc != null) {
                        net.minecraft.resources.ResourceKey<net.minecraft.world.effect.MobEffect> effectKey = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.MOB_EFFECT, loc);
                        net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getHolder(effectKey).ifPresent(event.parsedEffects::add);
                    }
                }
            }

            for (Holder<MobEffect> effectHolder : event.parsedEffects) {
                if (player.hasEffect(effectHolder)) {
                    return true;
                }
            }
            return false;
        }

        // Each resource may begin with "slot:<slot>|" and then "count:<expr>|" before the item id
        // or "regex:" pattern, in that order. For example,
        // "slot:mainhand|count:>=16|minecraft:arrow" needs at least 16 arrows in the main hand.
        // Count forms are ">=N", "<=N", "A-B" and "N". If a number fails to parse, countMin stays
        // -1 and a presence check is used instead.
        if ("inventory".equals(event.triggerType)) {
            int conditionsMet = 0;
            // Without targetSlots, resources are checked against the whole inventory through
            // "any".
            java.util.List<String> eventSlots = event.targetSlots != null && !event.targetSlots.isEmpty() ? event.targetSlots : java.util.Collections.singletonList("any");

            for (String res : event.triggerResources) {
                boolean hasThisResource = false;
                List<String> slotsToCheck = eventSlots;
                String actualRes = res;

                if (actualRes.startsWith("slot:")) {
                    int pipeIdx = actualRes.indexOf('|');
                    if (pipeIdx > -1) {
                        slotsToCheck = java.util.Collections.singletonList(actualRes.substring(5, pipeIdx));
                        actualRes = actualRes.substring(pipeIdx + 1);
                    }
                }

                int countMin = -1;
                int countMax = -1;

                if (actualRes.startsWith("count:")) {
                    int pipeIdx = actualRes.indexOf('|');
                    if (pipeIdx > -1) {
                        String expr = actualRes.substring(6, pipeIdx);
                        actualRes = actualRes.substring(pipeIdx + 1);

                        try {
                            if (expr.startsWith(">=")) {
                                countMin = Integer.parseInt(expr.substring(2));
                                countMax = Integer.MAX_VALUE;
                            } else if (expr.startsWith("<=")) {
                                countMax = Integer.parseInt(expr.substring(2));
                                countMin = 0;
                            } else if (expr.contains("-")) {
                                String[] parts = expr.split("-", 2);
                                countMax = Integer.parseInt(parts[1].trim());
                                countMin = Integer.parseInt(parts[0].trim());
                            } else {
                                countMin = countMax = Integer.parseInt(expr);
                            }
                        } catch (NumberFormatException ignored) {}
                    }
                }

                // Without a count, one matching slot suffices. Otherwise the total over all listed
                // slots must fall within the inclusive range: "count:2-5|minecraft:diamond" with 3
                // in the main hand and 1 in the chest gives 4, which passes.
                if (countMin < 0) {
                    for (String slot : slotsToCheck) {
                        if (checkSlotForResource(player, slot, actualRes)) { hasThisResource = true; break; }
                    }
                } else {
                    int total = 0;
                    for (String slot : slotsToCheck) {
                        total += countItemInSlot(player, slot, actualRes);
                    }
                    hasThisResource = (total >= countMin && total <= countMax);
                }

                // In any-of mode the first satisfied resource returns true; in all-of mode every
                // resource must be satisfied. An empty resource list gives true in all-of mode and
                // false in any-of mode.
                if (hasThisResource) {
                    conditionsMet++;
                    if (!event.requireAllResources) return true;
                }
            }
            return event.requireAllResources && conditionsMet >= event.triggerResources.size();
        }

        // Any vehicle matches when the list is empty or holds "any"; otherwise the vehicle's
        // entity type id must be listed.
        if ("riding".equals(event.triggerType)) {
            if (player.getVehicle() == null) return false;
            if (event.triggerResources.isEmpty() || event.triggerResources.contains("any")) return true;
            net.minecraft.resources.ResourceLocation loc = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(player.getVehicle().getType());
            return loc != null && event.triggerResources.contains(loc.toString());
        }

        // Prefers the structure id synced from the server. In singleplayer with nothing synced, it
        // queries the integrated server's structure manager directly, at most once every 10 game
        // ticks and only after the block position changes. The first valid structure with a
        // registry key is used, and the strict flag is true only when the position lies inside one
        // of that structure's pieces, not just its outer box.
        if ("structure".equals(event.triggerType)) {
            String structureId = com.telrivio.music_events.network.ClientSyncedData.structureId;
            boolean strictStructure = com.telrivio.music_events.network.ClientSyncedData.strictStructure;

            if ((structureId == null || structureId.isEmpty()) && mc.getSingleplayerServer() != null && player != null) {

                net.minecraft.core.BlockPos pos = player.blockPosition();
                long gameTick = player.level().getGameTime();

                if (!pos.equals(lastStructureQueryPos) && (gameTick - lastStructureQueryTick >= 10)) {

                    lastStructureQueryPos = pos;
                    lastStructureQueryTick = gameTick;
                    cachedStructureId = null;
                    cachedStrictStructure = false;

                    net.minecraft.server.level.ServerLevel sLevel = mc.getSingleplayerServer().getLevel(player.level().dimension());
                    if (sLevel != null) {
                        java.util.Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> structureMap = sLevel.structureManager().getAllStructuresAt(pos);

                        for (net.minecraft.world.level.levelgen.structure.Structure structure : structureMap.keySet()) {
                            net.minecraft.world.level.levelgen.structure.StructureStart start = sLevel.structureManager().getStructureAt(pos, structure);
                            if (start != null && start.isValid()) {
                                net.minecraft.resources.ResourceLocation resLoc = sLevel.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE).getKey(structure);
                                if (resLoc != null) {
                                    cachedStructureId = resLoc.toString();

                                    if (start.getBoundingBox().isInside(pos)) {
                                        cachedStrictStructure = start.getPieces().stream().anyMatch(piece -> piece.getBoundingBox().isInside(pos));
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                // Cached results are reused on steps where no new query ran.
                structureId = cachedStructureId;
                strictStructure = cachedStrictStructure;
            }

            if (structureId != null && !structureId.isEmpty()) {
                boolean matchesStruct = event.triggerResources.contains(structureId);
                if (matchesStruct) {
                    // Events with strictBoundingBox need the piece-level containment test.
                    if (event.strictBoundingBox) {
                        return strictStructure;
                    }
                    return true;
                }
            }
            return false;
        }

        // Uses synced raid data, falling back in singleplayer to the raid at the player's position
        // on the integrated server. The wave must lie within [minWave, maxWave], and raidStatus
        // "any" accepts every status. Wave 0 with status "none" never matches, even when the range
        // includes 0.
        if ("raid".equals(event.triggerType)) {
            int wave = com.telrivio.music_events.network.ClientSyncedData.raidWave;
            String status = com.telrivio.music_events.network.ClientSyncedData.raidStatus;

            if (wave == 0 && "none".equals(status) && mc.getSingleplayerServer() != null && player != null) {
                net.minecraft.server.level.ServerLevel sLevel = mc.getSingleplayerServer().getLevel(player.level().dimension());
                if (sLevel != null) {
                    net.minecraft.world.entity.raid.Raid raid = sLevel.getRaidAt(player.blockPosition());
                    if (raid != null) {
                        wave = raid.getGroupsSpawned();
                        if (raid.isVictory()) status = "victory";
                        else if (raid.isLoss()) status = "loss";
                        else status = "ongoing";
                    }
                }
            }

            if (wave >= event.minWave && wave <= event.maxWave) {
                if (!"any".equalsIgnoreCase(event.raidStatus) && !status.equalsIgnoreCase(event.raidStatus)) return false;
                return wave > 0 || !"none".equals(status);
            }
            return false;
        }

        if ("pvp".equals(event.triggerType)) {
            boolean pvpActive = false;
            net.minecraft.world.entity.player.Player opponent = null;

            // A player hit or hurt by another player within the last 20 ticks counts as being in
            // PvP. Being hurt is checked first, so that attacker becomes the opponent.
            if (player.getLastHurtByMob() instanceof net.minecraft.world.entity.player.Player hurtBy && player.tickCount - player.getLastHurtByMobTimestamp() < 20) {
                pvpActive = true;
                opponent = hurtBy;
            } else if (player.getLastHurtMob() instanceof net.minecraft.world.entity.player.Player hurtMob && player.tickCount - player.getLastHurtMobTimestamp() < 20) {
                pvpActive = true;
                opponent = hurtMob;
            }

            // Resources narrow which opponent counts: player, team or custom name compared
            // case-insensitively, a regex on the scoreboard name, or a bare name. An empty list
            // accepts any player opponent. A teamless opponent's team is read as an empty string.
            if (pvpActive && !event.triggerResources.isEmpty() && opponent != null) {
                String opName = opponent.getScoreboardName();
                String opTeam = opponent.getTeam() != null ? opponent.getTeam().getName() : "";
                boolean matchFound = false;

                for (String res : event.triggerResources) {
                    if (res.startsWith("player:") && res.substring(7).equalsIgnoreCase(opName)) {
                        matchFound = true;
                    } else if (res.startsWith("team:") && res.substring(5).equalsIgnoreCase(opTeam)) {
                        matchFound = true;
                    } else if (res.startsWith("name:") && opponent.hasCustomName() && opponent.getCustomName().getString().equalsIgnoreCase(res.substring(5))) {
                        matchFound = true;
                    } else if (res.startsWith("regex:") && opName.matches(res.substring(6))) {
                        matchFound = true;
                    } else if (res.equalsIgnoreCase(opName)) {
                        matchFound = true;
                    }
                }

                if (!matchFound) {
                    return false;
                }
            }

            return pvpActive;
        }

        if ("advancement".equals(event.triggerType)) {
            // Every listed advancement must be completed, using the set refreshed at the start of
            // this step; an empty list always matches.
            return PriorityEngine.COMPLETED_ADVANCEMENTS.containsAll(event.triggerResources);
        }

        // Each resource reads "typeNamespace:typePath:objectNamespace:objectPath=minimum", for
        // example "minecraft:mined:minecraft:stone=100". Malformed entries, unknown stats and
        // parse errors are skipped and never count as met, so in all-of mode they make the event
        // fail.
        if ("statistic".equals(event.triggerType)) {
            net.minecraft.stats.StatsCounter statsCounter = player.getStats();
            if (statsCounter != null) {
                int conditionsMet = 0;

                for (String res : event.triggerResources) {
                    try {
                        String[] parts = res.split("=");
                        if (parts.length != 2) continue;

                        String statString = parts[0];
                        int requiredValue = Integer.parseInt(parts[1]);

                        String[] statParts = statString.split(":");
                        if (statParts.length != 4) continue;

                        net.minecraft.resources.ResourceLocation typeLoc = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(statParts[0], statParts[1]);
                        net.minecraft.resources.ResourceLocation objLoc = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(statParts[2], statParts[3]);

                        net.minecraft.stats.StatType<?> statType = net.minecraft.core.registries.BuiltInRegistries.STAT_TYPE.get(typeLoc);
                        if (statType == null) continue;

                        Object obj = statType.getRegistry().get(objLoc);
                        if (obj == null) continue;

                        // A raw cast is needed because the wildcard StatType cannot accept the
                        // looked-up object otherwise.
                        @SuppressWarnings({"unchecked", "rawtypes"})
                        net.minecraft.stats.Stat<?> stat = ((net.minecraft.stats.StatType) statType).get(obj);
                        if (stat == null) continue;

                        if (statsCounter.getValue(stat) >= requiredValue) {
                            conditionsMet++;
                            if (!event.requireAllResources) return true;
                        }
                    } catch (Exception ignored) {
                    }
                }
                return event.requireAllResources && conditionsMet >= event.triggerResources.size();
            }
            return false;
        }

        if ("zones".equals(event.triggerType)) {
            return checkPositionalAndEnvironmental(event, player);
        }

        if ("player".equals(event.triggerType)) {
            // isDead selects whether the event wants a dead or a living player.
            if (event.isDead && !player.isDeadOrDying()) return false;
            if (!event.isDead && player.isDeadOrDying()) return false;

            // maxHealth is an upper bound on health percent: with maxHealth 25 and 4 of 20 health,
            // 20% passes.
            if (!event.isDead && event.maxHealth > 0) {
                float playerHealthPct = (player.getHealth() / player.getMaxHealth()) * 100f;
                if (playerHealthPct > event.maxHealth) return false;
            }

            if (event.playerNbtMatcher != null && !event.playerNbtMatcher.test(player)) return false;

            return checkPositionalAndEnvironmental(event, player);
        }

        return false;
    }

    /**
     * Checks that the player is inside the inclusive coordinate box, underwater when required, and
     * within the light range. For "zones" events, any bound equal to ±999999 makes the check fail.
     */
    private static boolean checkPositionalAndEnvironmental(MusicEvent event, net.minecraft.client.player.LocalPlayer player) {
        if ("zones".equals(event.triggerType)) {
            if (event.minX == -999999 || event.maxX == 999999 || event.minY == -999999 || event.maxY == 999999 || event.minZ == -999999 || event.maxZ == 999999) {
                return false;
            }
        }

        if (player.getX() < event.minX || player.getX() > event.maxX ||
                player.getZ() < event.minZ || player.getZ() > event.maxZ ||
                player.getY() < event.minY || player.getY() > event.maxY) return false;

        if (event.requireUnderwater && !player.isUnderWater()) return false;

        // Light is read only when the range is narrower than 0 to 15. "sky" and "block" read their
        // own layer; any other lightType reads the maximum local raw brightness.
        if (event.minLight >= 0 || event.maxLight < 16) {
            net.minecraft.core.BlockPos pos = player.blockPosition();
            int light = 0;
            if ("sky".equals(event.lightType)) light = player.level().getBrightness(net.minecraft.world.level.LightLayer.SKY, pos);
            else if ("block".equals(event.lightType)) light = player.level().getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos);
            else light = player.level().getMaxLocalRawBrightness(pos);

            if (light < event.minLight || light > event.maxLight) return false;
        }

        return true;
    }

    /**
     * Reports whether the mob's bounding-box center lies inside a view cone around the look
     * direction and is in line of sight. The cone's half-angle is (fov + 40) / 2, so an FOV of 70
     * gives 55 degrees; the dot product must exceed its cosine, about 0.574. Line of sight is
     * tested only inside the cone.
     */
    public static boolean isMobInFov(LocalPlayer player, LivingEntity mob) {
        Vec3 look = player.getViewVector(1.0f).normalize();
        Vec3 mobCenter = mob.getBoundingBox().getCenter();
        Vec3 toMob = mobCenter.subtract(player.getEyePosition()).normalize();
        double dot = look.dot(toMob);

        double fovDegrees = 90.0;
        if (Minecraft.getInstance().options != null) {
            fovDegrees = Minecraft.getInstance().options.fov().get();
        }

        // The view cone is a bit wider than the configured FOV
        double fovRadians = Math.toRadians((fovDegrees + 40.0) / 2.0);
        double threshold = Math.cos(fovRadians);

        if (dot > threshold) return player.hasLineOfSight(mob);
        return false;
    }

    /**
     * Switches playback to newEvent, which may be null to stop. It first tries to revive a track
     * that is still fading out. It then picks a track (synced, resumed or fresh), applies the
     * start offset and fades, suspends the outgoing track if it should be remembered, and finally
     * hands ownership to newEvent.
     */
    private static void handleEventTransition(MusicEvent newEvent) {
        // If the new event's playlist holds the track still fading out, that fade is reversed
        // instead of starting a new track; the current track is suspended when remembered and then
        // stopped immediately.
        if (newEvent != null && AudioController.fadingOutTrack != null && newEvent.playlist.contains(AudioController.fadingOutTrack)) {

            if (currentActiveEvent != null && AudioController.currentPlayingTrack != null) {
                if (currentActiveEvent.rememberTrack || currentActiveEvent.resumeFromTimestamp) {
                    PLAYLIST_MANAGER.suspendTrack(currentActiveEvent, AudioController.currentPlayingTrack, AudioController.getCurrentTimestamp());
                }
                lastActiveEvent = currentActiveEvent;
                AudioController.stopMainTrackImmediate();
            }

            // If reverseFadeOut reports failure, the method falls through to a normal transition.
            if (AudioController.reverseFadeOut()) {
                AudioMemory.markTrackPlayed(newEvent, AudioController.currentPlayingTrack);
                PLAYLIST_MANAGER.clearSuspendedTrack(newEvent);
                currentActiveEvent = newEvent;
                return;
            }
        }

        AudioTrack trackToPlay = null;
        float finalStartTimestamp = 0.0f;
        boolean wasResumed = false;

        boolean isSyncing = false;

        // When both events share the same non-empty sync group, the new track starts at the
        // current playback position, so they stay aligned.
        if (currentActiveEvent != null && newEvent != null && currentActiveEvent.syncGroup != null && !currentActiveEvent.syncGroup.isEmpty()) {
            if (currentActiveEvent.syncGroup.equals(newEvent.syncGroup)) {
                finalStartTimestamp = AudioController.getCurrentTimestamp();
                isSyncing = true;
            }
        }

        // A suspended track is resumed only if rememberTrack is set and the track is still in the
        // optimal playlist; otherwise a new track is chosen. The saved timestamp is reused only
        // with resumeFromTimestamp, no sync, and the same track id. The suspension is cleared in
        // every case.
        if (newEvent != null) {
            if (PLAYLIST_MANAGER.hasSuspendedTrack(newEvent)) {
                AudioTrack suspendedTrack = PLAYLIST_MANAGER.getSuspendedTrack(newEvent);
                float suspendedTime = PLAYLIST_MANAGER.getSuspendedTimestamp(newEvent);
                List<AudioTrack> optimal = PLAYLIST_MANAGER.getOptimalPlaylist(newEvent);

                if (newEvent.rememberTrack && optimal.contains(suspendedTrack)) {
                    trackToPlay = suspendedTrack;
                } else {
                    trackToPlay = PLAYLIST_MANAGER.selectNextTrack(newEvent);
                }

                if (!isSyncing && newEvent.resumeFromTimestamp && trackToPlay != null && trackToPlay.trackId.equals(suspendedTrack.trackId)) {
                    finalStartTimestamp = suspendedTime;
                    wasResumed = true;
                }
                PLAYLIST_MANAGER.clearSuspendedTrack(newEvent);
            } else {
                trackToPlay = PLAYLIST_MANAGER.selectNextTrack(newEvent);
            }
        }

        // If the chosen track is the file already playing, only ownership changes and the audio is
        // not restarted.
        if (currentActiveEvent != null && newEvent != null && trackToPlay != null && AudioController.currentPlayingTrack != null && trackToPlay.fileName.equals(AudioController.currentPlayingTrack.fileName)) {
            AudioMemory.markTrackPlayed(newEvent, trackToPlay);
            currentActiveEvent = newEvent;
            AudioController.currentPlayingTrack = trackToPlay;
            return;
        }

        // Resumed or synced starts neither use the startTime offset nor count toward startX.
        if (trackToPlay != null && !wasResumed && !isSyncing && newEvent != null) {
            String memoryKey = newEvent.eventName + "_" + trackToPlay.trackId;
            int playCount = trackStartCounts.getOrDefault(memoryKey, 0);
            if (trackToPlay.startTime > 0 && (trackToPlay.startX == -1 || playCount < trackToPlay.startX)) {
                finalStartTimestamp = trackToPlay.startTime;
            }
            trackStartCounts.put(memoryKey, playCount + 1);
        }

        // Fade-out comes from the outgoing event and fade-in from the incoming one; the chosen
        // track's upgrade fades override them when zero or more.
        float fadeOut = currentActiveEvent != null ? currentActiveEvent.fadeOut : 0.0f;
        float fadeIn = newEvent != null ? newEvent.fadeIn : 0.0f;

        if (trackToPlay != null) {
            if (trackToPlay.upgradeFadeOut >= 0) fadeOut = trackToPlay.upgradeFadeOut;
            if (trackToPlay.upgradeFadeIn >= 0) fadeIn = trackToPlay.upgradeFadeIn;
        }

        if (currentActiveEvent != null) {
            // hardInterrupt on the incoming event cuts the old track with no fade.
            boolean willHardInterrupt = newEvent != null && newEvent.hardInterrupt;

            float actualFadeOutTime = willHardInterrupt ? 0.0f : fadeOut;

            // The old track is suspended at the position where its fade will end, unless that is
            // within 0.2 seconds of its end. With a duration of 180, a position of 170 and a fade
            // of 3, it is suspended at 173.
            if ((currentActiveEvent.rememberTrack || currentActiveEvent.resumeFromTimestamp) && AudioController.currentPlayingTrack != null) {
                float projectedStopTimestamp = AudioController.getCurrentTimestamp() + actualFadeOutTime;
                float trackDuration = com.telrivio.music_events.audio.OpenALStreamer.getTrackDuration(AudioController.currentPlayingTrack.fileName);

                if (projectedStopTimestamp < (trackDuration - 0.2f)) {
                    PLAYLIST_MANAGER.suspendTrack(currentActiveEvent, AudioController.currentPlayingTrack, projectedStopTimestamp);
                }
            }

            if (willHardInterrupt) {
                AudioController.stopTrack(0.0f);
            } else {
                AudioController.stopTrack(fadeOut);
            }
        }

        if (trackToPlay != null) {
            AudioMemory.markTrackPlayed(newEvent, trackToPlay);
            AudioController.playTrack(trackToPlay, fadeIn, finalStartTimestamp);
        }

        // Set even when newEvent is null or no track was found, so ownership always follows the
        // requested event.
        currentActiveEvent = newEvent;
    }

    /**
     * Returns the engine to its starting state. It does not clear unlockedPhaseEvents,
     * COMPLETED_ADVANCEMENTS, isPreparingWorld, joinDelaysPending or the per-step game mode and
     * difficulty.
     */
    public static void hardReset() {
        currentActiveEvent = null;
        lastActiveEvent = null;
        pendingHighestEvent = null;
        PLAYLIST_MANAGER.clearAllSuspensions();

        persistenceTimers.clear();
        eventDelayProgress.clear();
        eventDelayPauseTimers.clear();

        delayResetLastEvent = null;
        delayResetCurrentEventTimer = 0f;
        delayResetCurrentEventPlayCount = 0;
        delayResetOtherEventsActivated.clear();

        lastStructureQueryPos = null;
        cachedStructureId = null;
        cachedStrictStructure = false;
        // -10 lets the first structure query run even at game tick 0, since 0 - (-10) reaches the
        // 10-tick spacing.
        lastStructureQueryTick = -10L;

        currentlyActiveEventNames.clear();
        pendingUpgradeTimer = -1f;
        targetedOptimal = null;
        eventCooldownTimers.clear();
        hysteresisActiveEvents.clear();
        TARGETING_MOBS.clear();
        trackStartCounts.clear();
        COMPILED_PATTERNS.clear();

        globalGroupCooldownTimer = 0;
        lastGuiName = null;
        currentGuiOpenTimer = 0.0f;
    }

    /**
     * Seconds left before an upgrade interrupt; -1 means no countdown is running.
     */
    public static float pendingUpgradeTimer = -1f;
    /**
     * Optimal playlist the upgrade countdown is waiting on; a playlist that is not equal to it
     * restarts the countdown.
     */
    private static List<AudioTrack> targetedOptimal = null;
    /**
     * Per-event cooldown seconds; an event with an entry cannot win and blocks lower priorities
     * while it cools.
     */
    public static final Map<String, Float> eventCooldownTimers = new HashMap<>();
    /**
     * Mob events currently held active by hysteresis; kill events listed here may also win.
     */
    public static final Set<String> hysteresisActiveEvents = new HashSet<>();

    /**
     * Hostile or targeting mob counts per id, rebuilt each evaluation.
     */
    public static final Map<String, Integer> TARGETING_MOBS = new HashMap<>();
    /**
     * Times each event-and-track pair has started, used to limit startTime offsets to the first
     * startX plays.
     */
    public static final Map<String, Integer> trackStartCounts = new HashMap<>();

    /**
     * Names of locked events that may now win.
     */
    public static final Set<String> unlockedPhaseEvents = new HashSet<>();

    public static final Set<String> COMPLETED_ADVANCEMENTS = new HashSet<>();
    /**
     * Whether an out-of-world screen was last judged to be preparing a world.
     */
    public static boolean isPreparingWorld = false;
    /**
     * Volatile so a flag set from another thread is seen by the next evaluation.
     */
    public static volatile boolean joinDelaysPending = false;

    private static String currentTickGamemode = null;
    private static String currentTickDifficulty = null;

    /**
     * Structure query cache: last queried position, the result, and the game tick of the query.
     */
    private static net.minecraft.core.BlockPos lastStructureQueryPos = null;
    private static String cachedStructureId = null;
    private static boolean cachedStrictStructure = false;
    private static long lastStructureQueryTick = -10L;
}
