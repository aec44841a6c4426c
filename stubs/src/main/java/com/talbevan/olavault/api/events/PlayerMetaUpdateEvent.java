// Stand-in for another plug-in's API (not the real one): only what OlaChat calls.
package com.talbevan.olavault.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

// Fired on the main thread when a player's prefix, suffix or group changes.
public class PlayerMetaUpdateEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;

    public PlayerMetaUpdateEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
