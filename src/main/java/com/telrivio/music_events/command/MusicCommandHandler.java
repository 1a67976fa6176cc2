/*
 * Registers the client-side /musicevents command tree, whose subcommands reload the configuration
 * and audio engines, skip the playing track, add or remove names in PriorityEngine's
 * unlocked-event collection, and define zone bounds. Defining a zone takes three calls: pos1 and
 * pos2 each store the local player's block position in a static field, and save copies the box
 * spanned by both corners into a loaded zones event and then rewrites the whole config through
 * MusicConfigSaver. The two stored corners persist between commands until overwritten, so one pair
 * can be saved into several events in turn.
 */
package com.telrivio.music_events.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.telrivio.music_events.audio.AudioController;
import com.telrivio.music_events.audio.MusicEvent;
import com.telrivio.music_events.config.MusicConfigManager;
import com.telrivio.music_events.config.MusicConfigSaver;
import com.telrivio.music_events.evaluator.ContextEvaluator;
import com.telrivio.music_events.evaluator.PriorityEngine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class MusicCommandHandler {

    /**
     * Corners of the pending zone, shared by the pos1, pos2 and save subcommands, and null until
     * the matching subcommand has run with a player present. They are private and only assigned by
     * pos1 and pos2, so reload and save leave them as they are.
     */
    private static BlockPos pos1 = null;
    private static BlockPos pos2 = null;

    /**
     * Builds the literal tree once and registers it with the given dispatcher. Each executes
     * lambda returns 1 when it finishes, and the save branch returns 0 on each of its failure
     * paths.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> baseCommand = Commands.literal("musicevents")

                .then(Commands.literal("reload")
                        .executes(context -> {
                            // Both engines are reset before the config is re-read, and the mob
                            // cache is cleared only after the new config is in place.
                            AudioController.hardReset();
                            PriorityEngine.hardReset();
                            MusicConfigManager.reload();
                            ContextEvaluator.invalidateMobCache();
                            // Passing false keeps the feedback from being broadcast to other
                            // operators; the same holds for every reply below.
                            context.getSource().sendSuccess(() -> Component.literal("§a[Music Events] Configs & Audio Engine reloaded!"), false);
                            return 1;
                        }))

                .then(Commands.literal("skip")
                        .executes(context -> {
                            PriorityEngine.skipCurrentTrack();
                            context.getSource().sendSuccess(() -> Component.literal("§e[Music Events] Track skipped."), false);
                            return 1;
                        }))

                .then(Commands.literal("unlock")
                        .then(Commands.argument("event", StringArgumentType.string())
                                .executes(context -> {
                                    // StringArgumentType.string() accepts one unquoted word or a
                                    // quoted phrase, so names with spaces must be quoted. The name
                                    // is added exactly as typed, without checking it against
                                    // LOADED_EVENTS.
                                    String eventName = StringArgumentType.getString(context, "event");
                                    PriorityEngine.unlockedPhaseEvents.add(eventName);
                                    context.getSource().sendSuccess(() -> Component.literal("§b[Music Events] Unlocked event: " + eventName), false);
                                    return 1;
                                })))
                                
                .then(Commands.literal("relock")
                        .then(Commands.argument("event", StringArgumentType.string())
                                .executes(context -> {
                                    String eventName = StringArgumentType.getString(context, "event");
                                    // Any casing of "all" clears every unlock instead of removing
                                    // a single name. Removing a name that is not present still
                                    // reports success.
                                    if (eventName.equalsIgnoreCase("all")) {
                                        PriorityEngine.unlockedPhaseEvents.clear();
                                        context.getSource().sendSuccess(() -> Component.literal("§c[Music Events] Relocked ALL events."), false);
                                    } else {
                                        PriorityEngine.unlockedPhaseEvents.remove(eventName);
                                        context.getSource().sendSuccess(() -> Component.literal("§c[Music Events] Relocked event: " + eventName), false);
                                    }
                                    return 1;
                                })))
                                
               // The /musicevents zone command
                .then(Commands.literal("zone")
                        .then(Commands.literal("pos1")
                                .executes(context -> {
                                    // With no local player the corner stays unchanged, no message
                                    // is sent, and the command still returns 1.
                                    if (Minecraft.getInstance().player != null) {
                                        pos1 = Minecraft.getInstance().player.blockPosition();
                                        context.getSource().sendSuccess(() -> Component.literal("§a[Music Events] Zone Pos1 set to " + pos1.getX() + ", " + pos1.getY() + ", " + pos1.getZ()), false);
                                    }
                                    return 1;
                                }))
                        .then(Commands.literal("pos2")
                                .executes(context -> {
                                    // Same rule as pos1; the two corners can be set in either
                                    // order.
                                    if (Minecraft.getInstance().player != null) {
                                        pos2 = Minecraft.getInstance().player.blockPosition();
                                        context.getSource().sendSuccess(() -> Component.literal("§a[Music Events] Zone Pos2 set to " + pos2.getX() + ", " + pos2.getY() + ", " + pos2.getZ()), false);
                                    }
                                    return 1;
                                }))
                        .then(Commands.literal("save")
                                // Suggests only zone events
								.then(Commands.argument("event", StringArgumentType.string())
                                .suggests((context, builder) -> {
                                    // Suggestions are rebuilt from LOADED_EVENTS on every request,
                                    // so events loaded by a later reload appear without
                                    // registering again. They are only hints, so the executor
                                    // checks the trigger type again.
                                    List<String> zoneEvents = new ArrayList<>();
                                    for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) {
                                        if ("zones".equals(ev.triggerType)) {
                                            zoneEvents.add(ev.eventName);
                                        }
                                    }
                                    return SharedSuggestionProvider.suggest(zoneEvents, builder);
                                                        })
                                                .executes(context -> {
                                                    String eventName = StringArgumentType.getString(context, "event");
                                                    // Every failure path (a missing corner, an unknown
                                                    // name, or a non-zones event) returns 0 before any
                                                    // bound is written, so the event and the file stay
                                                    // untouched.
                                                    if (pos1 == null || pos2 == null) {
                                                        context.getSource().sendFailure(Component.literal("§c[Music Events] You must set both pos1 and pos2 first!"));
                                                        return 0;
                                                    }
                                                    // 1. Find the event in the LOADED_EVENTS Map
                                                MusicEvent ev = MusicConfigManager.LOADED_EVENTS.get(eventName);
													if (ev == null) {
                                                        context.getSource().sendFailure(Component.literal("§c[Music Events] Event '" + eventName + "' does not exist."));
                                                        return 0;
                                                    }
                                                    // Suggestions do not restrict what can be typed, so
                                                    // a name from another trigger type can arrive here
                                                    // and is rejected.
                                                    if (!"zones".equals(ev.triggerType)) {
                                                        context.getSource().sendFailure(Component.literal("§c[Music Events] Event '" + eventName + "' is not a zones event."));
                                                        return 0;
                                                    }
                                                    
													// 2. Calculate min/max bounds
                                                    ev.minX = Math.min(pos1.getX(), pos2.getX());
                                                    // Each axis is sorted so the corners can be given in
                                                    // any order: pos1 (10, 64, -5) and pos2 (3, 70, 2)
                                                    // give X 3..10, Y 64..70 and Z -5..2.
                                                    ev.maxX = Math.max(pos1.getX(), pos2.getX());
                                                    ev.minY = Math.min(pos1.getY(), pos2.getY());
                                                    ev.maxY = Math.max(pos1.getY(), pos2.getY());
                                                    ev.minZ = Math.min(pos1.getZ(), pos2.getZ());
                                                    ev.maxZ = Math.max(pos1.getZ(), pos2.getZ());
													
													// 3. Let the Saver handle writing everything to disk!
                                                    MusicConfigSaver.saveConfig();
													
													// The bounds are stored on the in-memory event
													// before saving, and the saver reads them from that
													// object.
													context.getSource().sendSuccess(() -> Component.literal("§e[Music Events] Zone limits successfully updated and saved for event: " + eventName), false);
                                                    return 1;
                                                    
                                                }))));

        dispatcher.register(baseCommand);
    }
}
