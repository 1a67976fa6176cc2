// Stand-in for the host (Minecraft): the integrated server's copy of a player, which follows its client's moves.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    /** The client's player whose movement this copy receives. */
    public final Player client;

    public ServerPlayer(MinecraftServer server, ServerLevel level, Player client) {
        super(level, client.getGameProfile());
        this.server = server;
        this.client = client;
        setPos(client.getX(), client.getY(), client.getZ());
    }

    public ServerLevel serverLevel() { return (ServerLevel) level; }

    /** This player hits the target for the damage. */
    public void attack(LivingEntity target, float damage) {
        server.hurt(target, new DamageSource(this), damage);
    }
}
