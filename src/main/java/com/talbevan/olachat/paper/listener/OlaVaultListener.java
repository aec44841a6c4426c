package com.talbevan.olachat.paper.listener;

import com.talbevan.olachat.paper.OlaPaperPlugin;
import com.talbevan.olavault.api.events.PlayerMetaUpdateEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

// Refreshes the cached prefix, suffix and group when OlaVault reports a change.
public class OlaVaultListener implements Listener {
    private final OlaPaperPlugin plugin;

    public OlaVaultListener(OlaPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onMetaUpdate(PlayerMetaUpdateEvent event) {
        plugin.getChatCache().load(event.getPlayer());
    }
}
