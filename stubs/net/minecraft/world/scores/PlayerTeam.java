// Stand-in for the host (Minecraft): a scoreboard team.
package net.minecraft.world.scores;

public record PlayerTeam(String name) {
    public String getName() { return name; }
}
