// Stand-in for the host (NeoForge/FML): which side the game runs as.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
