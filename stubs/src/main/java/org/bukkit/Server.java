/*
 * Stand-in for Paper's server; no game runs. Loads the plug-in that plugin.yml names and drives it
 * from console lines: worlds, players, ticks of given durations and commands.
 */
package org.bukkit;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server implements PluginManager, BukkitScheduler {
    private final List<Map.Entry<Method, Listener>> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, World> worlds = new HashMap<>(Map.of("world", new World("world", 10, -1)));
    private final Map<String, Player> players = new LinkedHashMap<>();
    /** Usage of each command in plugin.yml. */
    private final Map<String, String> usages = new HashMap<>();
    private final PrintStream out;
    private final JavaPlugin plugin;
    private long tick;

    public Server(PrintStream out) throws Exception {
        this.out = out;
        var yml = new String(Server.class.getResourceAsStream("/plugin.yml").readAllBytes());
        for (var command = Pattern.compile("\n  (\\S+):\n(    .*\n)*?    usage: (.*)").matcher(yml); command.find(); ) {
            usages.put(command.group(1), command.group(3));
        }
        var main = Class.forName(yml.replaceAll("(?s).*\nmain: (\\S+).*", "$1"));
        plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(this);
        plugin.onEnable();
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public Iterable<Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (var method : listener.getClass().getMethods()) {
            // Only public methods are checked here; Bukkit also registers the listener class's own
            // non-public handlers, so this stub skips a private handler.
            if (method.isAnnotationPresent(EventHandler.class)) handlers.add(Map.entry(method, listener));
        }
    }

    private void call(Object event) {
        // Handlers run in registration order and EventPriority is ignored, unlike Bukkit, which
        // runs them by priority with MONITOR last.
        for (var handler : handlers) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getKey().invoke(handler.getValue(), event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, tick + delay, period));
    }

    /** Runs one console line. */
    public void run(String line) {
        var word = line.strip().split("\\s+");
        var name = word.length > 1 ? word[1] : "";
        var player = players.get(name);
        switch (word[0]) {
            case "world" -> worlds.put(name, new World(name, Integer.parseInt(word[2]),
                    word.length > 3 ? Integer.parseInt(word[3]) : -1));
            case "join" -> {
                players.put(name, player = new Player(name, worlds.get(word.length > 2 ? word[2] : "world")));
                call(new PlayerJoinEvent(player));
            } case "quit" -> {
                call(new PlayerQuitEvent(player));
                players.remove(name);
            } case "move" -> {
                player.setWorld(worlds.get(word[2]));
                call(new PlayerChangedWorldEvent(player));
            } case "send" -> player.setSendViewDistance(Integer.parseInt(word[2]));
            case "tick" -> {
                for (var count = Integer.parseInt(word[1]); count > 0; count--) {
                    tick++;
                    for (var task : tasks) {
                        if (tick >= task.first && (tick - task.first) % task.period == 0) task.runnable.run();
                    }
                    call(new ServerTickEndEvent(Double.parseDouble(word[2])));
                }
            } case "players" -> players.forEach((playerName, each) ->
                    out.println(playerName + " " + each.getWorld().getName() + " " + each.getSendViewDistance()));
            // Only onDisable runs here; Bukkit's disabling also cancels the plug-in's tasks and
            // unregisters its listeners, so later tick lines still reach them in this stub.
            case "stop" -> plugin.onDisable();
            default -> {
                var usage = usages.get(word[0]);
                if (usage == null) {
                    out.println("Unknown command: " + word[0]);
                } else if (!plugin.onCommand(out::println, new Command(), word[0], Arrays.copyOfRange(word, 1, word.length))) {
                    out.println(usage.replace("<command>", word[0]));
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        var server = new Server(System.out);
        var console = new Scanner(System.in);
        for (String line; console.hasNextLine() && !(line = console.nextLine()).strip().equals("stop"); ) {
            server.run(line);
        }
        server.run("stop");
    }

    private record Task(Runnable runnable, long first, long period) {
    }
}
