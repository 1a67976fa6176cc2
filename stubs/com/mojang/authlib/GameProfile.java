// Stand-in for the host (Mojang authlib): a player's profile.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
    public String getName() { return name; }
    public UUID getId() { return id; }
}
