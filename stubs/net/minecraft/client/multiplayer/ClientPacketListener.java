// Stand-in for the host (Minecraft): the client's connection to a server.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClientPacketListener {
    private final ClientAdvancements advancements = new ClientAdvancements();
    /** The dimensions the server announced, and the players in its tab list. */
    public final Set<ResourceKey<Level>> levels = new LinkedHashSet<>(List.of(Level.OVERWORLD, Level.NETHER, Level.END));
    public final List<PlayerInfo> onlinePlayers = new ArrayList<>();

    public Set<ResourceKey<Level>> levels() { return levels; }
    public List<PlayerInfo> getOnlinePlayers() { return onlinePlayers; }

    public ClientAdvancements getAdvancements() { return advancements; }
}
