/*
 * Sends a private message to the player's reply target, which RedisManager looks up by name and
 * returns as a future. Without Redis, or when the lookup finds nobody, the player is told there is
 * nobody to reply to. Otherwise a cancellable reply event lets listeners change or stop the text
 * before it goes to sendPrivateMessage, with the target's UUID resolved from its name.
 */
package com.talbevan.olachat.paper.commands;

import com.talbevan.olachat.paper.OlaPaperPlugin;
import com.talbevan.olachat.paper.api.OlaChatAPI;
import com.talbevan.olachat.paper.api.events.AsyncOlaReplyEvent;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class ReplyCommand implements CommandExecutor {
    /**
     * Shared message for both cases where there is no target.
     */
    private static final String NOBODY = "<red>You have nobody to reply to.</red>";
    private final OlaPaperPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public ReplyCommand(OlaPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        if (!(sender instanceof Player player)) return true; // Silent for console
        if (args.length == 0) return false;
        // The reply target is looked up only through RedisManager, so without Redis there is
        // nothing to reply to.
        if (!plugin.isRedisEnabled()) {
            player.sendMessage(miniMessage.deserialize(NOBODY));
            return true;
        }
        String message = String.join(" ", args);
        // Async callback: the reply event must be fired off the main thread.
        plugin.getRedisManager().getReplyTarget(player.getName()).thenAcceptAsync(target -> {
            if (target == null) {
                player.sendMessage(miniMessage.deserialize(NOBODY));
                return;
            }
            AsyncOlaReplyEvent event = new AsyncOlaReplyEvent(player, target, message);
            Bukkit.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                OlaChatAPI.get().sendPrivateMessage(player, Bukkit.getOfflinePlayer(target).getUniqueId(), target,
                        event.getMessage());
            }
        });
        return true;
    }
}
