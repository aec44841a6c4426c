// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.NotNull;

public interface CommandSender extends Audience {
    @NotNull String getName();
    boolean hasPermission(@NotNull String name);
    default void sendMessage(@NotNull String message) { sendMessage(Component.text(message)); }
}
