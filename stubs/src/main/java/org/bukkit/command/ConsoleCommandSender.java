// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import org.bukkit.craftbukkit.CraftServer;
import org.jetbrains.annotations.NotNull;

// The console has every permission; what it receives prints as "[Console] text".
public class ConsoleCommandSender implements CommandSender {
    private final CraftServer server;

    public ConsoleCommandSender(CraftServer server) { this.server = server; }

    @Override public void sendMessage(@NotNull Component message) { server.out("Console", "[Console] " + CraftServer.plain(message)); }
    @Override public @NotNull String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(@NotNull String name) { return true; }
}
