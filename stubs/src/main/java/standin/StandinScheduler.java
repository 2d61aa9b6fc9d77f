// The stand-in's BukkitScheduler: sync tasks run in tick() on the server thread, async ones on a thread pool.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Time advances only when tick() is called, so sync and delayed tasks wait until the caller drives
 * it. Cancelling a task removes it from the shared map and flags it, and tick() checks that flag
 * before each run.
 */
public class StandinScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger(1);
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    public long getCurrentTick() { return currentTick; }

    // Runs the sync tasks due this tick in the order they were due, and hands due async tasks to the pool.
    public void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        for (Task t : tasks.values()) if (t.nextRun <= currentTick && !t.cancelled) due.add(t);
        due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.nextRun = currentTick + t.period;
            else tasks.remove(t.id);
            if (t.sync) t.run();
            else if (!t.running) pool.execute(t);
        }
    }

    // Waits up to the given time for running async tasks to finish, then stops the pool (server shutdown).
    public void shutdown(long millis) throws InterruptedException {
        pool.shutdown();
        pool.awaitTermination(millis, TimeUnit.MILLISECONDS);
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean sync) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (runnable == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task task = new Task(ids.getAndIncrement(), plugin, runnable, sync, period == 0 ? 1 : period < 0 ? -1 : period);
        task.nextRun = currentTick + Math.max(delay, 0);
        // Async tasks with no delay are handed to the pool at once here. Bukkit's scheduler
        // instead starts them at its next tick. A repeating one of these then runs again one
        // period later.
        if (!sync && delay <= 0) {
            if (task.period > 0) {
                task.nextRun = currentTick + task.period;
                tasks.put(task.id, task);
            }
            pool.execute(task);
        } else {
            if (sync && delay <= 0) task.nextRun = currentTick + 1;
            tasks.put(task.id, task);
        }
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1, true); }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1, false); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1, true); }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1, false); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period, true); }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period, false); }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) { return runTaskLater(plugin, task, delay).getTaskId(); }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) { return runTask(plugin, task).getTaskId(); }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return runTaskTimer(plugin, task, delay, period).getTaskId(); }

    public void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) task.cancelled = true;
    }

    public void cancelTasks(Plugin plugin) {
        for (Task t : new ArrayList<>(tasks.values())) if (t.owner == plugin) cancelTask(t.id);
    }

    public boolean isQueued(int taskId) {
        Task task = tasks.get(taskId);
        return task != null && !task.cancelled;
    }

    public boolean isCurrentlyRunning(int taskId) {
        Task task = tasks.get(taskId);
        return task != null && task.running;
    }

    private final class Task implements BukkitTask, Runnable {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        volatile long nextRun;
        volatile boolean cancelled;
        volatile boolean running;

        Task(int id, Plugin owner, Runnable runnable, boolean sync, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        public void run() {
            running = true;
            try {
                runnable.run();
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName() + " generated an exception", t);
            } finally {
                running = false;
            }
        }

        public int getTaskId() { return id; }

        public Plugin getOwner() { return owner; }

        public boolean isSync() { return sync; }

        public boolean isCancelled() { return cancelled; }

        public void cancel() { cancelTask(id); }
    }
}
