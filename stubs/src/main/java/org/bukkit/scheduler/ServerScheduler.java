// Stand-in for the game server's scheduler: counts ticks, which the server's main thread runs.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

public class ServerScheduler implements BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private final Queue<BukkitTask> added = new ConcurrentLinkedQueue<>();
    /**
     * One thread runs async tasks in turn; the server runs them side by side on a pool.
     */
    private final ExecutorService async = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Server async task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1, 0);
    }

    /** Runs after delay ticks (at least one), then every period ticks when period is above 0. */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // The server treats a period of 0 as every tick; here it runs once.
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), period);
        added.add(scheduled);
        return scheduled;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask scheduled = new BukkitTask(task, 0, 0);
        async.execute(() -> scheduled.tick(0));
        return scheduled;
    }

    /** One tick on the calling thread, the server's main thread. */
    public void tick() {
        currentTick++;
        for (BukkitTask task; (task = added.poll()) != null; ) {
            tasks.add(task);
        }
        tasks.removeIf(task -> task.tick(currentTick));
    }

    /** Waits until every asynchronous task handed in so far has run. */
    public void awaitAsync() throws Exception {
        async.submit(() -> { }).get();
    }
}
