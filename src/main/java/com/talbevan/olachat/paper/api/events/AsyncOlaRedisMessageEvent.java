/*
 * Wraps one raw Redis message together with the channel it arrived on. Both values are final and
 * the event cannot be cancelled, so listeners can watch the traffic but cannot alter or block it.
 */
package com.talbevan.olachat.paper.api.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired asynchronously for every message received on an olachat:* Redis channel.
 */
public class AsyncOlaRedisMessageEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String channel;
    private final String message;

    public AsyncOlaRedisMessageEvent(String channel, String message) {
        // Asynchronous, so it is fired outside the main thread.
        super(true);
        this.channel = channel;
        this.message = message;
    }

    public String getChannel() { return channel; }
    public String getMessage() { return message; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
