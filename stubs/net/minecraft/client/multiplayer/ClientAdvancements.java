// Stand-in for the host (Minecraft): the advancements the server told this client about.
package net.minecraft.client.multiplayer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

import java.util.HashMap;
import java.util.Map;

public class ClientAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    /** What the server's advancement packet does: sets an advancement's progress. */
    public void update(AdvancementHolder advancement, AdvancementProgress value) {
        progress.put(advancement, value);
    }
}
