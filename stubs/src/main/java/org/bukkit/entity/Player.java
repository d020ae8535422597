// Stand-in for Paper's API: a send distance of -1 means none of its own.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.World;

public final class Player {
    private final String name;
    private World world;
    private int sendViewDistance = -1;

    public Player(String name, World world) {
        this.name = name;
        this.world = world;
    }

    /**
     * Derives the UUID from the name bytes alone, so equal names always give equal IDs, unlike
     * Paper, which returns the player's account UUID.
     */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public int getSendViewDistance() {
        return sendViewDistance;
    }

    public void setSendViewDistance(int sendViewDistance) {
        this.sendViewDistance = sendViewDistance;
    }
}
