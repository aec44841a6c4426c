// Stand-in for Paper's server (not the real one).
package org.bukkit.craftbukkit;

import com.talbevan.olavault.api.Permissions;
import com.talbevan.olavault.api.events.PlayerMetaUpdateEvent;

import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.Yaml;

// Server, plug-in manager, services manager and scheduler in one. Test API: start, console, received, log, runSync, stop.
@SuppressWarnings("unchecked")
public class CraftServer implements Server, PluginManager, ServicesManager, BukkitScheduler {
    // What a JavaPlugin under construction reads.
    public record Desc(String name, File dataFolder, ClassLoader loader, Logger logger) {}
    public static volatile Desc loading;

    private final File dir;
    private volatile Thread mainThread;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> mainThread = daemon(r, "Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(16, r -> daemon(r, "Craft Scheduler Thread"));
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> services = new ConcurrentHashMap<>();
    private final Map<BukkitTask, Plugin> tasks = new ConcurrentHashMap<>();
    private final Map<String, Player> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, String> meta = new ConcurrentHashMap<>();
    private final Map<String, List<String>> received = new HashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final Logger logger = logger("");
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);

    private CraftServer(File dir) { this.dir = dir; }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    // Loads the option stand-ins, serverDir/plugins/*.jar and the extra plug-ins (jars or class directories), then enables all.
    public static CraftServer start(File serverDir, List<String> options, File... extraPlugins) {
        CraftServer s = new CraftServer(serverDir);
        Bukkit.setServer(s);
        s.runSync(() -> {
            for (String name : List.of("Vault", "OlaVault", "PlaceholderAPI")) {
                if (options.contains("--" + name.toLowerCase())) s.standIn(name);
            }
            File folder = new File(serverDir, "plugins");
            folder.mkdirs();
            File[] jars = folder.listFiles(f -> f.getName().endsWith(".jar"));
            Arrays.sort(jars);
            // Paper orders plug-ins by their depend and softdepend entries; here jars from the
            // plugins folder load in file-name order, then the extra plug-ins in the order given.
            for (File f : jars) s.load(f);
            for (File f : extraPlugins) s.load(f);
            for (JavaPlugin p : List.copyOf(s.plugins.values())) {
                p.getLogger().info("Enabling " + p.getName());
                try {
                    p.setEnabled(true);
                } catch (Throwable t) {
                    s.logger.log(Level.SEVERE, "Error occurred while enabling " + p.getName(), t);
                    s.disablePlugin(p);
                }
            }
        });
        s.out(null, "Done! Type 'stop' to stop.");
        return s;
    }

    // Returns once the line's main-thread part has run.
    public void console(String line) {
        if (line.trim().equals("stop")) stop(); else if (!line.isBlank()) runSync(() -> handle(line));
    }

    public synchronized List<String> received(String playerName) { return List.copyOf(received.getOrDefault(playerName.toLowerCase(), List.of())); }
    public synchronized List<String> log() { return List.copyOf(logs); }

    public void runSync(Runnable r) {
        if (isPrimaryThread()) {
            r.run();
            return;
        }
        try {
            main.submit(r).get();
        } catch (Exception e) {
            if (e.getCause() instanceof Error err) throw err;
            throw e.getCause() instanceof RuntimeException re ? re : new RuntimeException(e);
        }
    }

    public void stop() {
        if (main.isShutdown()) return;
        runSync(() -> {
            List<JavaPlugin> list = new ArrayList<>(plugins.values());
            Collections.reverse(list);
            list.forEach(this::disablePlugin);
        });
        main.shutdownNow();
        async.shutdownNow();
        try {
            main.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        Bukkit.setServer(null);
    }

    public static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    // Prints one line; when who is set, also keeps it as received by who.
    public synchronized void out(String who, String line) {
        System.out.println(line);
        System.out.flush();
        if (who != null) received.computeIfAbsent(who.toLowerCase(), k -> new ArrayList<>()).add(line);
    }

    // Prints and keeps "[name] message" (WARNING/SEVERE prefixed WARN/ERROR) with any stack trace.
    private Logger logger(String name) {
        return new Logger(name, null) {
            @Override
            public void log(LogRecord r) {
                StringWriter w = new StringWriter();
                w.write((r.getLevel() == Level.SEVERE ? "ERROR " : r.getLevel() == Level.WARNING ? "WARN " : "")
                        + (name.isEmpty() ? "" : "[" + name + "] ") + new SimpleFormatter().formatMessage(r) + "\n");
                if (r.getThrown() != null) r.getThrown().printStackTrace(new PrintWriter(w));
                synchronized (CraftServer.this) {
                    logs.add(w.toString().strip());
                    out(null, w.toString().strip());
                }
            }
        };
    }

    private void load(File file) {
        try {
            Loader loader = new Loader(file.toURI().toURL());
            Map<String, Object> yml;
            try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                yml = new Yaml().load(in);
            }
            String name = (String) yml.get("name");
            loading = new Desc(name, new File(dir, "plugins/" + name), loader, logger(name));
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main"), true, loader).getDeclaredConstructor().newInstance();
            plugins.put(name, plugin);
            ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((cmd, m) -> {
                if (m == null) m = Map.of();
                // Paper keeps a clashing command reachable under a plug-in-name prefix and also
                // registers the aliases from plugin.yml; here the first plug-in to claim a name
                // keeps it and aliases are ignored.
                commands.putIfAbsent(cmd.toLowerCase(), new PluginCommand(String.valueOf(m.getOrDefault("usage", "/" + cmd)), plugin));
            });
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not load '" + file + "'", e);
        }
    }

