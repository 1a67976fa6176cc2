// Stand-in for the host (Minecraft): a mob with a target.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public LivingEntity target;
    public boolean aggressive;

    public Mob(EntityType<?> type, Level level) {
        super(type, level);
    }

    public LivingEntity getTarget() { return target; }
    public boolean isAggressive() { return aggressive; }
}
