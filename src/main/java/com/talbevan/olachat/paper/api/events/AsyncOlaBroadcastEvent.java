/*
 * Carries a broadcast message through Bukkit's listener dispatch, letting handlers rewrite the
 * text or cancel it, and records whether the automatic broadcaster produced it. The message is the
 * only mutable payload; the origin flag is fixed at construction.
 */
package com.talbevan.olachat.paper.api.events;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired asynchronously when OlaChat broadcasts a message.
 */
public class AsyncOlaBroadcastEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private String message;
    private final boolean autoBroadcaster;
    private boolean cancelled;

    public AsyncOlaBroadcastEvent(String message, boolean autoBroadcaster) {
        // Passing true marks the event asynchronous, so Bukkit refuses to fire it from the primary
        // server thread.
        super(true);
        this.message = message;
        this.autoBroadcaster = autoBroadcaster;
    }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    
    public boolean isAutoBroadcaster() { return autoBroadcaster; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
