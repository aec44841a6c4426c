/*
 * Tells listeners that the ignore state between a viewer and a target, both given as UUIDs, has
 * changed. It is synchronous, read-only and not cancellable.
 */
package com.talbevan.olachat.paper.api.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class OlaIgnoreUpdateEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID viewerUuid;
    private final UUID targetUuid;
    /**
     * The state after the change, true meaning ignored; no previous value is carried.
     */
    private final boolean isNowIgnored;

    public OlaIgnoreUpdateEvent(UUID viewerUuid, UUID targetUuid, boolean isNowIgnored) {
        this.viewerUuid = viewerUuid;
        this.targetUuid = targetUuid;
        this.isNowIgnored = isNowIgnored;
    }

    public UUID getViewerUuid() { return viewerUuid; }
    public UUID getTargetUuid() { return targetUuid; }
    public boolean isNowIgnored() { return isNowIgnored; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
