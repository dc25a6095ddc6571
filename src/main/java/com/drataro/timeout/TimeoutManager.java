package com.drataro.timeout;

import com.drataro.DrataRoAC;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Kicks players who send no valid verify payload within `verify-timeout-seconds`.
 */
public final class TimeoutManager {
    private static final long TICKS_PER_SECOND = 20;

    private final DrataRoAC plugin;
    private final long timeoutSeconds;
    private final Map<UUID, BukkitTask> pendingTimeouts = new ConcurrentHashMap<>();

    public TimeoutManager(DrataRoAC plugin, long timeoutSeconds) {
        this.plugin = plugin;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Schedules the kick, replacing any timeout still pending for the same UUID.
     */
    public void startTimeout(Player player) {
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }

            plugin.getLogger().warning(player.getName() + " (" + player.getUniqueId() + ") did not verify in time");
            player.kick(Component.text("Verification timed out", NamedTextColor.RED));
        }, timeoutSeconds * TICKS_PER_SECOND);

        BukkitTask previous = pendingTimeouts.put(player.getUniqueId(), task);
        if (previous != null) {
            previous.cancel();
        }
    }

    /**
     * Cancels the pending timeout of a player, if there is one.
     */
    public void cancelTimeout(UUID playerId) {
        BukkitTask task = pendingTimeouts.remove(playerId);
        if (task != null) {
            task.cancel();
        }
    }
}
