/*
 * Sends each server player a snapshot of their surroundings: the structure at their block, whether
 * they stand inside one of its pieces, and the wave and state of any raid there. Per-player state
 * lives in five UUID-keyed maps holding the last sent values and the last position, and logout
 * removes the player's entry from all five. The tick handler runs every 10 game ticks and
 * recomputes the raid each time. It rescans the structure only after movement or on a 100-tick
 * heartbeat, and sends a SyncEnvironmentPayload when anything differs from the last send or on the
 * heartbeat.
 */
package com.telrivio.music_events.neoforge.network;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "music_events", bus = EventBusSubscriber.Bus.GAME)
public class ServerEnvironmentTrackerNeo {

    private static final Map<UUID, BlockPos> lastKnownPos = new HashMap<>();
    private static final Map<UUID, String> lastStructure = new HashMap<>();
    private static final Map<UUID, Boolean> lastStrict = new HashMap<>();
    private static final Map<UUID, Integer> lastRaidWave = new HashMap<>();
    private static final Map<UUID, String> lastRaidStatus = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerLogOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        lastKnownPos.remove(id);
        lastStructure.remove(id);
        lastStrict.remove(id);
        lastRaidWave.remove(id);
        lastRaidStatus.remove(id);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity().level().isClientSide()) return;

        long gameTime = event.getEntity().level().getGameTime();
        // Limits the work to one pass every 10 ticks. At gameTime 250 this check passes, but 250
        // is not a multiple of 100, so it is not a heartbeat.
        if (gameTime % 10 != 0) return;

        if (event.getEntity() instanceof ServerPlayer player) {
            ServerLevel level = player.serverLevel();
            BlockPos pos = player.blockPosition();
            UUID id = player.getUUID();

            boolean isHeartbeat = gameTime % 100 == 0;
            // A player with no stored position counts as moved, because equals against null is
            // false, so the first pass always scans for structures.
            boolean hasMoved = !pos.equals(lastKnownPos.get(id));

            if (hasMoved) {
                lastKnownPos.put(id, pos);
            }

            // --- 1. RAID TRACKING ---
            int wave = 0;
            String raidStatus = "none";
            Raid raid = level.getRaidAt(pos);
            if (raid != null) {
                // The wave is the number of raider groups spawned so far. Victory is checked
                // before loss, and a raid that is neither counts as ongoing.
                wave = raid.getGroupsSpawned();
                if (raid.isVictory()) raidStatus = "victory";
                else if (raid.isLoss()) raidStatus = "loss";
                else raidStatus = "ongoing";
            }

            // --- 2. STRUCTURE & LOCATION TRACKING ---
            String currentStructure = lastStructure.getOrDefault(id, "");
            // Between scans the cached values are reused, so a player standing still keeps
            // reporting the last structure found.
            boolean isStrict = lastStrict.getOrDefault(id, false);

            if (hasMoved || isHeartbeat) {
                currentStructure = ""; // Default to empty
                isStrict = false;

                // The first structure with a valid start at this position and a registry key wins,
                // and the loop then breaks. Which structure comes first depends on the map's
                // iteration order.
                Map<Structure, LongSet> structureMap = level.structureManager().getAllStructuresAt(pos);
                for (Structure structure : structureMap.keySet()) {
                    StructureStart start = level.structureManager().getStructureAt(pos, structure);
                    if (start != null && start.isValid()) {
                        ResourceLocation resLoc = level.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey(structure);
                        if (resLoc != null) {
                            currentStructure = resLoc.toString();
                            // Strict means the block is also inside at least one piece's bounding
                            // box, not just inside the structure's overall box.
                            if (start.getBoundingBox().isInside(pos)) {
                                isStrict = start.getPieces().stream()
                                        .anyMatch(piece -> piece.getBoundingBox().isInside(pos));
                            }
                            break;
                        }
                    }
                }
            }

            // --- 3. BROADCAST ---
            boolean dataChanged = !currentStructure.equals(lastStructure.get(id)) ||
                    isStrict != lastStrict.getOrDefault(id, false) ||
                    wave != lastRaidWave.getOrDefault(id, 0) ||
                    !raidStatus.equals(lastRaidStatus.get(id));

            if (isHeartbeat || dataChanged) {
                // The cached values are updated only when a packet goes out, so they always match
                // what the client last received.
                lastStructure.put(id, currentStructure);
                lastStrict.put(id, isStrict);
                lastRaidWave.put(id, wave);
                lastRaidStatus.put(id, raidStatus);

                PacketDistributor.sendToPlayer(player, new SyncEnvironmentPayload(currentStructure, isStrict, wave, raidStatus));
            }
        }
    }
}
