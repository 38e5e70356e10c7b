// Stand-in for the Bukkit API: a task the scheduler runs on the main thread, once or every period.
package org.bukkit.scheduler;

/**
 * There is no isCancelled here, unlike Bukkit.
 */
public class BukkitTask {
    final Runnable task;
    final long period;
    long due;
    volatile boolean cancelled;

    BukkitTask(Runnable task, long due, long period) {
        this.task = task;
        this.due = due;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
