// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
    void disablePlugin(Plugin plugin);
}
