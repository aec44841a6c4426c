/*
 * Lazily created singleton used by other plugins and by this plugin's own code as one entry point.
 * It forwards player settings, ignore lists, history, prefixes, channels and presence calls to the
 * running plugin's managers, looking the plugin up again on each call. It also keeps its own
 * registries for tag resolvers, dynamic tags, filters by priority, Redis listeners by channel and
 * pending RPC callbacks by request id. sendPrivateMessage chains asynchronous ignore, PM-toggle
 * and online checks before it fires an event and delivers the message. sendRedisRequest pairs with
 * handleRpcResponse through a random rpc_id, and callbacks left unanswered are dropped after 100
 * ticks.
 */
package com.talbevan.olachat.paper.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talbevan.olachat.paper.OlaPaperPlugin;
import com.talbevan.olachat.paper.api.events.AsyncOlaChatPreFilterEvent;
import com.talbevan.olachat.paper.api.events.AsyncOlaFilterTriggerEvent;
import com.talbevan.olachat.paper.api.events.AsyncOlaIgnoreCheckEvent;
import com.talbevan.olachat.paper.api.events.AsyncOlaPrivateMessageEvent;
import com.talbevan.olachat.paper.api.filter.ChatFilter;
import com.talbevan.olachat.paper.api.filter.FilterPriority;
import com.talbevan.olachat.paper.api.filter.FilterResult;
import com.talbevan.olachat.paper.api.history.ChatLog;
import com.talbevan.olachat.paper.api.placeholder.DynamicTagProvider;
import com.talbevan.olachat.paper.channels.ChatChannel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class OlaChatAPI {

    /**
     * Set by the first call to get() and kept for the rest of the JVM's life. It holds no plugin
     * reference, so it stays valid after the plugin reloads.
     */
    private static OlaChatAPI instance;
    private final List<TagResolver> customResolvers = new CopyOnWriteArrayList<>();
    /**
     * Every FilterPriority key is filled by the constructor, so get(priority) returns a list for
     * any non-null priority. Iterating values() gives the run order.
     */
    private final Map<FilterPriority, List<ChatFilter>> filters = new EnumMap<>(FilterPriority.class);
    private final List<DynamicTagProvider> dynamicTags = new CopyOnWriteArrayList<>();
    /**
     * Maps a Redis channel name to the callbacks that dispatchRedisMessage runs for it.
     */
    private final Map<String, List<Consumer<String>>> redisListeners = new ConcurrentHashMap<>();
    /**
     * Maps an rpc_id to the callback waiting for its response. An entry leaves through
     * handleRpcResponse or the 100-tick timeout in sendRedisRequest, whichever happens first.
     */
    private final Map<String, Consumer<JsonObject>> rpcCallbacks = new ConcurrentHashMap<>();
    // Private message text may only use colours and decorations, like RedisManager's parser.
    private final MiniMessage messageParser = MiniMessage.builder()
            .tags(TagResolver.resolver(StandardTags.color(), StandardTags.decorations(), StandardTags.gradient(),
                    StandardTags.rainbow(), StandardTags.reset()))
            .build();

    private OlaChatAPI() {
        // The copy-on-write lists let filters be registered while processFilters iterates from
        // async chat threads, because each loop runs over a snapshot.
        for (FilterPriority priority : FilterPriority.values()) {
            filters.put(priority, new CopyOnWriteArrayList<>());
        }
    }

    public static OlaChatAPI get() {
        if (instance == null) instance = new OlaChatAPI();
        return instance;
    }

    // ==========================================
    // INTERNAL HELPER TO SAFELY GET THE PLUGIN
    // ==========================================
    private OlaPaperPlugin getPlugin() {
        return JavaPlugin.getPlugin(OlaPaperPlugin.class);
    }

    // ==========================================
    // 1. CUSTOM TAGS (STATIC)
    // ==========================================
    public void registerCustomTag(TagResolver resolver) {
        customResolvers.add(resolver);
    }

    public List<TagResolver> getCustomResolvers() {
        // Returns the live list, not a copy, so callers see later registrations. Iterating it
        // works on a snapshot.
        return customResolvers;
    }

    // ==========================================
    // 1.B DYNAMIC TAGS (CONTEXT-AWARE)
    // ==========================================
    public void registerDynamicTag(DynamicTagProvider provider) {
        this.dynamicTags.add(provider);
    }

    public List<DynamicTagProvider> getDynamicTagProviders() {
        return dynamicTags;
    }

    // ==========================================
    // 2. PRIVATE MESSAGES & IGNORE LISTS
    // ==========================================
    public CompletableFuture<Boolean> isIgnored(UUID targetUuid, UUID playerUuid) {
        // The first argument is the player whose ignore list is checked and the second is the one
        // who may be ignored, the order sendPrivateMessage uses.
        return getPlugin().getDataManager().isIgnored(targetUuid, playerUuid);
    }

    public boolean isCachedIgnored(UUID targetUuid, UUID playerUuid) {
        // Synchronous variant that answers from DataManager's cache instead of returning a future.
        return getPlugin().getDataManager().isCachedIgnored(targetUuid, playerUuid);
    }

    public CompletableFuture<Boolean> acceptsPMs(UUID targetUuid) {
        return getPlugin().getDataManager().acceptsPms(targetUuid);
    }

    public void setReceivePms(UUID playerUuid, boolean state) {
        getPlugin().getDataManager().togglePms(playerUuid, state);
    }

    // ==========================================
    // 3. SOUND & MENTION TOGGLES
    // ==========================================
    public boolean hasMentionSoundsEnabled(UUID playerUuid) {
        return getPlugin().getDataManager().hasSoundsEnabled(playerUuid);
    }

    public void setMentionSoundsEnabled(UUID playerUuid, boolean state) {
        getPlugin().getDataManager().toggleSounds(playerUuid, state);
    }

    // ==========================================
    // 4. STAFF SOCIAL SPY
    // ==========================================
    public boolean isSocialSpying(UUID playerUuid) {
        return getPlugin().getDataManager().isSpying(playerUuid);
    }

    public void setSocialSpying(UUID playerUuid, boolean state) {
        getPlugin().getDataManager().toggleSpy(playerUuid, state);
    }

    // ==========================================
    // 5. CHAT HISTORY (Cached)
    // ==========================================
    public List<ChatLog> getPlayerHistory(UUID uuid) {
        // Returns DataManager's cached history and does not read the database.
        return getPlugin().getDataManager().getCachedHistory(uuid);
    }

    // ==========================================
    // 6. PERMISSIONS API
    // ==========================================
    public String getPlayerPrefix(Player player) {
        return getPlugin().getChatHook().getPrefix(player);
    }

    public String getPlayerSuffix(Player player) {
        return getPlugin().getChatHook().getSuffix(player);
    }

    // ==========================================
    // 7. NETWORK PRESENCE
    // ==========================================
    public CompletableFuture<Boolean> isPlayerOnlineAnywhere(String playerName) {
        // Both checks are needed: the flag can be true while the manager is absent. Without Redis
        // the answer covers only this server and matches the exact name.
        if (getPlugin().isRedisEnabled() && getPlugin().getRedisManager() != null) {
            return getPlugin().getRedisManager().isPlayerOnline(playerName);
        }
        return CompletableFuture.completedFuture(Bukkit.getPlayerExact(playerName) != null);
    }

    public CompletableFuture<List<String>> getOnlineNetworkPlayers() {
        if (getPlugin().isRedisEnabled() && getPlugin().getRedisManager() != null) {
            return getPlugin().getRedisManager().getOnlineNetworkPlayers();
        }
        List<String> local = new ArrayList<>();
        // Local names are lowercased before being returned.
        for (Player p : Bukkit.getOnlinePlayers()) local.add(p.getName().toLowerCase());
        return CompletableFuture.completedFuture(local);
    }

    // ==========================================
    // 8. TECHNICAL HELPERS
    // ==========================================
    public void sendPrivateMessage(Player sender, UUID targetUuid, String targetName, String message) {
        // A failure anywhere in the chain is logged instead of vanishing with its future.
        Function<Throwable, Void> logFailure = e -> {
            getPlugin().getLogger().severe("Failed to send private message: " + e.getMessage());
            return null;
        };
        // 1. Check if the RECIPIENT is ignoring the SENDER
        getPlugin().getDataManager().isIgnored(targetUuid, sender.getUniqueId()).thenAccept(dbIgnored -> {

            // The database result only seeds the event. Listeners may change it, and the event's
            // final isIgnored decides whether delivery goes on.
            AsyncOlaIgnoreCheckEvent ignoreEvent = new AsyncOlaIgnoreCheckEvent(sender.getUniqueId(), targetUuid, dbIgnored);
            Bukkit.getPluginManager().callEvent(ignoreEvent);

            if (ignoreEvent.isIgnored()) {
                return;
            }

            getPlugin().getDataManager().acceptsPms(targetUuid).thenAccept(acceptsPms -> {
                if (!acceptsPms) {
                    return;
                }

                // Uses Redis presence when Redis is on, so a target on another server counts as
                // online. Otherwise only this server's players count.
                isPlayerOnlineAnywhere(targetName).thenAccept(isOnline -> {
                    if (!isOnline) {
                        return;
                    }

                    // Listeners may cancel the event or replace the text. From here on,
                    // pmEvent.getMessage() is used rather than the original message, for delivery
                    // and for the log.
                    AsyncOlaPrivateMessageEvent pmEvent = new AsyncOlaPrivateMessageEvent(
                            sender.getUniqueId(), sender.getName(), targetUuid, targetName, message);

                    Bukkit.getPluginManager().callEvent(pmEvent);
                    if (pmEvent.isCancelled()) {
                        return;
                    }

                    // Delivery goes through Redis; with Redis off the target is on this server and
                    // gets RedisManager's olachat:pm lines here. Every earlier stop returns
                    // silently without telling the sender.
                    if (getPlugin().isRedisEnabled()) {
                        getPlugin().getRedisManager().publishPM(sender.getName(), targetName, pmEvent.getMessage());
                    } else {
                        Player target = Bukkit.getPlayerExact(targetName);
                        // The text is parsed once with the restricted parser and reused for both
                        // lines. The player names go in as unparsed placeholders, so tags inside a
                        // name print literally.
                        Component text = messageParser.deserialize(pmEvent.getMessage());
                        target.sendMessage(MiniMessage.miniMessage().deserialize("<gray>[<aqua><sender> <gray>-></gray> You</aqua>]</gray> <white><message>",
                                Placeholder.unparsed("sender", sender.getName()), Placeholder.component("message", text)));
                        target.playSound(target.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
                        sender.sendMessage(MiniMessage.miniMessage().deserialize("<gray>[<aqua>You <gray>-></gray> <target></aqua>]</gray> <white><message>",
                                Placeholder.unparsed("target", targetName), Placeholder.component("message", text)));
                    }
                    // Logged only after delivery was attempted, with a pseudo-channel built from
                    // the target UUID, for example "pm_to_" followed by the target's UUID string.
                    getPlugin().getDataManager().logChat(sender.getUniqueId(), sender.getName(), getPlugin().getServerName(), "pm_to_" + targetUuid.toString(), pmEvent.getMessage());
                }).exceptionally(logFailure);
            }).exceptionally(logFailure);
        }).exceptionally(logFailure);
    }

    // ==========================================
    // 9. CHANNEL MANAGEMENT
    // ==========================================
    public void registerChannel(ChatChannel channel) {
        getPlugin().getChannelManager().registerChannel(channel);
    }

    // Register a channel temporarily
    public void registerEphemeralChannel(ChatChannel channel) {
        // Performs exactly the same registration as registerChannel.
        getPlugin().getChannelManager().registerChannel(channel);
    }

    // Remove a previously registered channel
    public void unregisterEphemeralChannel(String channelId) {
        getPlugin().getChannelManager().unregisterChannel(channelId);
    }

    public ChatChannel getChannel(String id) {
        return getPlugin().getChannelManager().getChannel(id);
    }

    public ChatChannel getChannelByPrefix(String message) {
        return getPlugin().getChannelManager().getChannelByPrefix(message);
    }

    // --- Player Toggle API ---
    public String getPlayerToggledChannel(UUID uuid) {
        return getPlugin().getChannelManager().getToggledChannel(uuid);
    }

    public void setPlayerToggledChannel(UUID uuid, String channelId) {
        getPlugin().getChannelManager().setToggle(uuid, channelId);
    }

    public void clearPlayerToggledChannel(UUID uuid) {
        getPlugin().getChannelManager().removeToggle(uuid);
    }

    // ==========================================
    // 10. FILTER API
    // ==========================================
    public void registerFilter(ChatFilter filter, FilterPriority priority) {
        // Filters are appended, so within one priority they run in registration order. The
        // priority must not be null, since filters has no null key and add would throw.
        filters.get(priority).add(filter);
    }

    public FilterResult processFilters(Player sender, String initialMessage) {
        // Listeners may cancel the message or rewrite it before any filter sees it. A cancel here
        // returns a result with a null reason and fires no trigger event.
        AsyncOlaChatPreFilterEvent preEvent = new AsyncOlaChatPreFilterEvent(sender, initialMessage);
        Bukkit.getPluginManager().callEvent(preEvent);

        if (preEvent.isCancelled()) {
            return FilterResult.cancelled(null);
        }

        String currentMessage = preEvent.getMessage();

        for (FilterPriority priority : FilterPriority.values()) {
            for (ChatFilter filter : filters.get(priority)) {
                // Each filter receives the previous filter's output. For example, if one filter
                // turns "hi" into "Hi" and the next cancels, the trigger event still carries the
                // original "hi".
                FilterResult result = filter.process(sender, currentMessage);
                if (result.isCancelled()) {
                    Bukkit.getPluginManager().callEvent(new AsyncOlaFilterTriggerEvent(
                            sender, initialMessage, filter, result.getCancelReason()
                    ));
                    // The first cancelling filter ends the chain, so filters after it, including
                    // those of later priorities, never run.
                    return result;
                }
                currentMessage = result.getMessage();
            }
        }
        return FilterResult.allowed(currentMessage);
    }

    // ==========================================
    // 11. CROSS-SERVER MESSAGING
    // ==========================================

    public void publishRedisMessage(String channel, String payload) {
        // With Redis off this does nothing, so publishes made through the helpers below are
        // dropped on a server running local-only.
        if (getPlugin().isRedisEnabled() && getPlugin().getRedisManager() != null) {
            getPlugin().getRedisManager().publishRaw(channel, payload);
        }
    }

    public void registerRedisListener(String channel, Consumer<String> callback) {
        // computeIfAbsent creates the list atomically per channel. Registering the same callback
        // twice makes it run twice for each message.
        redisListeners.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).add(callback);
    }

    public void dispatchRedisMessage(String channel, String payload) {
        List<Consumer<String>> listeners = redisListeners.get(channel);
        if (listeners != null) {
            // Listeners run on the caller's thread in registration order. An exception from one
            // stops the rest and propagates to the caller.
            for (Consumer<String> listener : listeners) {
                listener.accept(payload);
            }
        }
    }

    public void broadcastActionBar(String miniMessageText) {
        // Published as {"text": ...} on olachat:actionbar, and only when Redis is enabled.
        JsonObject json = new JsonObject();
        json.addProperty("text", miniMessageText);
        publishRedisMessage("olachat:actionbar", json.toString());
    }

    public void broadcastTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The JSON keys are title, sub, in, stay and out, and the three timing numbers are sent as
        // they are given.
        JsonObject json = new JsonObject();
        json.addProperty("title", title);
        json.addProperty("sub", subtitle);
        json.addProperty("in", fadeIn);
        json.addProperty("stay", stay);
        json.addProperty("out", fadeOut);
        publishRedisMessage("olachat:title", json.toString());
    }

    public void sendRedisRequest(String channel, JsonObject payload, Consumer<JsonObject> callback) {
        String requestId = UUID.randomUUID().toString();
        // The callback is stored before publishing, so a reply that arrives very quickly still
        // finds it.
        rpcCallbacks.put(requestId, callback);

        JsonObject requestData = new JsonObject();
        requestData.addProperty("rpc_id", requestId);
        requestData.add("payload", payload);
        // Requests go to the channel name plus ":request", and responders reply on the same name
        // plus ":response" through sendRedisResponse.
        publishRedisMessage(channel + ":request", requestData.toString());

        // 100 ticks is about 5 seconds. After that a late reply finds no callback and is ignored.
        // With Redis off nothing is published, so the callback never runs and is removed here.
        Bukkit.getScheduler().runTaskLaterAsynchronously(getPlugin(), () -> {
            rpcCallbacks.remove(requestId);
        }, 100L);
    }

    public void sendRedisResponse(String channel, String requestId, JsonObject payload) {
        JsonObject responseData = new JsonObject();
        responseData.addProperty("rpc_id", requestId);
        // Echoing the requester's rpc_id is what lets handleRpcResponse match this reply to the
        // waiting callback.
        responseData.add("payload", payload);
        publishRedisMessage(channel + ":response", responseData.toString());
    }

    public void handleRpcResponse(String message) {
        // The message must be a JSON object that holds an rpc_id; anything else throws from the
        // parser or from the field access.
        JsonObject json = JsonParser.parseString(message).getAsJsonObject();
        String requestId = json.get("rpc_id").getAsString();
        // remove rather than get means each callback runs at most once, even if the same reply is
        // delivered twice. Unknown or expired ids are ignored.
        Consumer<JsonObject> callback = rpcCallbacks.remove(requestId);
        if (callback != null) {
            callback.accept(json.getAsJsonObject("payload"));
        }
    }
}
