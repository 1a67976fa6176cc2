// Stand-in for the host (Minecraft): a status effect, registered in BuiltInRegistries.MOB_EFFECT.
package net.minecraft.world.effect;

public class MobEffect {
}
