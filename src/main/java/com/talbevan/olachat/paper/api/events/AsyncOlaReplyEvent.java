/*
 * Lets listeners rewrite or cancel a reply, with the sender held as a Player but the target held
 * only by name. Only the message text and the cancelled flag can change.
 */
package com.talbevan.olachat.paper.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class AsyncOlaReplyEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player sender;
    /**
     * A name string rather than a Player, so no online Player object is needed for the target; no
     * lookup or validation happens here.
     */
    private final String targetName;
    private String message;
    private boolean cancelled;

    public AsyncOlaReplyEvent(Player sender, String targetName, String message) {
        super(true);
        this.sender = sender;
        this.targetName = targetName;
        this.message = message;
    }

    public Player getSender() { return sender; }
    public String getTargetName() { return targetName; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
