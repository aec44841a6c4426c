// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit;

import java.util.Collection;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a few of the methods of Paper's Server.
 */
public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    ServicesManager getServicesManager();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(String name);
    PluginCommand getPluginCommand(String name);
    Logger getLogger();
}
