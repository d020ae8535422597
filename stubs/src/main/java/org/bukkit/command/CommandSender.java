// Stand-in for Paper's API.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
