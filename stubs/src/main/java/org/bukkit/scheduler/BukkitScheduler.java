/* Stand-in for the Paper server API: runs tasks on server ticks. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static final class Task {
        final Runnable task;
        final long period;
        long next;

        Task(Runnable task, long next, long period) {
            this.task = task;
            this.next = next;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    /** Runs on the next tick. */
    public void runTask(JavaPlugin plugin, Runnable task) {
        tasks.add(new Task(task, tick + 1, 0));
    }

    /** Runs after delay ticks, then every period ticks. */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, tick + Math.max(1, delay), Math.max(1, period)));
    }

    /** One server tick: runs the tasks that are due. */
    public void tick() {
        tick++;
        for (Task t : new ArrayList<>(tasks)) {
            if (t.next > tick) continue;
            if (t.period > 0) t.next += t.period; else tasks.remove(t);
            try {
                t.task.run();
            } catch (Throwable e) {
                Bukkit.getServer().print("Task threw " + e);
            }
        }
    }
}