    // A plug-in's class loader; like Paper's, it also finds the classes of the other plug-ins.
    private class Loader extends URLClassLoader {
        Loader(URL url) { super(new URL[] {url}, CraftServer.class.getClassLoader()); }

        synchronized Class<?> own(String name) throws ClassNotFoundException {
            Class<?> c = findLoadedClass(name);
            return c != null ? c : super.findClass(name);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return own(name);
            } catch (ClassNotFoundException e) {
                for (JavaPlugin p : List.copyOf(plugins.values())) {
                    if (p.getClass().getClassLoader() instanceof Loader l && l != this) {
                        try {
                            return l.own(name);
                        } catch (ClassNotFoundException ignored) {
                        }
                    }
                }
                throw e;
            }
        }
    }

    private String meta(String kind, Player p) { return meta.getOrDefault(kind + ":" + p.getName().toLowerCase(), ""); }

    // The Vault, OlaVault and PlaceholderAPI stand-ins; their services answer from the meta store.
    private void standIn(String name) {
        loading = new Desc(name, new File(dir, "plugins/" + name), null, logger(name));
        plugins.put(name, new JavaPlugin() {
            @Override
            public void onEnable() {
                if (name.equals("Vault")) register(net.milkbowl.vault.chat.Chat.class, new net.milkbowl.vault.chat.Chat() {
                    @Override public String getPlayerPrefix(Player p) { return meta("prefix", p); }
                    @Override public String getPlayerSuffix(Player p) { return meta("suffix", p); }
                    @Override public String getPrimaryGroup(Player p) { return meta("group", p); }
                }, this, ServicePriority.Normal);
                if (!name.equals("OlaVault")) return;
                register(com.talbevan.olavault.api.Chat.class, new com.talbevan.olavault.api.Chat() {
                    @Override public String getPlayerPrefix(Player p) { return meta("prefix", p); }
                    @Override public String getPlayerSuffix(Player p) { return meta("suffix", p); }
                }, this, ServicePriority.Normal);
                register(Permissions.class, p -> meta("group", p), this, ServicePriority.Normal);
            }
        });
    }

    @Override
    public void disablePlugin(Plugin p) {
        if (!p.isEnabled()) return;
        p.getLogger().info("Disabling " + p.getName());
        try {
            ((JavaPlugin) p).setEnabled(false);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + p.getName(), t);
        }
        cancelTasks(p);
        services.values().forEach(l -> l.removeIf(r -> r.getPlugin() == p));
        HandlerList.unregisterAll(p);
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }
    @Override public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Paper throws when a disabled plug-in registers listeners; this loop registers them
        // whatever the plug-in's state.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlerList(m.getParameterTypes()[0]).register(new HandlerList.Handler(plugin, listener, m, eh.priority(), eh.ignoreCancelled()));
        }
    }

    // The static getHandlerList() of the event class or its nearest superclass.
    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException ignored) {
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName());
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && isPrimaryThread()) throw new IllegalStateException(event.getEventName() + " may not be triggered asynchronously from inside server thread.");
        if (!event.isAsynchronous() && !isPrimaryThread()) throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        for (HandlerList.Handler h : event.getHandlers().getRegisteredListeners()) {
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled() || !h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // The priority argument is ignored here; Paper keeps each service's providers ordered by
        // priority.
        services.computeIfAbsent(service, k -> new CopyOnWriteArrayList<>()).add(new RegisteredServiceProvider<>(provider, plugin));
    }

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = services.getOrDefault(service, List.of());
        // Paper returns the highest-priority provider; this returns whichever was registered
        // first.
        return list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    // Sync tasks run on the main thread, async ones on a pool; 1 tick = 50 ms.
    private BukkitTask schedule(Plugin plugin, Runnable r, long delay, long period, boolean sync) {
        // Paper throws IllegalPluginAccessException here; this throws IllegalStateException, so a
        // catch for the former misses it.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        BukkitTask[] task = new BukkitTask[1];
        Runnable wrapped = () -> {
            try {
                r.run();
            } catch (Throwable e) {
                logger.log(Level.WARNING, "Plugin " + plugin.getName() + " generated an exception while executing task", e);
            }
            if (period < 0 && task[0] != null) tasks.remove(task[0]);
        };
        ScheduledExecutorService ex = sync ? main : async;
        // Paper runs tasks on 50 ms ticks, so a delay of 0 means the next tick; here delays are
        // wall-clock milliseconds and a delay of 0 queues the task at once.
        long d = Math.max(delay, 0) * 50;
        Future<?> f = period < 0 ? ex.schedule(wrapped, d, TimeUnit.MILLISECONDS) : ex.scheduleAtFixedRate(wrapped, d, Math.max(period, 1) * 50, TimeUnit.MILLISECONDS);
        task[0] = new BukkitTask() {
            @Override public void cancel() {
                f.cancel(false);
                tasks.remove(this);
            }
        };
        if (!f.isDone()) tasks.put(task[0], plugin);
        return task[0];
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return schedule(p, r, 0, -1, true); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return schedule(p, r, 0, -1, false); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return schedule(p, r, delay, -1, false); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return schedule(p, r, delay, period, false); }
    @Override public void cancelTasks(Plugin plugin) { tasks.forEach((t, p) -> { if (p == plugin) t.cancel(); }); }

    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public Logger getLogger() { return logger; }
    private boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }
    @Override public Player getPlayerExact(String name) { return online.get(name.toLowerCase()); }
    @Override public OfflinePlayer getOfflinePlayer(String name) { return online.containsKey(name.toLowerCase()) ? getPlayerExact(name) : new OfflinePlayer(name); }
    public boolean isOp(String name) { return ops.contains(name.toLowerCase()); }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            // Paper returns a live unmodifiable view of the online players; this returns a
            // snapshot taken at the call.
            return List.copyOf(online.values());
        }
    }

    private void handle(String line) {
        String[] w = line.split(" ", 3);
        int colon = line.indexOf(": ");
        Player p = w.length > 1 ? getPlayerExact(w[1]) : null;
        if (line.startsWith("/")) {
            dispatch(console, line.substring(1));
        } else if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            say(line.substring(0, colon), line.substring(colon + 2));
        } else if (w.length == 2 && w[0].equals("join")) {
            p = new Player(w[1], this);
            online.put(w[1].toLowerCase(), p);
            callEvent(new PlayerJoinEvent(p));
        } else if (w.length == 2 && w[0].equals("quit") && p != null) {
            callEvent(new PlayerQuitEvent(p));
            online.remove(w[1].toLowerCase());
        } else if (w.length == 2 && w[0].equals("op")) {
            ops.add(w[1].toLowerCase());
        } else if (w.length == 3 && w[0].matches("prefix|suffix|group")) {
            meta.put(w[0] + ":" + w[1].toLowerCase(), w[2]);
            if (p != null && getPlugin("OlaVault") != null) callEvent(new PlayerMetaUpdateEvent(p));
        } else {
            out(null, "Unknown console line");
        }
    }

    // A player's command (after PlayerCommandPreprocessEvent) or chat (AsyncPlayerChatEvent off the main thread).
    private void say(String name, String text) {
        Player p = getPlayerExact(name);
        if (p == null) {
            out(null, "Unknown console line");
        } else if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, text);
            callEvent(e);
            if (!e.isCancelled()) dispatch(p, e.getMessage().substring(1));
        } else {
            async.execute(() -> {
                AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(true, p, text, new LinkedHashSet<>(getOnlinePlayers()));
                callEvent(e);
                // Paper formats the line from the event's format and the sender's display name;
                // this always prints "<name> message" and ignores any format a listener set.
                if (!e.isCancelled()) e.getRecipients().forEach(r -> r.sendMessage(Component.text("<" + p.getName() + "> " + e.getMessage())));
            });
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) sender.sendMessage("Unknown command. Type \"/help\" for help.");
        else command.execute(sender, parts[0].toLowerCase(), Arrays.copyOfRange(parts, 1, parts.length));
    }
}
