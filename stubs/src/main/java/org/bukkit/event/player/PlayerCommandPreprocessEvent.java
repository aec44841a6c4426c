// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * The message is fixed here, unlike Paper, where listeners can rewrite the command with
 * setMessage.
 */
public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String message;
    private boolean cancelled;

    public PlayerCommandPreprocessEvent(Player who, String message) {
        super(who);
        this.message = message;
    }

    public String getMessage() { return message; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
