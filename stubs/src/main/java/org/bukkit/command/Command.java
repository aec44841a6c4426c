// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit.command;

import org.jetbrains.annotations.NotNull;

public abstract class Command {
    private final String usage;

    protected Command(String usage) {
        this.usage = usage;
    }

    public @NotNull String getUsage() { return usage; }

    public abstract boolean execute(@NotNull CommandSender sender, @NotNull String label, @NotNull String[] args);
}
