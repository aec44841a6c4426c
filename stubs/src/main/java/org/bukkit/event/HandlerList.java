// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

// The handlers of one event class, kept sorted by priority (NORMAL before HIGHEST).
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private volatile List<Handler> handlers = List.of();

    public record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {}

    public HandlerList() { ALL.add(this); }

    public List<Handler> getRegisteredListeners() { return handlers; }

    public synchronized void register(Handler handler) {
        List<Handler> list = new ArrayList<>(handlers);
        list.add(handler);
        list.sort(Comparator.comparing(Handler::priority));
        handlers = List.copyOf(list);
    }

    public synchronized void unregister(Plugin plugin) {
        handlers = handlers.stream().filter(h -> h.plugin() != plugin).toList();
    }

    public static void unregisterAll(Plugin plugin) { ALL.forEach(h -> h.unregister(plugin)); }
}
