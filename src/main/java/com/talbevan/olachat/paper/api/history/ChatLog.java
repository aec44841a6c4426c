/*
 * Immutable record of one logged chat line: the sender's UUID and name, the server and channel,
 * the text and a timestamp, all set at construction.
 */
package com.talbevan.olachat.paper.api.history;

import java.util.UUID;

public class ChatLog {
    private final UUID uuid;
    private final String name;
    private final String server;
    private final String channel;
    private final String message;
    /**
     * The unit of the timestamp is chosen by whoever builds the record; nothing here converts it.
     */
    private final long timestamp;

    public ChatLog(UUID uuid, String name, String server, String channel, String message, long timestamp) {
        this.uuid = uuid;
        this.name = name;
        this.server = server;
        this.channel = channel;
        this.message = message;
        this.timestamp = timestamp;
    }

    public UUID getUuid() { return uuid; }
    public String getName() { return name; }
    public String getServer() { return server; }
    public String getChannel() { return channel; }
    public String getMessage() { return message; }
    public long getTimestamp() { return timestamp; }
}
