// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit.scheduler;

import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    private synchronized BukkitTask schedule(Supplier<BukkitTask> s) {
        if (task != null) throw new IllegalStateException("Already scheduled");
        return task = s.get();
    }

    public synchronized boolean isCancelled() { return task != null && task.isCancelled(); }

    public synchronized void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }

    public BukkitTask runTask(Plugin p) { return schedule(() -> Bukkit.getScheduler().runTask(p, this)); }
    public BukkitTask runTaskLater(Plugin p, long delay) { return schedule(() -> Bukkit.getScheduler().runTaskLater(p, this, delay)); }
    public BukkitTask runTaskTimer(Plugin p, long delay, long period) { return schedule(() -> Bukkit.getScheduler().runTaskTimer(p, this, delay, period)); }
    public BukkitTask runTaskAsynchronously(Plugin p) { return schedule(() -> Bukkit.getScheduler().runTaskAsynchronously(p, this)); }
    public BukkitTask runTaskLaterAsynchronously(Plugin p, long delay) { return schedule(() -> Bukkit.getScheduler().runTaskLaterAsynchronously(p, this, delay)); }
    public BukkitTask runTaskTimerAsynchronously(Plugin p, long delay, long period) { return schedule(() -> Bukkit.getScheduler().runTaskTimerAsynchronously(p, this, delay, period)); }
}
