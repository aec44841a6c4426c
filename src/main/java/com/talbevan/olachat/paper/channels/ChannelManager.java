/*
 * Keeps the registry of chat channels and each player's toggled channel, and renders chat lines
 * for their viewers. Registering, unregistering and toggling each fire a Bukkit event, and a
 * toggle change is applied only if no listener cancels it. Rendering merges the sender's cached
 * prefix, suffix and group, the sender and server names, the restricted-parsed message, API
 * resolvers and per-viewer tags. It then fires a format event for each viewer, sends the line and
 * may play a ping.
 */
package com.talbevan.olachat.paper.channels;

import com.talbevan.olachat.paper.OlaPaperPlugin;
import com.talbevan.olachat.paper.api.OlaChatAPI;
import com.talbevan.olachat.paper.api.events.AsyncOlaChatFormatEvent;
import com.talbevan.olachat.paper.api.events.OlaChannelRegisterEvent;
import com.talbevan.olachat.paper.api.events.OlaChannelToggleEvent;
import com.talbevan.olachat.paper.api.events.OlaChannelUnregisterEvent;
import com.talbevan.olachat.paper.api.placeholder.DynamicTagProvider;
import com.talbevan.olachat.paper.cache.ChatCache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class ChannelManager {
    private final OlaPaperPlugin plugin;
    private final Map<String, ChatChannel> channels = new ConcurrentHashMap<>();
    /**
     * Toggled channel id per player UUID. A missing entry means no toggle, and the chat listener
     * then falls back to the global channel.
     */
    private final Map<UUID, String> toggles = new ConcurrentHashMap<>();
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    // Player text may only use colours and decorations, like RedisManager's parser.
    private final MiniMessage messageParser = MiniMessage.builder()
            .tags(TagResolver.resolver(StandardTags.color(), StandardTags.decorations(), StandardTags.gradient(),
                    StandardTags.rainbow(), StandardTags.reset()))
            .build();

    public ChannelManager(OlaPaperPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds one ChatChannel for each direct key under channels. The prefix and permission default
     * to empty, the format to a prefix-player-suffix layout, and cross-server to true. Existing
     * channels are not cleared first, so a reload replaces channels with the same id and keeps the
     * others.
     */
    public void loadChannelsFromConfig() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("channels");
        if (section == null) return;
        for (String id : section.getKeys(false)) {
            registerChannel(new ChatChannel(id,
                    section.getString(id + ".prefix", ""),
                    section.getString(id + ".format", "<prefix><player><suffix><gray>:</gray> <message>"),
                    section.getString(id + ".permission", ""),
                    section.getBoolean(id + ".cross-server", true)));
        }
    }

    public void registerChannel(ChatChannel channel) {
        channels.put(channel.getId(), channel);
        Bukkit.getPluginManager().callEvent(new OlaChannelRegisterEvent(channel));
    }

    public void unregisterChannel(String id) {
        channels.remove(id);
        // Players toggled into it fall back to global.
        toggles.values().removeIf(id::equals);
        Bukkit.getPluginManager().callEvent(new OlaChannelUnregisterEvent(id));
    }

    public ChatChannel getChannel(String id) { return channels.get(id); }

    /**
     * Returns a channel whose non-empty prefix starts the message; for example, a prefix of !
     * matches !hello. A channel with an empty prefix never matches. When several prefixes match,
     * the map's iteration order decides which one is returned. Null means no prefix matched.
     */
    public ChatChannel getChannelByPrefix(String message) {
        for (ChatChannel channel : channels.values()) {
            if (!channel.getPrefix().isEmpty() && message.startsWith(channel.getPrefix())) return channel;
        }
        return null;
    }

    public String getToggledChannel(UUID uuid) { return toggles.get(uuid); }

    /**
     * For an offline UUID, allowToggle finds nobody to raise the event for and returns true, so
     * the toggle is stored directly.
     */
    public void setToggle(UUID uuid, String channelId) {
        if (allowToggle(uuid, channelId, true)) toggles.put(uuid, channelId);
    }

    public void removeToggle(UUID uuid) {
        String channelId = toggles.get(uuid);
        if (channelId != null && allowToggle(uuid, channelId, false)) toggles.remove(uuid);
    }

    // Fires the toggle event for an online player; false when a listener cancelled it.
    private boolean allowToggle(UUID uuid, String channelId, boolean joining) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getUniqueId().equals(uuid)) {
                OlaChannelToggleEvent event = new OlaChannelToggleEvent(player, channelId, joining);
                Bukkit.getPluginManager().callEvent(event);
                return !event.isCancelled();
            }
        }
        // No online player had this UUID, so no event is fired and the change goes ahead.
        return true;
    }

    // Online players here who may read the channel.
    public Set<Player> getReaders(ChatChannel channel) {
        Set<Player> readers = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // An empty permission means the channel is public and every online player reads it.
            if (channel.getPermission().isEmpty() || player.hasPermission(channel.getPermission())) readers.add(player);
        }
        return readers;
    }

    // Called by RedisManager for every olachat:channel line, from any server.
    public void renderAndSend(ChatChannel channel, String server, String senderName, String message) {
        render(channel.getFormat(), server, senderName, message, getReaders(channel));
    }

    // Renders the line for each viewer who does not ignore the sender and sends it.
    public void render(String format, String server, String senderName, String message, Collection<? extends Player> viewers) {
        // Null when the sender is not online on this server, which also skips PlaceholderAPI and
        // the format event below.
        Player sender = Bukkit.getPlayerExact(senderName);
        UUID senderUuid = Bukkit.getOfflinePlayer(senderName).getUniqueId();
        // PlaceholderAPI placeholders in the format are expanded only for a local sender, and only
        // when that plugin is loaded.
        if (sender != null && Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            format = PlaceholderAPI.setPlaceholders(sender, format);
        }
        ChatCache cache = plugin.getChatCache();
        // Resolvers shared by every viewer are built once. Prefix, suffix and group are parsed as
        // MiniMessage so their tags style the line, while player and server are inserted as
        // literal text. The message goes through the restricted parser first, so tags a player
        // types beyond colours and decorations stay as plain text.
        TagResolver base = TagResolver.builder()
                .resolver(Placeholder.parsed("prefix", cache.getPrefix(senderName)))
                .resolver(Placeholder.parsed("suffix", cache.getSuffix(senderName)))
                .resolver(Placeholder.parsed("group", cache.getGroup(senderName)))
                .resolver(Placeholder.unparsed("player", senderName))
                .resolver(Placeholder.unparsed("server", server))
                .resolver(Placeholder.component("message", messageParser.deserialize(message)))
                .resolvers(OlaChatAPI.get().getCustomResolvers())
                .build();
        String lowerMessage = message.toLowerCase();
        for (Player viewer : viewers) {
            if (plugin.getDataManager().isCachedIgnored(viewer.getUniqueId(), senderUuid)) continue;
            // Each viewer gets the shared base plus every dynamic provider's tags for that viewer,
            // so the format is deserialized once per viewer.
            TagResolver.Builder resolvers = TagResolver.builder().resolver(base);
            for (DynamicTagProvider provider : OlaChatAPI.get().getDynamicTagProviders()) {
                resolvers.resolver(provider.getResolver(senderName, viewer));
            }
            Component component = miniMessage.deserialize(format, resolvers.build());
            // The format event needs a Player, so it fires only for a local sender and remote
            // lines skip it. A cancel hides the line from this viewer only.
            if (sender != null) {
                AsyncOlaChatFormatEvent event = new AsyncOlaChatFormatEvent(sender, viewer, component);
                Bukkit.getPluginManager().callEvent(event);
                if (event.isCancelled()) continue;
                component = event.getComponent();
            }
            viewer.sendMessage(component);
            // Plays a ping when the viewer is not the sender, the viewer's name appears anywhere
            // in the text regardless of case, and the viewer has sounds on. For example, viewer
            // Steve is pinged by "hey steve".
            if (!viewer.getName().equalsIgnoreCase(senderName) && lowerMessage.contains(viewer.getName().toLowerCase())
                    && plugin.getDataManager().hasSoundsEnabled(viewer.getUniqueId())) {
                viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
            }
        }
    }
}
