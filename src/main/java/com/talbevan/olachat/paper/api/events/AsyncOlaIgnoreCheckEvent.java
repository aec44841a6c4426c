/*
 * Lets listeners override the outcome of one ignore lookup between two players identified by UUID;
 * the event starts from the answer the caller supplies, and setIgnored replaces it.
 */
package com.talbevan.olachat.paper.api.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired asynchronously when OlaChat checks whether a viewer ignores the sender.
 * Listeners can override the result.
 */
public class AsyncOlaIgnoreCheckEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID sender;
    private final UUID viewer;
    /**
     * Not Cancellable: this single mutable boolean is the listeners' only lever, and with several
     * listeners the last setIgnored call wins.
     */
    private boolean isIgnored;

    public AsyncOlaIgnoreCheckEvent(UUID sender, UUID viewer, boolean isIgnored) {
        super(true);
        this.sender = sender;
        this.viewer = viewer;
        this.isIgnored = isIgnored;
    }

    public UUID getSender() { return sender; }
    public UUID getViewer() { return viewer; }
    public boolean isIgnored() { return isIgnored; }
    public void setIgnored(boolean ignored) { this.isIgnored = ignored; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
