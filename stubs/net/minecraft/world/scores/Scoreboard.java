// Stand-in for the host (Minecraft): a level's scoreboard with its teams.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Scoreboard {
    public final List<PlayerTeam> teams = new ArrayList<>();

    public Collection<PlayerTeam> getPlayerTeams() { return teams; }
}
