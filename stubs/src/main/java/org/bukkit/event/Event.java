// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit.event;

import org.jetbrains.annotations.NotNull;

public abstract class Event {
    private final boolean async;

    public Event() { this(false); }
    public Event(boolean isAsync) { this.async = isAsync; }

    public final boolean isAsynchronous() { return async; }
    public @NotNull String getEventName() { return getClass().getSimpleName(); }
    public abstract @NotNull HandlerList getHandlers();
}
