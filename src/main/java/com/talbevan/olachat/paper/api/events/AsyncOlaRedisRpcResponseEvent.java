/*
 * Delivers a received RPC response to listeners as raw channel, id and payload strings; it is
 * read-only and cannot be cancelled.
 */
package com.talbevan.olachat.paper.api.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired asynchronously when a Redis RPC response is received.
 */
public class AsyncOlaRedisRpcResponseEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String channel;
    private final String rpcId;
    private final String payload;

    /**
     * Same shape as the request event but with its own HandlerList, so listeners registered for
     * requests never receive responses.
     */
    public AsyncOlaRedisRpcResponseEvent(String channel, String rpcId, String payload) {
        super(true);
        this.channel = channel;
        this.rpcId = rpcId;
        this.payload = payload;
    }

    public String getChannel() { return channel; }
    public String getRpcId() { return rpcId; }
    public String getPayload() { return payload; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
