// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;
import org.jetbrains.annotations.NotNull;

public interface Plugin {
    @NotNull String getName();
    @NotNull Logger getLogger();
    @NotNull Server getServer();
    boolean isEnabled();
    void onEnable();
    void onDisable();
}
