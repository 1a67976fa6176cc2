/*
 * Turns a kill notification, carrying the victim's entity id, victim and killer registry names and
 * the kill position, into immediate activation of every matching event whose trigger type is
 * "kill". The victim is looked up in the client's level and may be missing; field-of-view checks
 * then fall back to the reported position, and NBT-filtered events are skipped. A matched event is
 * added to PriorityEngine's shared active sets with its persistence timer reset.
 */
package com.telrivio.music_events.evaluator;

import com.telrivio.music_events.audio.MusicEvent;
import com.telrivio.music_events.config.MusicConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class KillEventListener {

    public static void processServerSpark(int victimEntityId, String victimRegistryName, String killerRegistryName, double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;

        if (player == null || player.level() == null) return;

        Entity rawVictim = player.level().getEntity(victimEntityId);
        // Null when the client does not know the id or the entity is not living.
        LivingEntity victim = rawVictim instanceof LivingEntity ? (LivingEntity) rawVictim : null;

        String vPlayerName = null; String vTeamName = null;
        if (victim != null) {
            if (victim instanceof Player p) vPlayerName = p.getGameProfile().getName();
            if (victim.getTeam() != null) vTeamName = victim.getTeam().getName();
        }

        // Distance from the local player to the reported kill position
        double distanceSqr = player.distanceToSqr(x, y, z);

        // Victim health is fixed at 0 and killer health at 100, and neither is targeting, so
        // matchers see these values rather than live ones.
        PriorityEngine.PrecomputedMob victimPrecomputed = new PriorityEngine.PrecomputedMob(victim, victimRegistryName, vPlayerName, vTeamName, distanceSqr, 0, false, false);
        PriorityEngine.PrecomputedMob killerPrecomputed = new PriorityEngine.PrecomputedMob(null, killerRegistryName, null, null, 0, 100, false, false);

        for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) {
            if (!"kill".equals(ev.triggerType)) continue;

            // The victim filter applies only when both a matcher and resources exist; otherwise
            // any victim passes.
            if (ev.resourceMatcher != null && !ev.triggerResources.isEmpty() && !ev.resourceMatcher.test(victimPrecomputed)) continue;

            if (!ev.attackerNames.isEmpty()) {
                boolean attackerMatches = false;
                // A player killer passes directly when "minecraft:player" is listed; any other
                // killer needs attackerMatcher, and without one it fails.
                if (killerRegistryName.equals("minecraft:player") && ev.attackerNames.contains("minecraft:player")) attackerMatches = true;
                else if (ev.attackerMatcher != null) attackerMatches = ev.attackerMatcher.test(killerPrecomputed);
                if (!attackerMatches) continue;
            }

            if (ev.detectionRange > 0 && distanceSqr > (ev.detectionRange * ev.detectionRange)) continue;
            if (ev.requireFov > 0) {
                boolean inFov = victim != null ? PriorityEngine.isMobInFov(player, victim) : isVecInFov(player, new Vec3(x, y + 1.0, z));
                if (!inFov) continue;
            }
            if (ev.nbtMatcher != null && (victim == null || !ev.nbtMatcher.test(victimPrecomputed))) continue;

            PriorityEngine.hysteresisActiveEvents.add(ev.eventName);
            PriorityEngine.persistenceTimers.put(ev.eventName, ev.persistence);
            PriorityEngine.currentlyActiveEventNames.add(ev.eventName);
            System.out.println("[Music Events] Server Packet Sparked: " + ev.eventName);
        }
    }

    private static boolean isVecInFov(LocalPlayer player, Vec3 pos) {
        Vec3 look = player.getViewVector(1.0F).normalize();
        Vec3 toPos = pos.subtract(player.getEyePosition()).normalize();
        double dot = look.dot(toPos);
        double fovDegrees = 90.0;
        if (Minecraft.getInstance().options != null) fovDegrees = Minecraft.getInstance().options.fov().get();
        // The cone half-angle is half of FOV plus 40 degrees: FOV 70 gives 55 degrees, so the dot
        // product must exceed about 0.57.
        double threshold = Math.cos(Math.toRadians((fovDegrees + 40.0) / 2.0));
        return dot > threshold;
    }
}
