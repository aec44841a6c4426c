/*
 * Wraps one chat log entry so listeners can inspect it and veto it by cancelling; the entry
 * reference itself cannot be swapped.
 */
package com.talbevan.olachat.paper.api.events;

import com.talbevan.olachat.paper.api.history.ChatLog;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired asynchronously before OlaChat records a chat log entry.
 */
public class AsyncOlaChatLogEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * Final with no setter, so listeners always get the same ChatLog instance the event was built
     * with.
     */
    private final ChatLog logEntry;
    private boolean cancelled;

    public AsyncOlaChatLogEvent(ChatLog logEntry) {
        super(true);
        this.logEntry = logEntry;
    }

    public ChatLog getLogEntry() { return logEntry; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
