// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public BukkitTask runTaskTimerAsynchronously(Plugin p, long delay, long period) { return Bukkit.getScheduler().runTaskTimerAsynchronously(p, this, delay, period); }
}
