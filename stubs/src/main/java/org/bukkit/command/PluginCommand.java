// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit.command;

import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;

    public PluginCommand(String usage, Plugin owner) {
        super(usage);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    // No executor counts as false; false sends the usage.
    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String label, @NotNull String[] args) {
        boolean ok;
        try {
            if (!owner.isEnabled()) throw new IllegalStateException("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
            // Paper checks the command's permission first and, with no executor set, calls the
            // owning plug-in's onCommand; this stub does neither.
            ok = executor != null && executor.onCommand(sender, this, label, args);
        } catch (Throwable t) {
            owner.getServer().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + owner.getName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }
}
