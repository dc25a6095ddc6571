// Stand-in of the Paper server API, only what the plugin calls.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    void cancel();
}
