/*
 * Toggles whether the calling player ignores another player named in the first argument. The name
 * is resolved to a UUID, the data manager is asked asynchronously whether the pair is already
 * ignored, and the entry is then removed or added and the player told which. Ignoring oneself is
 * refused with a case-insensitive name check before any lookup.
 */
package com.talbevan.olachat.paper.commands;

import com.talbevan.olachat.paper.OlaPaperPlugin;

import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class IgnoreCommand implements CommandExecutor {
    private final OlaPaperPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public IgnoreCommand(OlaPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        if (!(sender instanceof Player player)) return true; // Silent for console
        // With no name given, returning false lets Bukkit print the usage.
        if (args.length == 0) return false;
        String name = args[0];
        if (name.equalsIgnoreCase(player.getName())) {
            player.sendMessage(miniMessage.deserialize("<red>You cannot ignore yourself.</red>"));
            return true;
        }
        // The UUID comes from the name alone, so a target who is not online can still be ignored.
        UUID target = Bukkit.getOfflinePlayer(name).getUniqueId();
        // The reply is sent from the future's callback, so the player hears back only after the
        // lookup completes.
        plugin.getDataManager().isIgnored(player.getUniqueId(), target).thenAccept(ignored -> {
            if (ignored) {
                plugin.getDataManager().removeIgnore(player.getUniqueId(), target);
                player.sendMessage(miniMessage.deserialize("<green>You are no longer ignoring <name>.</green>",
                        Placeholder.unparsed("name", name)));
            } else {
                plugin.getDataManager().addIgnore(player.getUniqueId(), target);
                player.sendMessage(miniMessage.deserialize("<yellow>You are now ignoring <name>.</yellow>",
                        Placeholder.unparsed("name", name)));
            }
        });
        return true;
    }
}
