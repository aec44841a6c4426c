// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.CraftServer;
import org.jetbrains.annotations.NotNull;

// What an online player receives prints as one line: "[Bob] text", "[Bob actionbar] text", ...
public class Player extends OfflinePlayer implements CommandSender {
    private final CraftServer server;

    public Player(String name, CraftServer server) {
        super(name);
        this.server = server;
    }

    private void show(String kind, String text) {
        if (isOnline()) server.out(getName(), "[" + getName() + kind + "] " + text);
    }

    public boolean isOnline() { return server.getPlayerExact(getName()) == this; }
    /**
     * Paper grants permissions by their defaults and attachments; here a player has every
     * permission when op and none otherwise.
     */
    @Override public boolean hasPermission(@NotNull String name) { return server.isOp(getName()); }
    @Override public void sendMessage(@NotNull Component message) { show("", CraftServer.plain(message)); }
    @Override public void sendActionBar(@NotNull Component message) { show(" actionbar", CraftServer.plain(message)); }
    @Override public void showTitle(@NotNull Title title) { show(" title", CraftServer.plain(title.title()) + " | " + CraftServer.plain(title.subtitle())); }
    public void playSound(@NotNull Location location, @NotNull Sound sound, float volume, float pitch) { show(" sound", sound.name()); }
    public @NotNull Location getLocation() { return new Location(); }
}
