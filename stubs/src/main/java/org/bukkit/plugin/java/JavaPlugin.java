// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Unlike Paper, reloadConfig takes no defaults from the jar's config.yml, saveDefaultConfig does
 * nothing instead of throwing when that resource is missing, and getCommand skips the lookup under
 * the plug-in-name prefix, so it returns null when another plug-in owns the plain name.
 */
public abstract class JavaPlugin implements Plugin {
    private final String name;
    private final File dataFolder;
    private final ClassLoader loader;
    private final Logger logger;
    private volatile boolean enabled;
    private volatile FileConfiguration config;

    // The host sets CraftServer.loading before it constructs a plug-in.
    protected JavaPlugin() {
        CraftServer.Desc desc = CraftServer.loading;
        this.name = desc.name();
        this.dataFolder = desc.dataFolder();
        this.loader = desc.loader();
        this.logger = desc.logger();
    }

    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public final @NotNull String getName() { return name; }
    @Override public final @NotNull Logger getLogger() { return logger; }
    @Override public final @NotNull Server getServer() { return Bukkit.getServer(); }
    @Override public final boolean isEnabled() { return enabled; }

    // Used by the host: runs onEnable/onDisable once per change.
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        FileConfiguration c = new FileConfiguration();
        try {
            c.load(new File(dataFolder, "config.yml"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot load config.yml", e);
        }
        config = c;
    }

    // Copies config.yml from the plug-in's own jar or directory, only when absent.
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        URL url = loader instanceof URLClassLoader l ? l.findResource("config.yml") : null;
        if (file.exists() || url == null) return;
        dataFolder.mkdirs();
        try (InputStream in = url.openStream()) {
            Files.copy(in, file.toPath());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    public PluginCommand getCommand(String name) {
        PluginCommand command = getServer().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            if (p.getClass() == clazz) return clazz.cast(p);
        }
        throw new IllegalArgumentException(clazz.getName() + " is not provided by a loaded plug-in");
    }
}
