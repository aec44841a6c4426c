/*
 * Describes one player joining or leaving somewhere on the network, with the player's UUID and
 * name, the server it happened on and whether it was a join or a quit. Every field is final and
 * the event cannot be cancelled, so listeners can read it but not change or stop it.
 */
package com.talbevan.olachat.paper.api.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired asynchronously when a player joins or leaves any server of the network.
 */
public class AsyncOlaNetworkPresenceEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID uuid;
    private final String name;
    private final String server;
    private final PresenceType type;

    public enum PresenceType { JOIN, QUIT }

    public AsyncOlaNetworkPresenceEvent(UUID uuid, String name, String server, PresenceType type) {
        // Asynchronous, so it must be fired from a thread other than the main one.
        super(true);
        this.uuid = uuid;
        this.name = name;
        this.server = server;
        this.type = type;
    }

    public UUID getUuid() { return uuid; }
    public String getName() { return name; }
    public String getServer() { return server; }
    public PresenceType getType() { return type; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
