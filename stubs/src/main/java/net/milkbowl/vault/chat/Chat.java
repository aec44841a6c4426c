// Stand-in for another plug-in's API (not the real one): only what OlaChat calls.
package net.milkbowl.vault.chat;

import org.bukkit.entity.Player;

public abstract class Chat {
    public abstract String getPlayerPrefix(Player player);
    public abstract String getPlayerSuffix(Player player);
    public abstract String getPrimaryGroup(Player player);
}
