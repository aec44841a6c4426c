// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class OfflinePlayer {
    private final String name;
    private final UUID uuid;

    // Offline-mode UUID: the same name gives the same UUID on every server.
    public OfflinePlayer(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() { return uuid; }
    public String getName() { return name; }
}
