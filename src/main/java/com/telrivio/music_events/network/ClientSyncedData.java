/*
 * Static volatile fields hold the latest structure, raid and player NBT state the server sent, so
 * any client thread reads the newest value without locking.
 */
package com.telrivio.music_events.network;

import net.minecraft.nbt.CompoundTag;

/**
 * Client-side holder for server-synced data.
 */
public final class ClientSyncedData {
    private ClientSyncedData() {}

    public static volatile CompoundTag playerNbt = null;
    public static volatile boolean inStructure = false;
    public static volatile String structureId = null;
    public static volatile boolean strictStructure = false;
    public static volatile boolean inRaid = false;
    public static volatile int raidWave = 0;
    public static volatile String raidStatus = "none";
}
