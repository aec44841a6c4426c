/*
 * Flips a player's mention-sound preference when they run the command. It reads the current flag
 * from the data manager's in-memory cache, writes the negation back through toggleSounds, and
 * tells the player the new state in green or red MiniMessage text; senders that are not players
 * get no reply.
 */
package com.talbevan.olachat.paper.commands;

import com.talbevan.olachat.paper.OlaPaperPlugin;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class ToggleMentionCommand implements CommandExecutor {
    private final OlaPaperPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public ToggleMentionCommand(OlaPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        if (sender instanceof Player player) {
            // hasSoundsEnabled reads only the cache and returns true for a player with no loaded
            // entry, so the first use by such a player turns sounds off.
            boolean current = plugin.getDataManager().hasSoundsEnabled(player.getUniqueId());
            boolean newState = !current;
            plugin.getDataManager().toggleSounds(player.getUniqueId(), newState);

            if (newState) {
                player.sendMessage(miniMessage.deserialize("<green>Mention sounds enabled.</green>"));
            } else {
                player.sendMessage(miniMessage.deserialize("<red>Mention sounds disabled.</red>"));
            }
            return true;
        }

        // Returning true for every sender stops Bukkit from printing the command's usage text.
        return true; // Silent for console
    }
}
