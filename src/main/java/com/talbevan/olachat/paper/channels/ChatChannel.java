/*
 * Immutable description of one channel: its id, an optional typing prefix, a MiniMessage format,
 * the required permission (empty for none) and whether its lines go through Redis to other
 * servers.
 */
package com.talbevan.olachat.paper.channels;

public class ChatChannel {
    private final String id;
    private final String prefix;
    private final String format;
    private final String permission;
    private final boolean crossServer;

    public ChatChannel(String id, String prefix, String format, String permission, boolean crossServer) {
        this.id = id;
        this.prefix = prefix;
        this.format = format;
        this.permission = permission;
        this.crossServer = crossServer;
    }

    public String getId() { return id; }
    public String getPrefix() { return prefix; }
    public String getFormat() { return format; }
    public String getPermission() { return permission; }
    public boolean isCrossServer() { return crossServer; }
}
