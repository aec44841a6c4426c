// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    Plugin getOwner();
    boolean isCancelled();
    void cancel();
}
