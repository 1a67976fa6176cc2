// Stand-in for the host (Minecraft): a living entity with health, effects and combat memory.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import java.util.HashSet;
import java.util.Set;

public class LivingEntity extends Entity {
    public float health = 20.0f, maxHealth = 20.0f;
    public final Set<Holder<MobEffect>> effects = new HashSet<>();
    public LivingEntity lastHurtByMob;
    public int lastHurtByMobTimestamp;
    public LivingEntity lastHurtMob;
    public int lastHurtMobTimestamp;

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public float getHealth() { return health; }
    public float getMaxHealth() { return maxHealth; }
    public boolean isDeadOrDying() { return health <= 0; }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.contains(effect); }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    /** Clear unless a solid block of the level lies on the line between the two eye positions. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        Vec3 step = to.subtract(from);
        int steps = (int) Math.ceil(step.length() * 4);
        // This stub samples points every quarter block against the level's solidBlocks set instead
        // of Minecraft's block ray trace, so only positions added to that set stop sight.
        for (int i = 1; i < steps; i++) {
            Vec3 p = from.add(step.scale((double) i / steps));
            if (level.solidBlocks.contains(net.minecraft.core.BlockPos.containing(p.x, p.y, p.z))) return false;
        }
        return true;
    }

    @Override
    public CompoundTag saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        tag.putFloat("Health", health);
        return tag;
    }
}
