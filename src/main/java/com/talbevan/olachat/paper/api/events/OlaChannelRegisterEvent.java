/*
 * Announces a newly registered ChatChannel object to listeners; it is read-only and cannot be
 * cancelled.
 */
package com.talbevan.olachat.paper.api.events;

import com.talbevan.olachat.paper.channels.ChatChannel;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired synchronously when a chat channel is registered.
 */
public class OlaChannelRegisterEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ChatChannel channel;

    /**
     * Without super(true) the event is synchronous, so Bukkit expects it to be fired on the
     * primary server thread.
     */
    public OlaChannelRegisterEvent(ChatChannel channel) {
        this.channel = channel;
    }

    public ChatChannel getChannel() { return channel; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
