/*
 * Relays each player command to command spies. The handler reads the player and command text on
 * the main thread, then runs an async task that fires a cancellable AsyncOlaCommandSpyEvent and
 * stops if that event is cancelled. When Redis is enabled, the task publishes server, player and
 * command as JSON on olachat:cmdspy and returns. Only when Redis is off does it format the line
 * and send it to spies on this server. The two delivery paths exclude each other, so with Redis
 * on, this server's own spies are reached through the Redis side.
 */
package com.talbevan.olachat.paper.listener;

import com.google.gson.JsonObject;
import com.talbevan.olachat.paper.OlaPaperPlugin;
import com.talbevan.olachat.paper.api.events.AsyncOlaCommandSpyEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandSpyListener implements Listener {
    private final OlaPaperPlugin plugin;

    public CommandSpyListener(OlaPaperPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * ignoreCancelled means a command another listener has already cancelled is never reported to
     * spies.
     */
    @EventHandler(ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Player and text are captured before scheduling, so the async task works from these
        // values rather than from the event object.
        String command = event.getMessage();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The event is fired from the async task, so its listeners run off the main thread.
            AsyncOlaCommandSpyEvent spyEvent = new AsyncOlaCommandSpyEvent(player, plugin.getServerName(), command);
            Bukkit.getPluginManager().callEvent(spyEvent);
            if (spyEvent.isCancelled()) return;

            if (plugin.isRedisEnabled()) {
                // RedisManager shows it to the command spies of every server.
                JsonObject json = new JsonObject();
                json.addProperty("server", plugin.getServerName());
                json.addProperty("player", player.getName());
                json.addProperty("command", command);
                plugin.getRedisManager().publishRaw("olachat:cmdspy", json.toString());
                return;
            }
            // Same line as RedisManager's olachat:cmdspy branch.
            String format = plugin.getConfig().getString("formats.command-spy",
                    "<dark_gray>[<gold>CmdSpy</gold>]</dark_gray> <gray>[<server>]</gray> <aqua><player></aqua>: <white><command>")
                    .replace("<server>", plugin.getServerName()).replace("<player>", player.getName());
            // Server and player names are spliced in as plain text before parsing. The command
            // goes in as an unparsed placeholder, so tags a player types in a command show
            // literally instead of styling the line.
            Component component = MiniMessage.miniMessage().deserialize(format, Placeholder.unparsed("command", command));
            for (Player spy : Bukkit.getOnlinePlayers()) {
                // A spy needs both the permission and the stored spying toggle. Losing the
                // permission mutes a spy without clearing the toggle.
                if (spy.hasPermission("olachat.commandspy") && plugin.getDataManager().isCommandSpying(spy.getUniqueId())) {
                    spy.sendMessage(component);
                }
            }
        });
    }
}
