// Stand-in for the host (Minecraft): an entity in a level, with plain public state.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    public UUID uuid = UUID.randomUUID();
    public int id = NEXT_ID.getAndIncrement();
    public Level level;
    public double x, y, z;
    public float yRot, xRot;
    public float bbWidth = 0.6f, bbHeight = 1.8f;
    public Component customName;
    public PlayerTeam team;
    public Entity vehicle;
    public boolean underWater;
    public int tickCount;
    /** Extra data written by saveWithoutId. */
    public CompoundTag extraNbt = new CompoundTag();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public UUID getUUID() { return uuid; }
    public int getId() { return id; }
    public Level level() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public float getBbWidth() { return bbWidth; }
    /**
     * Every entity's eye height is 0.85 of its height here, so a 1.8-tall player gets 1.53, not
     * Minecraft's 1.62.
     */
    public float getEyeHeight() { return bbHeight * 0.85f; }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }
    public boolean hasCustomName() { return customName != null; }
    public Component getCustomName() { return customName; }
    public PlayerTeam getTeam() { return team; }
    public Entity getVehicle() { return vehicle; }
    public boolean isUnderWater() { return underWater; }
    public String getScoreboardName() { return uuid.toString(); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public AABB getBoundingBox() {
        return new AABB(x - bbWidth / 2, y, z - bbWidth / 2, x + bbWidth / 2, y + bbHeight, z + bbWidth / 2);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }

    /** The look direction from the yaw and pitch in degrees (yaw 0 looks to +Z). */
    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored and the current rotation used, unlike Minecraft, which
        // interpolates from the previous tick's rotation.
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    /**
     * Writes only extraNbt and a plain-text CustomName, while Minecraft's saveWithoutId also saves
     * position, motion, rotation and UUID.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        for (String key : extraNbt.getAllKeys()) tag.put(key, extraNbt.get(key).copy());
        if (customName != null) tag.putString("CustomName", customName.getString());
        return tag;
    }
}
