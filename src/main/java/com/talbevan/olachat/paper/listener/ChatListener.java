/*
 * Takes over every player chat message at the highest priority. It cancels vanilla delivery, picks
 * a channel by message prefix or the player's toggle (falling back to global), checks the channel
 * permission, runs the filters and fires a cancellable chat event. The result is published to
 * Redis for cross-server channels when Redis is on, or rendered locally for the event's
 * recipients, then logged.
 */
package com.talbevan.olachat.paper.listener;

import com.google.gson.JsonObject;
import com.talbevan.olachat.paper.OlaPaperPlugin;
import com.talbevan.olachat.paper.api.OlaChatAPI;
import com.talbevan.olachat.paper.api.events.AsyncOlaChatEvent;
import com.talbevan.olachat.paper.api.filter.FilterResult;
import com.talbevan.olachat.paper.channels.ChannelManager;
import com.talbevan.olachat.paper.channels.ChatChannel;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatListener implements Listener {
    private final OlaPaperPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public ChatListener(OlaPaperPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Messages already cancelled by other listeners are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // OlaChat delivers the line itself, so the vanilla one is never shown.
        event.setCancelled(true);
        Player player = event.getPlayer();
        ChannelManager channels = plugin.getChannelManager();
        String message = event.getMessage();

        ChatChannel channel = channels.getChannelByPrefix(message);
        if (channel != null) {
            // The prefix is stripped; for example, with prefix ! the text !hi becomes hi.
            message = message.substring(channel.getPrefix().length());
        } else {
            String toggled = channels.getToggledChannel(player.getUniqueId());
            // A toggle naming a channel that no longer exists yields null and falls through to
            // global.
            if (toggled != null) channel = channels.getChannel(toggled);
            if (channel == null) channel = channels.getChannel("global");
            // Without a global channel the chat is dropped silently, and the vanilla line is
            // already cancelled.
            if (channel == null) return;
        }
        // Players routed by their toggle are checked too, so losing a channel's permission blocks
        // chatting in it.
        if (!channel.getPermission().isEmpty() && !player.hasPermission(channel.getPermission())) {
            player.sendMessage(miniMessage.deserialize("<red>You do not have permission to use this channel.</red>"));
            return;
        }

        FilterResult result = OlaChatAPI.get().processFilters(player, message);
        if (result.isCancelled()) {
            // A filter may cancel without a reason, and then the player gets no feedback.
            if (result.getCancelReason() != null) {
                player.sendMessage(miniMessage.deserialize("<red>" + result.getCancelReason() + "</red>"));
            }
            return;
        }

        // Listeners may change the format and recipients, but only the local render path uses
        // them; the Redis path sends only the channel id and the text.
        AsyncOlaChatEvent chatEvent = new AsyncOlaChatEvent(player, channel.getFormat(), result.getMessage(),
                channels.getReaders(channel));
        Bukkit.getPluginManager().callEvent(chatEvent);
        if (chatEvent.isCancelled()) return;
        message = chatEvent.getMessage();

        if (channel.isCrossServer() && plugin.isRedisEnabled()) {
            // Every server, this one too, renders it when the line comes back from Redis.
            JsonObject json = new JsonObject();
            json.addProperty("channelId", channel.getId());
            json.addProperty("server", plugin.getServerName());
            json.addProperty("sender", player.getName());
            json.addProperty("message", message);
            plugin.getRedisManager().publishRaw("olachat:channel", json.toString());
        } else {
            channels.render(chatEvent.getFormat(), plugin.getServerName(), player.getName(), message,
                    chatEvent.getRecipients());
        }
        // Both routes log the text as it stands after the chat event.
        plugin.getDataManager().logChat(player.getUniqueId(), player.getName(), plugin.getServerName(),
                channel.getId(), message);
    }
}
