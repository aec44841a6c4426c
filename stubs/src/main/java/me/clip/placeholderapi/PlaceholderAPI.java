// Stand-in for another plug-in's API (not the real one): only what OlaChat calls.
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    public static String setPlaceholders(Player player, String text) { return text.replace("%player_name%", player.getName()); }
}
