// Stand-in for the host (Minecraft): the built-in registries, with a small set of vanilla entries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.StatType;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;

/**
 * Each registry holds only a few vanilla entries, and STAT_TYPE only custom, killed and used;
 * ENTITY_TYPE and ITEM have no default entry, so an unknown id gives null from get, where
 * Minecraft's defaulted registries give pig and air.
 */
public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>(Registries.MOB_EFFECT);
    public static final Registry<ResourceLocation> CUSTOM_STAT = new Registry<>(Registries.CUSTOM_STAT);
    public static final Registry<StatType<?>> STAT_TYPE = new Registry<>(Registries.STAT_TYPE);

    static {
        ENTITY_TYPE.register("minecraft:player", new EntityType<>(MobCategory.MISC));
        ENTITY_TYPE.register("minecraft:zombie", new EntityType<>(MobCategory.MONSTER), EntityTypeTags.UNDEAD);
        ENTITY_TYPE.register("minecraft:skeleton", new EntityType<>(MobCategory.MONSTER), EntityTypeTags.UNDEAD);
        ENTITY_TYPE.register("minecraft:wither", new EntityType<>(MobCategory.MONSTER), EntityTypeTags.UNDEAD);
        ENTITY_TYPE.register("minecraft:creeper", new EntityType<>(MobCategory.MONSTER));
        ENTITY_TYPE.register("minecraft:spider", new EntityType<>(MobCategory.MONSTER), EntityTypeTags.ARTHROPOD);
        ENTITY_TYPE.register("minecraft:pillager", new EntityType<>(MobCategory.MONSTER), EntityTypeTags.ILLAGER);
        ENTITY_TYPE.register("minecraft:ender_dragon", new EntityType<>(MobCategory.MONSTER));
        ENTITY_TYPE.register("minecraft:cow", new EntityType<>(MobCategory.CREATURE));
        ENTITY_TYPE.register("minecraft:pig", new EntityType<>(MobCategory.CREATURE));
        ENTITY_TYPE.register("minecraft:horse", new EntityType<>(MobCategory.CREATURE));
        ENTITY_TYPE.register("minecraft:villager", new EntityType<>(MobCategory.MISC));
        ENTITY_TYPE.register("minecraft:boat", new EntityType<>(MobCategory.MISC));

        for (String id : new String[]{"diamond_sword", "iron_sword", "bow", "apple", "torch", "diamond", "iron_helmet",
                "diamond_chestplate", "leather_leggings", "golden_boots", "shield", "totem_of_undying", "music_disc_cat"}) {
            ITEM.register("minecraft:" + id, new Item());
        }
        for (String id : new String[]{"speed", "slowness", "strength", "regeneration", "poison", "wither", "night_vision",
                "invisibility", "darkness", "bad_omen", "hero_of_the_village"}) {
            MOB_EFFECT.register("minecraft:" + id, new MobEffect());
        }
        for (String id : new String[]{"jump", "play_time", "deaths", "mob_kills", "player_kills", "walk_one_cm"}) {
            CUSTOM_STAT.register("minecraft:" + id, ResourceLocation.withDefaultNamespace(id));
        }
        STAT_TYPE.register("minecraft:custom", new StatType<>(CUSTOM_STAT));
        STAT_TYPE.register("minecraft:killed", new StatType<>(ENTITY_TYPE));
        STAT_TYPE.register("minecraft:used", new StatType<>(ITEM));
    }
}
