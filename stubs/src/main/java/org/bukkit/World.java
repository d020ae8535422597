// Stand-in for Paper's API: a send distance of -1 means unset.
package org.bukkit;

public record World(String getName, int getViewDistance, int getSendViewDistance) {
}
