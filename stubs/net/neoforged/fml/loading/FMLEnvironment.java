// Stand-in for the host (NeoForge/FML): the side the game was started as (here always the client).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
}
