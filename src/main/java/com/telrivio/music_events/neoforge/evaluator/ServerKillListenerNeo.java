/*
 * Picks which server player earned a mob's death and sends only that player a kill-spark packet.
 * The death handler ignores client-side events and victims that are not a Mob, then passes the
 * victim and the damage source's entity to evaluateAndSpark. That method applies a 10000 ms
 * cooldown per entity id, kept in a shared map, and then resolves which player gets the credit.
 */
package com.telrivio.music_events.neoforge.evaluator;

import com.telrivio.music_events.neoforge.network.S2CKillSparkPayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "music_events", bus = EventBusSubscriber.Bus.GAME)
public class ServerKillListenerNeo {

    /**
     * Keyed by entity id with the time of the last spark in milliseconds; entries older than the
     * 10000 ms window are dropped on the next spark.
     */
    private static final Map<Integer, Long> sparkedEntities = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onEntityKilledServer(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) return;

        if (event.getEntity() instanceof Mob victim) {
            Entity directKiller = event.getSource().getEntity();

            // KILL COLLECTION (Spark)
            evaluateAndSpark(victim, directKiller);
        }
    }



    private static void evaluateAndSpark(Mob victim, Entity killer) {
        long now = System.currentTimeMillis();
        Long lastSpark = sparkedEntities.get(victim.getId());
        // The cooldown is per entity id. A spark at 1000 ms blocks another for the same id until
        // 11000 ms, so at 8000 ms the gap is 7000 and nothing is sent.
        if (lastSpark != null && (now - lastSpark) < 10000) return; // Anti-spam

        if (killer == null) {
            // With no entity in the damage source, the mob that last hurt the victim counts as the
            // killer. If that mob is a player, the first branch below catches it.
            killer = victim.getLastHurtByMob();
        }

        ServerPlayer victoriousPlayer = null;

        if (killer instanceof ServerPlayer sp) {
            victoriousPlayer = sp;
        }
        else if (victim.getLastHurtByMob() instanceof ServerPlayer sp) {
            // This branch runs when the source entity exists but is not a player. The player who
            // last hurt the victim still gets credit if that hit was at most 100 ticks ago; for
            // example, tickCount 500 and timestamp 420 gives a gap of 80.
            if (victim.tickCount - victim.getLastHurtByMobTimestamp() <= 100) {
                victoriousPlayer = sp;
            }
        }

        if (victoriousPlayer != null) {
            // Stale entries are pruned only here, just before a new one is recorded, so the map
            // holds only sparks from the last 10000 ms.
            sparkedEntities.values().removeIf(t -> now - t >= 10000);
            sparkedEntities.put(victim.getId(), now);

            String victimTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString();

            S2CKillSparkPayload packet = new S2CKillSparkPayload(
                    victim.getId(), victimTypeId, "minecraft:player",
                    victim.getX(), victim.getY(), victim.getZ()
            );

            // Send to specific player
            PacketDistributor.sendToPlayer(victoriousPlayer, packet);
        }
    }
}
