/*
 * Represents one private message about to be shown to one spying player: the spy as an online
 * Player, the sender and target as plain names, and the text. Because one instance covers a single
 * spy, a listener that rewrites the text or cancels the event affects only what that spy sees.
 */
package com.talbevan.olachat.paper.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired asynchronously before a spying staff member is shown a private message.
 */
public class AsyncOlaSpyEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player spy;
    private final String sender;
    private final String target;
    private String message;
    private boolean cancelled;

    public AsyncOlaSpyEvent(Player spy, String sender, String target, String message) {
        // Asynchronous event, to be fired off the main thread.
        super(true);
        this.spy = spy;
        this.sender = sender;
        this.target = target;
        this.message = message;
    }

    public Player getSpy() { return spy; }
    public String getSender() { return sender; }
    public String getTarget() { return target; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
