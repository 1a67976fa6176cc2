/*
 * Checks which events the context evaluator reports as valid for a given world, player, screen and
 * server state. Each test loads TOML event definitions with start, changes the fake client through
 * mc, and calls evaluate to get that pass's result. evaluate runs one client tick of
 * ContextEvaluator and copies PriorityEngine.currentlyActiveEventNames, so each assertion sees one
 * pass only. State must be changed before evaluate is called. Some triggers carry memory between
 * passes, such as mob hysteresis and remembered aggro, so the order of passes within a test
 * matters.
 */
package com.telrivio.music_events.evaluator;

import com.mojang.authlib.GameProfile;
import com.telrivio.music_events.EngineTest;
import com.telrivio.music_events.audio.AudioController;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.scores.PlayerTeam;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class EventChoiceTest extends EngineTest {

    /** One evaluation pass, as the client tick runs it; returns the events valid now. */
    private Set<String> evaluate() {
        // A single pass rebuilds the engine's active names from the current state of mc and the
        // integrated server.
        ContextEvaluator.doClientTick();
        // Copying into a new HashSet keeps the returned set apart from the engine's live
        // collection, so a later pass cannot change what an earlier assertion compared.
        return new HashSet<>(PriorityEngine.currentlyActiveEventNames);
    }

    private static ResourceLocation id(String id) {
        // parse accepts both "namespace:path" ids and the bare forms used by the config.
        return ResourceLocation.parse(id);
    }

    @Test
    void highestPriorityValidEventWins() throws Exception {
        // Three events at priorities 5, 10 and 50. The expected winner is overworld, so desert is
        // not valid in the default world. Plains must be valid or invalid, and either way 10 beats
        // 5.
        start("""
                [[events.biomes]]
                event_name = "plains"
                priority = 5
                resource_name = ["minecraft:plains"]
                [[events.dimensions]]
                event_name = "overworld"
                priority = 10
                resource_name = ["minecraft:overworld"]
                [[events.biomes]]
                event_name = "desert"
                priority = 50
                resource_name = ["minecraft:desert"]
                [[audios."tone.ogg"]]
                target_events = ["plains", "overworld", "desert"]
                """);
        // Runs twenty client ticks before checking, so the engine has passes in which to pick an
        // event and start a track.
        tick(20);
        assertEquals("overworld", PriorityEngine.currentActiveEvent.eventName);
        // The single track targets all three events, so whichever event wins plays tone.ogg.
        assertEquals("tone.ogg", AudioController.currentPlayingTrack.fileName);
    }

    @Test
    void worldTriggers() throws Exception {
        start("""
                [[events.biomes]]
                event_name = "forest_tag"
                resource_name = ["#minecraft:is_forest"]
                [[events.time]]
                event_name = "night"
                resource_name = ["night"]
                [[events.weather]]
                event_name = "thunder"
                resource_name = ["thunder"]
                [[events.gamemode]]
                event_name = "creative"
                resource_name = ["creative"]
                [[events.difficulty]]
                event_name = "hardcore"
                resource_name = ["hardcore"]
                [[events.dimensions]]
                event_name = "nether"
                resource_name = ["minecraft:the_nether"]
                """);
        // In the default world no trigger matches, not even the dimension one, so the default
        // dimension is not the nether.
        assertEquals(Set.of(), evaluate());
        // The forest trigger names the #minecraft:is_forest tag rather than a biome. A birch
        // forest must satisfy it through tag membership.
        mc.level.biomeAt = pos -> id("minecraft:birch_forest");
        // Day time 14000 falls within the span the time trigger counts as night.
        mc.level.dayTime = 14000;
        // Thundering is set together with raining, the way the game reports a storm.
        mc.level.raining = mc.level.thundering = true;
        mc.player.gameType = GameType.CREATIVE;
        mc.level.levelData.hardcore = true;
        // Five of the six events turn on. "nether" stays off because the dimension was not
        // changed.
        assertEquals(Set.of("forest_tag", "night", "thunder", "creative", "hardcore"), evaluate());
    }

    @Test
    void menuTriggers() throws Exception {
        start("""
                [[events.main_menu]]
                event_name = "menu"
                [[events.loading]]
                event_name = "loading"
                [[events.gui]]
                event_name = "inventory_screen"
                resource_name = ["InventoryScreen"]
                """);
        // The default in-world state, with no screen open, matches neither menu, loading nor gui.
        assertEquals(Set.of(), evaluate());
        // The gui trigger's resource_name equals the simple class name of the local
        // InventoryScreen below.
        mc.setScreen(new InventoryScreen());
        assertEquals(Set.of("inventory_screen"), evaluate());
        // Clearing both player and level puts the client between worlds, which the evaluator
        // reports as loading.
        mc.player = null;
        mc.level = null;
        // The test checks only that the set contains the event, because other events may also be
        // reported in this state.
        assertTrue(evaluate().contains("loading"));
        // After disconnect the client counts as on the main menu.
        mc.disconnect();
        assertTrue(evaluate().contains("menu"));
    }

    /**
     * A minimal Screen subclass whose simple name matches the gui trigger's resource_name.
     */
    static class InventoryScreen extends Screen {
        InventoryScreen() { super(Component.literal("Inventory")); }
        @Override public boolean isPauseScreen() { return false; }
    }

    @Test
    void playerTriggers() throws Exception {
        start("""
                [[events.effect]]
                event_name = "poisoned"
                resource_name = ["minecraft:poison"]
                [[events.inventory]]
                event_name = "sword_in_hand"
                resource_name = ["slot:mainhand|minecraft:diamond_sword"]
                [[events.inventory]]
                event_name = "two_to_four_apples"
                resource_name = ["count:2-4|minecraft:apple"]
                [[events.riding]]
                event_name = "on_horse"
                resource_name = ["minecraft:horse"]
                [[events.statistic]]
                event_name = "jumper"
                resource_name = ["minecraft:custom:minecraft:jump=100"]
                [[events.advancement]]
                event_name = "stone_age"
                resource_name = ["minecraft:story/mine_stone"]
                [[events.zones]]
                event_name = "spawn_zone"
                min_x = -5.0
                max_x = 5.0
                min_y = 60.0
                max_y = 70.0
                min_z = -5.0
                max_z = 5.0
                [[events.player]]
                event_name = "low_health"
                max_health = 30.0
                nbt_match = ["{Health:5.0f}"]
                """);
        // At x 20, z 20 the player is outside the zone box, which spans -5..5 on x and z.
        mc.player.setPos(20, 64, 20);
        // Before any change, none of the eight player triggers holds.
        assertEquals(Set.of(), evaluate());

        // Effects are matched by registry holder, so the holder is looked up by key rather than
        // built fresh.
        mc.player.effects.add(BuiltInRegistries.MOB_EFFECT.getHolder(ResourceKey.create(Registries.MOB_EFFECT, id("minecraft:poison"))).orElseThrow());
        // Slot 0 stands for the main hand in this test, matching "slot:mainhand".
        mc.player.getInventory().items[0] = new ItemStack(BuiltInRegistries.ITEM.get(id("minecraft:diamond_sword")), 1);
        // Three apples fall inside the inclusive range "count:2-4".
        mc.player.getInventory().items[5] = new ItemStack(BuiltInRegistries.ITEM.get(id("minecraft:apple")), 3);
        // The vehicle's entity type is what the riding trigger compares with minecraft:horse.
        mc.player.vehicle = new Entity(EntityType.byId("minecraft:horse"), mc.level);
        var stats = BuiltInRegistries.STAT_TYPE.get(id("minecraft:custom"));
        // The cast is needed because the registry returns a wildcard StatType. 100 jumps meets the
        // "=100" threshold.
        mc.player.stats.setValue(((net.minecraft.stats.StatType<ResourceLocation>) stats).get(id("minecraft:jump")), 100);
        mc.player.connection.getAdvancements().update(new AdvancementHolder(id("minecraft:story/mine_stone")), new AdvancementProgress(true));
        // (0.5, 64, 0.5) lies inside every axis of the zone: x and z in -5..5, y in 60..70.
        mc.player.setPos(0.5, 64, 0.5);
        // Health 5.0 matches the NBT pattern {Health:5.0f} and is below max_health 30.
        mc.player.health = 5.0f;
        assertEquals(Set.of("poisoned", "sword_in_hand", "two_to_four_apples", "on_horse", "jumper", "stone_age", "spawn_zone", "low_health"), evaluate());

        // Past the count range, not done, one stat short, no longer matching the player's NBT.
        mc.player.getInventory().items[6] = new ItemStack(BuiltInRegistries.ITEM.get(id("minecraft:apple")), 2);
        mc.player.connection.getAdvancements().update(new AdvancementHolder(id("minecraft:story/mine_stone")), new AdvancementProgress(false));
        // 99 falls below the "=100" threshold.
        mc.player.stats.setValue(((net.minecraft.stats.StatType<ResourceLocation>) stats).get(id("minecraft:jump")), 99);
        // At 6.0 the player is still below max_health 30, but {Health:5.0f} no longer matches, so
        // low_health drops.
        mc.player.health = 6.0f;
        // Only the four triggers left untouched stay valid.
        assertEquals(Set.of("poisoned", "sword_in_hand", "on_horse", "spawn_zone"), evaluate());
    }

    @Test
    void serverTriggersFromTheIntegratedServer() throws Exception {
        start("""
                [[events.structure]]
                event_name = "village_strict"
                resource_name = ["minecraft:village_plains"]
                strict_bounding_box = true
                [[events.raid]]
                event_name = "raid_wave_2"
                min_wave = 2
                status = "ongoing"
                """);
        // Structure and raid data are read from the integrated server's overworld, not from the
        // client level.
        ServerLevel server = mc.getSingleplayerServer().overworld();
        Structure village = server.registryAccess().registryOrThrow(Registries.STRUCTURE).get(id("minecraft:village_plains"));
        // The player stands in the village's overall box but outside its only piece.
        server.structureManager().starts.add(new StructureStart(village, new BoundingBox(-50, 0, -50, 50, 100, 50),
                List.of(new StructurePiece(new BoundingBox(10, 60, 10, 20, 70, 20)))));
        // The raid at the origin has spawned one group, below min_wave 2.
        Raid raid = new Raid(new BlockPos(0, 64, 0));
        raid.groupsSpawned = 1;
        server.raids.add(raid);
        // At the starting position the strict structure check and the wave check both fail.
        assertEquals(Set.of(), evaluate());

        // (15, 64, 15) lies inside the piece box 10..20 on x and z and 60..70 on y, so the strict
        // check passes.
        mc.player.setPos(15, 64, 15);
        // The level's game time is moved on twenty ticks together with the position and wave
        // changes, before the pass that expects both events.
        mc.level.gameTime += 20;
        raid.groupsSpawned = 2;
        // Wave 2 meets min_wave 2 inclusively.
        assertEquals(Set.of("village_strict", "raid_wave_2"), evaluate());
        // A won raid no longer has the "ongoing" status, so the raid event drops.
        raid.victory = true;
        assertFalse(evaluate().contains("raid_wave_2"));
    }

    @Test
    void pvpCountsForOneSecondAfterAHit() throws Exception {
        start("""
                [[events.pvp]]
                event_name = "duel"
                resource_name = ["player:Rival"]
                """);
        // The attacker's profile name "Rival" is what "player:Rival" matches.
        Player rival = new Player(mc.level, new GameProfile(UUID.randomUUID(), "Rival"));
        mc.player.lastHurtByMob = rival;
        // The hit was 100 - 90 = 10 ticks ago, inside the one-second window.
        mc.player.tickCount = 100;
        mc.player.lastHurtByMobTimestamp = 90;
        assertEquals(Set.of("duel"), evaluate());
        // 110 - 90 = 20 ticks, one full second, already counts as expired, so the window excludes
        // exactly 20 ticks.
        mc.player.tickCount = 110;
        assertEquals(Set.of(), evaluate());
    }

    private Monster spawn(String type, double x, double z) {
        // Mobs are placed at y 64 and added to the client world, where the mob triggers look for
        // them.
        Monster mob = new Monster(EntityType.byId(type), mc.level);
        mob.setPos(x, 64, z);
        mc.addEntity(mob);
        return mob;
    }

    @Test
    void mobTriggers() throws Exception {
        start("""
                [[events.mobs]]
                event_name = "horde"
                resource_name = ["category:monster"]
                detection_range = 16.0
                activation_mobs = 3
                deactivation_mobs = 1
                mob_blacklist = ["minecraft:creeper"]
                [[events.mobs]]
                event_name = "hunted"
                resource_name = ["minecraft:skeleton"]
                mob_targeting = true
                [[events.mobs]]
                event_name = "seen_spider"
                resource_name = ["category:arthropod"]
                require_fov = 1
                [[events.mobs]]
                event_name = "boss"
                resource_name = ["minecraft:zombie"]
                nbt_match = ['{CustomName:"Boss"}']
                """);
        // Two zombies about 4.2 blocks away count toward the horde.
        Monster a = spawn("minecraft:zombie", 3, 3), b = spawn("minecraft:zombie", -3, 3);
        // The creeper is within range but blacklisted, so it does not count.
        spawn("minecraft:creeper", 3, -3);
        // A zombie 30 blocks out is beyond detection_range 16.
        spawn("minecraft:zombie", 30, 0);
        // Two counted monsters are below activation_mobs 3.
        assertEquals(Set.of(), evaluate());
        // The third zombie in range, at 6 blocks, reaches activation_mobs 3.
        Monster c = spawn("minecraft:zombie", 0, 6);
        // The custom name gives the zombie the {CustomName:"Boss"} NBT that the boss event
        // matches.
        c.customName = Component.literal("Boss");
        assertEquals(Set.of("horde", "boss"), evaluate());
        // Hysteresis: one zombie in range keeps the horde going.
        mc.removeEntity(a);
        mc.removeEntity(b);
        // One monster left equals deactivation_mobs 1, so the horde stays on.
        assertEquals(Set.of("horde", "boss"), evaluate());
        mc.removeEntity(c);
        // With no monster in range the horde ends, and boss ends with the removal of c.
        assertEquals(Set.of(), evaluate());

        Monster skeleton = spawn("minecraft:skeleton", 10, 10);
        // A skeleton in range that targets nothing does not satisfy mob_targeting.
        assertFalse(evaluate().contains("hunted"));
        skeleton.target = mc.player;
        assertTrue(evaluate().contains("hunted"));
        // Remembered aggro keeps it counted for a few passes after the target is lost.
        skeleton.target = null;
        // This is the first pass after the target is lost, and the skeleton still counts.
        assertTrue(evaluate().contains("hunted"));
        for (int i = 0; i < 6; i++) evaluate();
        // By the eighth pass after the target is lost, the remembered aggro has run out.
        assertFalse(evaluate().contains("hunted"));

        // The player looks towards +Z: a spider behind is not seen, one ahead is, unless a wall is between.
        Monster spider = spawn("minecraft:spider", 0.5, -8);
        assertFalse(evaluate().contains("seen_spider"));
        spider.setPos(0.5, 64, 8);
        // The block at (0, 65, 4) lies halfway along the line from the player to the spider at z
        // 8.
        mc.level.solidBlocks.add(new BlockPos(0, 65, 4));
        assertFalse(evaluate().contains("seen_spider"));
        mc.level.solidBlocks.clear();
        // With the wall gone the spider is in view and in line of sight.
        assertTrue(evaluate().contains("seen_spider"));
    }

    @Test
    void prefixedNamesMatchMobs() throws Exception {
        start("""
                [[events.mobs]]
                event_name = "named"
                resource_name = ["name:boss"]
                [[events.mobs]]
                event_name = "rival_near"
                resource_name = ["player:rival"]
                [[events.mobs]]
                event_name = "red_team"
                resource_name = ["team:red"]
                """);
        // "name:boss" matches the custom name "Boss", so name matching ignores case.
        spawn("minecraft:zombie", 3, 3).customName = Component.literal("Boss");
        assertEquals(Set.of("named"), evaluate());
        Player rival = new Player(mc.level, new GameProfile(UUID.randomUUID(), "Rival"));
        rival.setPos(-3, 64, 3);
        mc.addEntity(rival);
        // "player:rival" matches the profile name "Rival" regardless of case.
        assertEquals(Set.of("named", "rival_near"), evaluate());
        rival.team = new PlayerTeam("Red");
        // "team:red" matches the team named "Red" once the rival joins it.
        assertEquals(Set.of("named", "rival_near", "red_team"), evaluate());
    }
}
