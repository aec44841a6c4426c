// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
