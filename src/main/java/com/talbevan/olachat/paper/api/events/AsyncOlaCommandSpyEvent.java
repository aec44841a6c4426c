/*
 * Gives listeners a read-only view of a command, naming the player, a server label and the command
 * text. The only thing a listener can change is the cancelled flag, which starts false.
 */
package com.talbevan.olachat.paper.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired asynchronously before OlaChat relays a player's command to command spies.
 */
public class AsyncOlaCommandSpyEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String server;
    private final String command;
    private boolean cancelled;

    public AsyncOlaCommandSpyEvent(Player player, String server, String command) {
        // With the async constructor, Bukkit rejects firing this from the primary server thread,
        // so callers must dispatch it from another thread.
        super(true);
        this.player = player;
        this.server = server;
        this.command = command;
    }

    public Player getPlayer() { return player; }
    public String getServer() { return server; }
    public String getCommand() { return command; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
