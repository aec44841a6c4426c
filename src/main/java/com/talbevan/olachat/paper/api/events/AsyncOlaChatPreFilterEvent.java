/*
 * Carries one player's chat text through asynchronous listeners before filtering. A listener can
 * replace the text with setMessage or stop it with setCancelled, and the code that fires the event
 * sees either change only by reading the event back after the call returns. The static handler
 * list is shared by every instance, which is how Bukkit registers listeners for an event type.
 */
package com.talbevan.olachat.paper.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired asynchronously before the chat filters run. Listeners may rewrite or cancel the message.
 */
public class AsyncOlaChatPreFilterEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private String message;
    private boolean cancelled;

    public AsyncOlaChatPreFilterEvent(Player player, String message) {
        // Passing true marks the event asynchronous, so it has to be fired off the main server
        // thread.
        super(true);
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
