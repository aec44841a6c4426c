/*
 * Carries the player, the unmodified message text, the filter that matched and a reason string to
 * listeners. It does not implement Cancellable and has no setters, so listeners can only observe
 * the trigger, not change or stop anything through this event.
 */
package com.talbevan.olachat.paper.api.events;

import com.talbevan.olachat.paper.api.filter.ChatFilter;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired asynchronously when a player's message triggers a chat filter.
 */
public class AsyncOlaFilterTriggerEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String originalMessage;
    private final ChatFilter triggeredFilter;
    /**
     * Passed through unchanged from the constructor with no null check, so listeners must allow
     * for a missing reason.
     */
    private final String cancelReason;

    public AsyncOlaFilterTriggerEvent(Player player, String originalMessage, ChatFilter triggeredFilter, String cancelReason) {
        super(true);
        this.player = player;
        this.originalMessage = originalMessage;
        this.triggeredFilter = triggeredFilter;
        this.cancelReason = cancelReason;
    }

    public Player getPlayer() { return player; }
    public String getOriginalMessage() { return originalMessage; }
    public ChatFilter getTriggeredFilter() { return triggeredFilter; }
    public String getCancelReason() { return cancelReason; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
