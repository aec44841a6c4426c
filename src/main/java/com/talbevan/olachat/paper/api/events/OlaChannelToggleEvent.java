/*
 * Asks listeners whether a player may enter or leave a channel, identified by a string id. One
 * class covers both directions through the joining flag, and a listener can veto by cancelling.
 */
package com.talbevan.olachat.paper.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired synchronously when a player joins or leaves a chat channel.
 */
public class OlaChannelToggleEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String channelId;
    /**
     * True for a join and false for a leave; listeners must check it, since both directions share
     * this type and its HandlerList.
     */
    private final boolean joining;
    private boolean cancelled;

    public OlaChannelToggleEvent(Player player, String channelId, boolean joining) {
        this.player = player;
        this.channelId = channelId;
        this.joining = joining;
    }

    public Player getPlayer() { return player; }
    public String getChannelId() { return channelId; }
    public boolean isJoining() { return joining; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
