/*
 * Flips social spy for the calling player: the current state is read from the data manager, the
 * opposite is written back through toggleSpy, and the player is told the result. Console senders
 * are ignored silently, and players without the spy permission get an error and no change.
 */
package com.talbevan.olachat.paper.commands;

import com.talbevan.olachat.paper.OlaPaperPlugin;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class SpyCommand implements CommandExecutor {
    private final OlaPaperPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public SpyCommand(OlaPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        if (!(sender instanceof Player player)) return true; // Silent for console
        if (!player.hasPermission("olachat.spy")) {
            player.sendMessage(miniMessage.deserialize("<red>You do not have permission.</red>"));
            return true;
        }
        boolean state = !plugin.getDataManager().isSpying(player.getUniqueId());
        // toggleSpy is given the new value explicitly rather than asked to flip it.
        plugin.getDataManager().toggleSpy(player.getUniqueId(), state);
        player.sendMessage(miniMessage.deserialize(state ? "<green>Social spy enabled.</green>" : "<red>Social spy disabled.</red>"));
        return true;
    }
}
