// Stand-in for the host (Minecraft): a level (dimension) with plain world state and its entities.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RegistryAccess registryAccess;
    public final LevelData levelData = new LevelData();
    /** The biome at a position; by default one biome everywhere. */
    public Function<BlockPos, ResourceLocation> biomeAt = pos -> ResourceLocation.withDefaultNamespace("plains");
    public long dayTime = 1000;
    public long gameTime = 0;
    public boolean raining, thundering;
    public Difficulty difficulty = Difficulty.NORMAL;
    public int skyLight = 15, blockLight = 0;
    /** Block light sources by position, and solid blocks that block sight. */
    public final Map<BlockPos, Integer> blockLights = new HashMap<>();
    public final Set<BlockPos> solidBlocks = new HashSet<>();
    public final List<Entity> entities = new ArrayList<>();
    public final Scoreboard scoreboard = new Scoreboard();

    public Level(ResourceKey<Level> dimension, boolean clientSide, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.registryAccess = registryAccess;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public LevelData getLevelData() { return levelData; }
    public long getDayTime() { return dayTime; }
    public long getGameTime() { return gameTime; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public Difficulty getDifficulty() { return difficulty; }
    public Scoreboard getScoreboard() { return scoreboard; }

    public Holder<Biome> getBiome(BlockPos pos) {
        ResourceLocation id = biomeAt.apply(pos);
        return registryAccess.registryOrThrow(Registries.BIOME).getHolder(ResourceKey.create(Registries.BIOME, id)).orElseThrow();
    }

    /** Sky light is 0 under a solid block straight above; block light is the stored value at the position. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Block light here is the larger of the level-wide blockLight and the per-position entry,
        // and sky light drops straight to 0 under any solid block above, unlike Minecraft's light
        // engine, which spreads and fades light.
        if (layer == LightLayer.BLOCK) return Math.max(blockLight, blockLights.getOrDefault(pos, 0));
        for (BlockPos solid : solidBlocks) {
            if (solid.getX() == pos.getX() && solid.getZ() == pos.getZ() && solid.getY() > pos.getY()) return 0;
        }
        return skyLight;
    }

    /** The brighter of both layers, with sky light dimmed at night. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        long t = dayTime % 24000;
        // Night here is a flat drop of 11 for day times 13000 to 22999, where Minecraft darkens
        // the sky gradually across dusk and dawn.
        int sky = getBrightness(LightLayer.SKY, pos) - (t >= 13000 && t < 23000 ? 11 : 0);
        return Math.max(Math.max(sky, 0), getBrightness(LightLayer.BLOCK, pos));
    }

    public void addFreshEntity(Entity entity) {
        entity.level = this;
        entities.add(entity);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities) {
            if (cls.isInstance(e) && e.getBoundingBox().intersects(box)) found.add(cls.cast(e));
        }
        return found;
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }
}
