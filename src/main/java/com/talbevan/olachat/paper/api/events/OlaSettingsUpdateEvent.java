/*
 * Reports a new boolean value for one of a player's settings, with SettingType naming which of the
 * three toggles changed. It is synchronous, read-only and cannot be cancelled.
 */
package com.talbevan.olachat.paper.api.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when one of a player's OlaChat settings is updated.
 */
public class OlaSettingsUpdateEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID playerUuid;
    private final SettingType settingType;
    private final boolean newValue;

    /**
     * Only boolean settings fit this event; a setting with another value type would need a
     * different field, not just a new constant here.
     */
    public enum SettingType { RECEIVE_PMS, MENTION_SOUNDS, SOCIAL_SPY }

    public OlaSettingsUpdateEvent(UUID playerUuid, SettingType settingType, boolean newValue) {
        this.playerUuid = playerUuid;
        this.settingType = settingType;
        this.newValue = newValue;
    }

    public UUID getPlayerUuid() { return playerUuid; }
    public SettingType getSettingType() { return settingType; }
    public boolean getNewValue() { return newValue; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
