/*
 * Lowers players' chunk send distance while the server runs slow and restores it as the server
 * recovers. Each tick end feeds a 100-tick window whose mean drives the shared Policy penalty. A
 * once-per-second task then moves each tracked player's distance one chunk toward the policy
 * target. Track entries remember the distance seen when tracking began and the last value set
 * here, so values changed elsewhere are left alone and only values set here are undone.
 */
package glide;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class ChunkGlide extends JavaPlugin implements Listener {
    /**
     * Entries are created lazily by track and dropped on quit, world change or restoreAll.
     */
    private final Map<UUID, Track> players = new LinkedHashMap<>();
    private Policy policy = new Policy();
    private boolean paused;
    private int ticks, slow, lastSlow;
    private double sum, mean, peak, lastPeak;

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        // Runs adjust every 20 ticks, starting 20 ticks after enable.
        getServer().getScheduler().runTaskTimer(this, this::adjust, 20, 20);
    }

    @Override
    public void onDisable() {
        restoreAll();
    }

    @EventHandler
    public void tick(ServerTickEndEvent event) {
        var duration = event.getTickDuration();
        sum += duration;
        peak = Math.max(peak, duration);
        // 50 ms is the whole tick budget at 20 ticks per second, so this counts overrunning ticks.
        if (duration > 50) slow++;
        if (++ticks == 100) {
            mean = sum / 100;
            lastPeak = peak;
            lastSlow = slow;
            peak = sum = 0;
            slow = ticks = 0;
            // Window stats keep updating while paused for the status message, but the policy only
            // sees unpaused windows.
            if (!paused) policy.sample(mean);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void join(PlayerJoinEvent event) {
        if (paused) return;
        var player = event.getPlayer();
        var track = track(player);
        // Players above 6 start at 6 with delay 2, so adjust skips two passes before raising them.
        if (track.base > 6) {
            player.setSendViewDistance(6);
            track.current = 6;
            track.delay = 2;
        }
    }

    private int distance(Player player) {
        var distance = player.getSendViewDistance();
        // Negative means no per-player setting, so fall back to the world's send distance, then
        // its view distance.
        if (distance < 0) {
            distance = player.getWorld().getSendViewDistance();
        }
        return distance < 0 ? player.getWorld().getViewDistance() : distance;
    }

    private Track track(Player player) {
        return players.computeIfAbsent(player.getUniqueId(), id -> new Track(distance(player), player.getSendViewDistance()));
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        players.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void change(PlayerChangedWorldEvent event) {
        var player = event.getPlayer();
        var track = players.remove(player.getUniqueId());
        // Only undo a value set here that nobody changed since; dropping the track lets adjust
        // re-track with the new world's distance.
        if (track != null && track.current != track.base && player.getSendViewDistance() == track.current) {
            player.setSendViewDistance(track.own);
        }
    }

    private void adjust() {
        if (paused) return;
        var raised = 0;
        for (var player : getServer().getOnlinePlayers()) {
            var track = track(player);
            if (track.base <= 6 || track.base > 32 || distance(player) != track.current) continue;
            var target = policy.target(track.base);
            // Lowering is immediate. A raise needs delay used up and fewer than two raises this
            // pass. Because && short-circuits, delay and raised only change on raise attempts.
            // With delay 1, the first pass sees 1 > 0 and skips, leaving 0. The next pass goes
            // ahead.
            if (target == track.current || target > track.current && (track.delay-- > 0 || raised++ >= 2)) {
                continue;
            }
            var value = Policy.step(track.current, target);
            // Reaching base hands back the player's own setting, -1 for the default, rather than
            // fixing the number.
            player.setSendViewDistance(value == track.base ? track.own : value);
            track.current = value;
            track.delay = 1;
        }
    }

    private void restoreAll() {
        for (var player : getServer().getOnlinePlayers()) {
            var track = players.get(player.getUniqueId());
            if (track != null && track.current != track.base && player.getSendViewDistance() == track.current) {
                player.setSendViewDistance(track.own);
            }
        }
        players.clear();
        policy = new Policy();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label,
            String[] args) {
        if (args.length > 1) return false;
        var action = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "status" -> {
            } case "pause" -> {
                paused = true;
                restoreAll();
            } case "resume" -> paused = false;
            default -> {
                return false;
            }
        }
        sender.sendMessage(String.format(Locale.ROOT,
                "ChunkGlide %s | Last 100 ticks: %.1f ms avg, %.1f ms peak, %d over 50 ms | Pressure reduction: up to %d chunks | Limited players: %d",
                paused ? "paused" : "active", mean, lastPeak, lastSlow, policy.penalty,
                players.values().stream().filter(track -> track.current != track.base).count()));
        return true;
    }

    private static final class Track {
        final int base, own;
        /**
         * current is the last distance set here; delay counts adjust passes still to skip before a
         * raise.
         */
        int current, delay;

        Track(int base, int own) {
            current = base;
            this.base = base;
            this.own = own;
        }
    }
}
