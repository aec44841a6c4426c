/*
 * Stores each loaded player's prefix, suffix and group in a concurrent map keyed by lower-cased
 * name. load reads all three from the plugin's current ChatHook in one pass, unload drops the
 * entry, and the getters look the values up by any name.
 */
package com.talbevan.olachat.paper.cache;

import com.talbevan.olachat.paper.OlaPaperPlugin;
import com.talbevan.olachat.paper.hook.ChatHook;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Prefix, suffix and group of each online player, keyed by lower-cased name, so rendering never
 * waits on the permissions plugin.
 */
public class ChatCache {
    private final OlaPaperPlugin plugin;
    /**
     * Array slots: 0 is the prefix, 1 the suffix and 2 the group, matching the order written in
     * load.
     */
    private final Map<String, String[]> meta = new ConcurrentHashMap<>();

    public ChatCache(OlaPaperPlugin plugin) {
        this.plugin = plugin;
    }

    public void load(Player player) {
        ChatHook hook = plugin.getChatHook();
        meta.put(player.getName().toLowerCase(), new String[] {hook.getPrefix(player), hook.getSuffix(player), hook.getGroup(player)});
    }

    public void unload(Player player) { meta.remove(player.getName().toLowerCase()); }

    private String get(String playerName, int index) {
        String[] values = meta.get(playerName.toLowerCase());
        // An unknown name yields an empty string, for example a sender from another server who was
        // never loaded here.
        return values == null ? "" : values[index];
    }

    public String getPrefix(String playerName) { return get(playerName, 0); }
    public String getSuffix(String playerName) { return get(playerName, 1); }
    public String getGroup(String playerName) { return get(playerName, 2); }
}
