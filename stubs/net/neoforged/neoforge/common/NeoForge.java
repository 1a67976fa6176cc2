// Stand-in for the host (NeoForge): the game's event bus (the real bus library); the loader makes a fresh one per start.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    /**
     * This field is not final, unlike NeoForge's.
     */
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();
}
