// Stand-in for the game server's API: a scheduled task, run until it is cancelled or done.
package org.bukkit.scheduler;

public class BukkitTask {

    private final Runnable task;
    private final long period;
    private long nextTick;
    private volatile boolean cancelled;

    BukkitTask(Runnable task, long nextTick, long period) {
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    /** Runs the task if it is due at this tick; true once it is done for good. */
    boolean tick(long currentTick) {
        if (!cancelled && nextTick <= currentTick) {
            nextTick += period;
            if (period <= 0) cancelled = true;
            try {
                task.run();
            } catch (RuntimeException e) {
                System.out.println("A task generated an exception:");
                e.printStackTrace(System.out);
            }
        }
        return cancelled;
    }
}
