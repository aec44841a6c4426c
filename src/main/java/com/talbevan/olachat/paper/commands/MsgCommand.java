/*
 * Splits the private message command into a target name and the text, then hands both to the API's
 * sendPrivateMessage on an async task. When an online player matches the name exactly, that
 * player's own name spelling and UUID are used; otherwise the typed name is kept and its UUID
 * comes from getOfflinePlayer.
 */
package com.talbevan.olachat.paper.commands;

import com.talbevan.olachat.paper.OlaPaperPlugin;
import com.talbevan.olachat.paper.api.OlaChatAPI;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class MsgCommand implements CommandExecutor {
    private final OlaPaperPlugin plugin;

    public MsgCommand(OlaPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        if (!(sender instanceof Player player)) return true; // Silent for console
        if (args.length < 2) return false;
        Player online = Bukkit.getPlayerExact(args[0]);
        String name = online != null ? online.getName() : args[0];
        // Everything after the first argument is the text; for example, args [Alex, hi, there]
        // give "hi there".
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // Off the main thread: sendPrivateMessage fires async events. Delivery and feedback come
        // from RedisManager.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> OlaChatAPI.get().sendPrivateMessage(player,
                online != null ? online.getUniqueId() : Bukkit.getOfflinePlayer(name).getUniqueId(), name, message));
        return true;
    }
}
