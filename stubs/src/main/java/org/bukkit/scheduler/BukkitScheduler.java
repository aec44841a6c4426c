// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

// Delays and periods are in ticks (50 ms).
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
    void cancelTasks(Plugin plugin);
}
