/*
 * Describes one player chat message as it passes through listeners, who may swap the format or
 * message text, edit who receives it, or cancel it. The sender is fixed, and cancellation starts
 * false, so the message goes ahead unless some listener sets it.
 */
package com.talbevan.olachat.paper.api.events;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired asynchronously when a player sends a chat message.
 */
public class AsyncOlaChatEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    
    private final Player player;
    private String format;
    private String message;
    private final Set<Player> recipients;
    private boolean cancelled = false;

    public AsyncOlaChatEvent(Player player, String format, String message, Set<Player> recipients) {
        super(true);
        this.player = player;
        this.format = format;
        this.message = message;
        // The recipients set is stored by reference, not copied, so adding or removing players
        // through getRecipients changes the caller's own set; whether it can be modified depends
        // on the set passed in.
        this.recipients = recipients;
    }

    public Player getPlayer() { return player; }
    public String getFormat() { return format; }
    public void setFormat(String format) { this.format = format; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public Set<Player> getRecipients() { return recipients; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
