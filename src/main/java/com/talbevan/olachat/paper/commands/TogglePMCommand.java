/*
 * Flips whether a player accepts private messages. The current value comes from acceptsPms as a
 * future, which is already complete on a cache hit and otherwise completes after a database query.
 * The callback negates it, stores it with togglePms and tells the player the new state. onCommand
 * returns before that callback runs when the value has to be fetched.
 */
package com.talbevan.olachat.paper.commands;

import com.talbevan.olachat.paper.OlaPaperPlugin;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class TogglePMCommand implements CommandExecutor {
    private final OlaPaperPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public TogglePMCommand(OlaPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        if (sender instanceof Player player) {
            // On a cache miss this callback runs on the async pool thread that did the query, so
            // togglePms and sendMessage are then called off the main thread.
            plugin.getDataManager().acceptsPms(player.getUniqueId()).thenAccept(current -> {
                boolean newState = !current;
                plugin.getDataManager().togglePms(player.getUniqueId(), newState);

                if (newState) {
                    player.sendMessage(miniMessage.deserialize("<green>You will now receive private messages.</green>"));
                } else {
                    player.sendMessage(
                            miniMessage.deserialize("<red>You are no longer receiving private messages.</red>"));
                }
            });
            return true;
        }

        // True even for console, so no usage text is shown.
        return true; // Silent for console
    }
}
