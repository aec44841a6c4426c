// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static volatile Server server;

    public static Server getServer() { return server; }
    /**
     * Bukkit refuses to replace a server already set; this accepts any value, null included.
     */
    public static void setServer(Server s) { server = s; }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
}
