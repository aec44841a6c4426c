/*
 * Lets listeners inspect a private message before it is sent, naming the sender and target both by
 * UUID and by name. Only the text and the cancelled flag can change, so a listener can rewrite
 * what is said or stop it but cannot redirect it. The firing code sees those changes only by
 * reading getMessage and isCancelled after the call returns.
 */
package com.talbevan.olachat.paper.api.events;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired asynchronously before a private message is sent. Listeners may rewrite or cancel it.
 */
public class AsyncOlaPrivateMessageEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID senderUuid;
    private final String senderName;
    private final UUID targetUuid;
    private final String targetName;
    private String message;
    private boolean cancelled;

    public AsyncOlaPrivateMessageEvent(UUID senderUuid, String senderName, UUID targetUuid, String targetName, String message) {
        // Marked asynchronous, so it has to be fired off the main thread.
        super(true);
        this.senderUuid = senderUuid;
        this.senderName = senderName;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.message = message;
    }

    public UUID getSenderUuid() { return senderUuid; }
    public String getSenderName() { return senderName; }
    public UUID getTargetUuid() { return targetUuid; }
    public String getTargetName() { return targetName; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
