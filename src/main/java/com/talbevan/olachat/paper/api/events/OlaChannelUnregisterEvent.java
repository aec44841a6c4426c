/*
 * Notifies listeners that a channel was removed, carrying only its id string rather than the
 * channel object; it cannot be cancelled.
 */
package com.talbevan.olachat.paper.api.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired synchronously when a registered chat channel is unregistered.
 */
public class OlaChannelUnregisterEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * Only the id is kept, so listeners that need channel details cannot get them from this event.
     */
    private final String channelId;

    public OlaChannelUnregisterEvent(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() { return channelId; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
