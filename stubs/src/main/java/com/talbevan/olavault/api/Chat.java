// Stand-in for another plug-in's API (not the real one): only what OlaChat calls.
package com.talbevan.olavault.api;

import org.bukkit.entity.Player;

public interface Chat {
    String getPlayerPrefix(Player player);
    String getPlayerSuffix(Player player);
}
