// Stand-in of the Paper server API, only what the plugin calls.
package org.bukkit.scheduler;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs tasks one at a time on one main thread, 20 ticks to a second. */
public class BukkitScheduler {
    private static final long MILLIS_PER_TICK = 50;

    private final ScheduledThreadPoolExecutor mainThread = new ScheduledThreadPoolExecutor(1);

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        Future<?> future = mainThread.schedule(task, delayTicks * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    /** Drops the delayed tasks and waits for the ones already due. */
    public void shutdown() throws InterruptedException {
        mainThread.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        mainThread.shutdown();
        mainThread.awaitTermination(10, TimeUnit.SECONDS);
    }
}
