// Stand-in for the host (Minecraft): who runs a command; its feedback goes to that player's chat.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final Player player;

    public CommandSourceStack(Player player) {
        this.player = player;
    }

    /**
     * broadcastToOps is ignored here; the real stack also informs operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        player.displayClientMessage(message.get(), false);
    }

    public void sendFailure(Component message) {
        player.displayClientMessage(message, false);
    }
}
