// Stand-in for the host (NeoForge): posted on the mod bus so mods add their key mappings to the game's.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping mapping) {
        // Duplicates are skipped here; NeoForge adds the mapping without checking.
        if (!KeyMapping.ALL.contains(mapping)) KeyMapping.ALL.add(mapping);
    }
}
