/*
 * Holds the rendered chat component for one sender and viewer pair, so listeners can change or
 * cancel what a single viewer sees without touching other viewers. The component is the only value
 * listeners can replace.
 */
package com.talbevan.olachat.paper.api.events;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class AsyncOlaChatFormatEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player sender;
    private final Player viewer;
    private Component component;
    private boolean cancelled;

    public AsyncOlaChatFormatEvent(Player sender, Player viewer, Component component) {
        // The event is asynchronous by construction, so it must be fired off the primary server
        // thread.
        super(true);
        this.sender = sender;
        this.viewer = viewer;
        this.component = component;
    }

    public Player getSender() { return sender; }
    public Player getViewer() { return viewer; }
    public Component getComponent() { return component; }
    public void setComponent(Component component) { this.component = component; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
