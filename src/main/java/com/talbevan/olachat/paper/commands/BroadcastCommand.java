/*
 * Handles the broadcast command. After a permission check it joins the arguments into one
 * MiniMessage string and, on an async task, fires a cancellable broadcast event whose listeners
 * may change the text. With Redis on, the final text is published on the broadcast channel with
 * the sender's name and UUID; otherwise it is parsed and sent to every player on this server.
 */
package com.talbevan.olachat.paper.commands;

import com.talbevan.olachat.paper.OlaPaperPlugin;
import com.talbevan.olachat.paper.api.events.AsyncOlaBroadcastEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class BroadcastCommand implements CommandExecutor {
    private final OlaPaperPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public BroadcastCommand(OlaPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        if (!sender.hasPermission("olachat.broadcast")) {
            sender.sendMessage(miniMessage.deserialize("<red>You do not have permission.</red>"));
            return true;
        }
        // With no arguments, returning false makes Bukkit show the command's usage.
        if (args.length == 0) return false;
        String message = String.join(" ", args);
        // Console and other non-player senders publish an empty UUID.
        String uuid = sender instanceof Player player ? player.getUniqueId().toString() : "";
        // Runs on an async task because the broadcast event is asynchronous and may not be fired
        // on the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            AsyncOlaBroadcastEvent event = new AsyncOlaBroadcastEvent(message, false);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) return;
            if (plugin.isRedisEnabled()) {
                // RedisManager shows it on every server.
                plugin.getRedisManager().publish("olachat:broadcast", sender.getName(), uuid, event.getMessage());
            } else {
                Component component = miniMessage.deserialize(event.getMessage());
                Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(component));
            }
        });
        return true;
    }
}
