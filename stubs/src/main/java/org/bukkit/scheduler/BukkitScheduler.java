// Stand-in for Paper's API.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period);
}
