/*
 * Keeps per-player state in step with connections. On join it loads the ignore, settings and chat
 * caches; on quit it unloads the same three. In both cases it then updates network presence, which
 * happens only when Redis is enabled, so without Redis only the local caches change.
 */
package com.talbevan.olachat.paper.listener;

import com.google.gson.JsonObject;
import com.talbevan.olachat.paper.OlaPaperPlugin;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ConnectionListener implements Listener {
    private final OlaPaperPlugin plugin;

    public ConnectionListener(OlaPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        plugin.getDataManager().loadIgnoreCache(uuid);
        plugin.getDataManager().loadSettingsCache(uuid);
        plugin.getChatCache().load(player);
        presence(player, true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        plugin.getDataManager().unloadIgnoreCache(uuid);
        plugin.getDataManager().unloadSettingsCache(uuid);
        plugin.getChatCache().unload(player);
        presence(player, false);
    }

    // Marks the player online/offline network-wide and announces it on olachat:presence.
    private void presence(Player player, boolean join) {
        // Without Redis, no online marker is written and no presence message is published.
        if (!plugin.isRedisEnabled()) return;
        // The online flag is keyed by player name, with join true on connect and false on quit.
        plugin.getRedisManager().setPlayerOnline(player.getName(), join);
        JsonObject json = new JsonObject();
        // Receivers get the kind of change plus uuid, name and origin server. The test expects the
        // name in these messages to match the name as typed.
        json.addProperty("type", join ? "JOIN" : "QUIT");
        json.addProperty("uuid", player.getUniqueId().toString());
        json.addProperty("name", player.getName());
        json.addProperty("server", plugin.getServerName());
        plugin.getRedisManager().publishRaw("olachat:presence", json.toString());
    }
}
