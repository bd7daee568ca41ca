// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package com.mojang.authlib;

import java.util.UUID;

/** A player's profile: id and name. */
public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
