// Stand-in for the Bukkit API: runs tasks as the server ticks, and async ones on other threads.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private volatile long tick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1, 0);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    // A period below 1 runs the task once.
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, tick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        async.execute(task);
    }

    // One server tick: runs the tasks that are due, on the calling (main) thread.
    public void tick() {
        tick++;
        for (BukkitTask t : tasks) {
            if (t.cancelled) tasks.remove(t);
            if (t.cancelled || t.due > tick) continue;
            if (t.period > 0) t.due += t.period;
            else tasks.remove(t);
            try {
                t.task.run();
            } catch (RuntimeException ex) {
                Bukkit.getServer().print("Task failed: " + ex);
            }
        }
    }

    // Lets the async tasks that are running finish.
    public void shutdown() throws InterruptedException {
        async.shutdown();
        async.awaitTermination(30, TimeUnit.SECONDS);
    }
}
