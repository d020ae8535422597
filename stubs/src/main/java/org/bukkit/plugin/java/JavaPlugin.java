// Stand-in for Paper's API.
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public abstract class JavaPlugin {
    private Server server;

    public final void init(Server server) {
        this.server = server;
    }

    public final Server getServer() {
        return server;
    }

    /**
     * Abstract here, unlike Bukkit, which gives all three defaults.
     */
    public abstract void onEnable();

    public abstract void onDisable();

    public abstract boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
