/*
 * Connects the plugin to Redis for cross-server chat. It publishes JSON messages on "olachat:"
 * channels and keeps one pattern subscription that routes each received message by channel to
 * local players, Bukkit events and the API. Player presence lives in "olachat:online:<name>" keys,
 * which are read on demand or through a cache refreshed on a timer. Reply partners are kept as
 * expiring keys. All Redis work runs off the main thread on pooled connections that
 * try-with-resources hands back. shutdown() closes the pool and ends the subscription, which also
 * stops the subscriber from reconnecting.
 */
package com.talbevan.olachat.paper.redis;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talbevan.olachat.lib.jedis.Jedis;
import com.talbevan.olachat.lib.jedis.JedisPool;
import com.talbevan.olachat.lib.jedis.JedisPoolConfig;
import com.talbevan.olachat.lib.jedis.JedisPubSub;
import com.talbevan.olachat.paper.OlaPaperPlugin;
import com.talbevan.olachat.paper.api.OlaChatAPI;
import com.talbevan.olachat.paper.api.events.AsyncOlaNetworkPresenceEvent;
import com.talbevan.olachat.paper.api.events.AsyncOlaRedisMessageEvent;
import com.talbevan.olachat.paper.api.events.AsyncOlaRedisRpcRequestEvent;
import com.talbevan.olachat.paper.api.events.AsyncOlaRedisRpcResponseEvent;
import com.talbevan.olachat.paper.api.events.AsyncOlaSpyEvent;
import com.talbevan.olachat.paper.channels.ChatChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class RedisManager {
    private final OlaPaperPlugin plugin;
    /**
     * Shared by every method and capped at 8 connections; the subscriber holds one of them for as
     * long as its subscription lasts, leaving 7 for publishes and lookups.
     */
    private final JedisPool jedisPool;
    /**
     * Parses with every standard tag; used for server-authored text such as formats, broadcasts,
     * titles and action bars.
     */
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Used for player-written message bodies: only color, decoration, gradient, rainbow and reset
     * tags are recognised, so other tags in a payload are not applied as formatting.
     */
    private final MiniMessage messageParser = MiniMessage.builder()
            .tags(TagResolver.resolver(
                    StandardTags.color(),
                    StandardTags.decorations(),
                    StandardTags.gradient(),
                    StandardTags.rainbow(),
                    StandardTags.reset()))
            .build();
    /**
     * Written into published JSON as "server" so receivers can show where a message came from.
     */
    private final String serverName;
    /**
     * Names of players online anywhere in the network, taken from the online keys (which
     * setPlayerOnline lowercases); a concurrent set because the timer task writes it while other
     * threads read it.
     */
    private final Set<String> networkPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Assigned inside startSubscriber before psubscribe blocks, and volatile so shutdown() on
     * another thread sees the current instance; replaced on each resubscribe.
     */
    private volatile JedisPubSub subscriber;

    public RedisManager(OlaPaperPlugin plugin, String host, int port, String password) {
        this.plugin = plugin;
        this.serverName = plugin.getServerName();

        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxTotal(8);
        
        // A null or empty password builds the pool without authentication; either way connections
        // time out after 2000 ms.
        if (password == null || password.isEmpty()) {
            this.jedisPool = new JedisPool(poolConfig, host, port, 2000);
        } else {
            this.jedisPool = new JedisPool(poolConfig, host, port, 2000, password);
        }
        // The pool connects lazily; borrowing once makes an unreachable Redis throw here.
        jedisPool.getResource().close();

        // Started only after the test borrow succeeds, so a failed connection aborts construction
        // before any subscriber thread exists.
        startSubscriber();

        // Cache de jugadores de la red a 60 ticks asíncronos
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // Runs every 60 ticks, the first time 60 ticks after construction, so the cache starts
            // empty; a failed refresh is swallowed and leaves the set as it was.
            try (Jedis jedis = jedisPool.getResource()) {
                Set<String> keys = jedis.keys("olachat:online:*");
                // Names are dropped only once gone from Redis, so readers never see a player missing.
                networkPlayers.removeIf(name -> !keys.contains("olachat:online:" + name));
                for (String key : keys) {
                    // The prefix "olachat:online:" is 15 characters, so "olachat:online:steve"
                    // yields "steve"; names already present are left as they are.
                    networkPlayers.add(key.substring(15));
                }
            } catch (Exception ignored) {}
        }, 60L, 60L);
    }

    /**
     * Returns the live set, not a copy, so callers see later refreshes; its contents can lag Redis
     * by up to one refresh interval.
     */
    public Set<String> getCachedNetworkPlayers() {
        return networkPlayers;
    }

    /**
     * Builds {"server","sender","senderUuid","message"} and publishes it on a common-pool thread,
     * returning at once; a failure is only logged, so the caller cannot tell whether it went out.
     */
    public void publish(String channel, String sender, String senderUuid, String messagePayload) {
        CompletableFuture.runAsync(() -> {
            try (Jedis jedis = jedisPool.getResource()) {
                JsonObject json = new JsonObject();
                json.addProperty("server", serverName);
                json.addProperty("sender", sender);
                json.addProperty("senderUuid", senderUuid);
                json.addProperty("message", messagePayload);
                jedis.publish(channel, json.toString());
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to publish message to Redis!");
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs the blocking pattern subscription on a common-pool thread; psubscribe returns only when
     * the subscription ends, holding one pooled connection until then. A normal end, as after
     * punsubscribe, does nothing more, while an exception schedules a new call.
     */
    private void startSubscriber() {
        CompletableFuture.runAsync(() -> {
            try (Jedis jedis = jedisPool.getResource()) {
                // The field is assigned before psubscribe is called, so shutdown() can reach this
                // subscriber as soon as the call starts.
                jedis.psubscribe(subscriber = new JedisPubSub() {
                    // A subscription confirmed after shutdown() ends at once.
                    @Override
                    public void onPSubscribe(String pattern, int subscribedChannels) {
                        if (jedisPool.isClosed()) punsubscribe();
                    }

                    @Override
                    public void onPMessage(String pattern, String channel, String message) {
                        // A listener that throws is caught below, so it cannot end the subscription.
                        try {
                            // Despacharlo a la API abierta
                            OlaChatAPI.get().dispatchRedisMessage(channel, message);
                            // Like the API dispatch above, this event fires for every message on
                            // any olachat: channel before the JSON is parsed, so listeners also
                            // see messages that fail to parse or match no branch below.
                            Bukkit.getPluginManager().callEvent(new AsyncOlaRedisMessageEvent(channel, message));

                            // Malformed or non-object JSON throws here and is logged by the catch
                            // below; the branches read fields with get(...), so a missing field
                            // throws too and the message is dropped the same way.
                            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
                            // Every server receives each PM: only the server holding the target
                            // shows the incoming line, only the server holding the sender shows
                            // the echo, and a server holding both shows both.
                            if (channel.equals("olachat:pm")) {
                                String sender = json.get("sender").getAsString();
                                String payload = json.get("message").getAsString();
                                String target = json.get("target").getAsString();
                                String server = json.get("server").getAsString();

                                Player targetPlayer = Bukkit.getPlayerExact(target);
                                if (targetPlayer != null) {
                                    // El jugador objetivo está en este servidor: render directo local
                                    String format = "<gray>[<aqua><sender> <gray>-></gray> You</aqua>]</gray> <white><message>";
                                    // The sender name is an unparsed placeholder, so markup in it
                                    // prints as text, while the payload goes through the
                                    // restricted parser.
                                    targetPlayer.sendMessage(miniMessage.deserialize(format,
                                            Placeholder.unparsed("sender", sender),
                                            Placeholder.component("message", messageParser.deserialize(payload))));
                                    
                                    // Sonido básico para distinguirlo
                                    targetPlayer.playSound(targetPlayer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
                                }
                                
                                Player senderPlayer = Bukkit.getPlayerExact(sender);
                                if (senderPlayer != null) {
                                    String format = "<gray>[<aqua>You <gray>-></gray> <target></aqua>]</gray> <white><message>";
                                    senderPlayer.sendMessage(miniMessage.deserialize(format,
                                            Placeholder.unparsed("target", target),
                                            Placeholder.component("message", messageParser.deserialize(payload))));
                                }

                                // Spy de PM
                                for (Player p : Bukkit.getOnlinePlayers()) {
                                    if (p.hasPermission("olachat.spy") && plugin.getDataManager().isSpying(p.getUniqueId())) {
                                        // Spies who are the sender or target, compared ignoring
                                        // case, are skipped because the PM is already addressed to
                                        // or from them.
                                        if (!p.getName().equalsIgnoreCase(sender) && !p.getName().equalsIgnoreCase(target)) {
                                            AsyncOlaSpyEvent spyEvent = new AsyncOlaSpyEvent(p, sender, target, payload);
                                            Bukkit.getPluginManager().callEvent(spyEvent);
                                            // The event is fired per spy; a listener can cancel
                                            // the line for that spy, and whatever message it
                                            // leaves in getMessage() is what gets shown.
                                            if (spyEvent.isCancelled()) continue;
                                            
                                            String spyFormat = plugin.getConfig().getString("formats.social-spy", "<dark_gray>[<red>Spy</red>]</dark_gray> <gray>[<server>]</gray> <aqua><sender> <gray>-></gray> <target></aqua>: <white><message>");
                                            // Server, sender and target are spliced into the
                                            // format as raw text before parsing, so any markup in
                                            // them is parsed as MiniMessage; only the message goes
                                            // in through a placeholder.
                                            String compiledSpy = spyFormat.replace("<server>", server)
                                                                          .replace("<sender>", sender)
                                                                          .replace("<target>", target);
                                            p.sendMessage(miniMessage.deserialize(compiledSpy,
                                                    Placeholder.component("message", messageParser.deserialize(spyEvent.getMessage()))));
                                        }
                                    }
                                }
                            } else if (channel.equals("olachat:channel")) {
                                String channelId = json.get("channelId").getAsString();
                                String server = json.get("server").getAsString();
                                String senderName = json.get("sender").getAsString();
                                String payloadMsg = json.get("message").getAsString();

                                // A channel id unknown on this server drops the message; rendering
                                // and delivery are left to the channel manager.
                                ChatChannel targetChannel = plugin.getChannelManager().getChannel(channelId);
                                if (targetChannel != null) {
                                    // Solo redistribuir visualmente, Redis ya se encargó de cruzar la red MC
                                    plugin.getChannelManager().renderAndSend(targetChannel, server, senderName, payloadMsg);
                                }
                            } else if (channel.equals("olachat:actionbar")) {
                                String text = json.get("text").getAsString();
                                // Parsed with all standard tags and sent to every online player on
                                // this server, as is the broadcast branch below.
                                Component comp = miniMessage.deserialize(text);
                                Bukkit.getOnlinePlayers().forEach(p -> p.sendActionBar(comp));
                            } else if (channel.equals("olachat:broadcast")) {
                                String text = json.get("message").getAsString();
                                Component comp = miniMessage.deserialize(text);
                                Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(comp));
                            } else if (channel.equals("olachat:title")) {
                                String title = json.get("title").getAsString();
                                String sub = json.get("sub").getAsString();
                                int in = json.get("in").getAsInt();
                                int stay = json.get("stay").getAsInt();
                                int out = json.get("out").getAsInt();

                                // The fields are in ticks at 50 ms each: in=10, stay=70 and out=20
                                // give 500 ms, 3500 ms and 1000 ms.
                                Title.Times times = Title.Times.times(
                                        Duration.ofMillis(in * 50L),
                                        Duration.ofMillis(stay * 50L),
                                        Duration.ofMillis(out * 50L));

                                Title adventureTitle = Title.title(
                                        miniMessage.deserialize(title),
                                        miniMessage.deserialize(sub),
                                        times);

                                Bukkit.getOnlinePlayers().forEach(p -> p.showTitle(adventureTitle));
                            } else if (channel.equals("olachat:presence")) {
                                String type = json.get("type").getAsString();
                                UUID pUuid = UUID.fromString(json.get("uuid").getAsString());
                                String pName = json.get("name").getAsString();
                                String srv = json.get("server").getAsString();
                                // valueOf throws on a type that is not a PresenceType constant
                                // name, as UUID.fromString does on a malformed uuid; both end in
                                // the catch below.
                                AsyncOlaNetworkPresenceEvent.PresenceType pType = AsyncOlaNetworkPresenceEvent.PresenceType.valueOf(type);
                                Bukkit.getPluginManager().callEvent(new AsyncOlaNetworkPresenceEvent(pUuid, pName, srv, pType));
                            } else if (channel.equals("olachat:cmdspy")) {
                                String srv = json.get("server").getAsString();
                                String playerName = json.get("player").getAsString();
                                String cmd = json.get("command").getAsString();

                                String format = plugin.getConfig().getString("formats.command-spy", "<dark_gray>[<gold>CmdSpy</gold>]</dark_gray> <gray>[<server>]</gray> <aqua><player></aqua>: <white><command>");
                                // Server and player are spliced in as markup, while the command
                                // uses an unparsed placeholder so it shows literally.
                                format = format.replace("<server>", srv).replace("<player>", playerName);
                                // Built once and shared by every recipient.
                                Component comp = miniMessage.deserialize(format, Placeholder.unparsed("command", cmd));

                                for (Player p : Bukkit.getOnlinePlayers()) {
                                    if (p.hasPermission("olachat.commandspy") && plugin.getDataManager().isCommandSpying(p.getUniqueId())) {
                                        p.sendMessage(comp);
                                    }
                                }
                            } else if (channel.endsWith(":request")) {
                                // Reached only after the exact channel names, so any other
                                // olachat: channel ending in ":request" lands here. A missing
                                // rpc_id becomes "unknown", and payloadStr is the JSON text of the
                                // "payload" member, or of the whole message when that is absent:
                                // {"rpc_id":"7","payload":{"a":1}} gives id "7" and payload
                                // {"a":1}.
                                String rpcId = json.has("rpc_id") ? json.get("rpc_id").getAsString() : "unknown";
                                String payloadStr = json.has("payload") ? json.get("payload").toString() : json.toString();
                                Bukkit.getPluginManager().callEvent(new AsyncOlaRedisRpcRequestEvent(channel, rpcId, payloadStr));
                            } else if (channel.endsWith(":response")) {
                                String rpcId = json.has("rpc_id") ? json.get("rpc_id").getAsString() : "unknown";
                                String payloadStr = json.has("payload") ? json.get("payload").toString() : json.toString();
                                Bukkit.getPluginManager().callEvent(new AsyncOlaRedisRpcResponseEvent(channel, rpcId, payloadStr));
                                // Besides the event, the unmodified message text goes to the API's
                                // RPC response handler.
                                OlaChatAPI.get().handleRpcResponse(message);
                            }
                        } catch (Exception e) {
                            // Only the exception message is logged, with no stack trace; the
                            // subscription carries on with the next message.
                            plugin.getLogger().severe("Error parsing Redis message: " + e.getMessage());
                        }
                    }
                }, "olachat:*"); // Suscripcíon wildcard a todos los canales olachat:
            } catch (Exception e) {
                // Reached when the connection or psubscribe fails; anything published before the
                // new subscription is in place is not received, since Redis pub/sub does not store
                // messages.
                plugin.getLogger().severe("Redis subscriber disconnected!");
                e.printStackTrace();
                // Subscribes again 5 s later, unless shutdown() closed the pool.
                if (!jedisPool.isClosed()) Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, this::startSubscriber, 100L);
            }
        });
    }

    /**
     * Publishes the PM, then stores each party as the other's reply target for 3600 s; every PM
     * resets both timers. Both steps share one try block, so a failed publish also skips the reply
     * keys.
     */
    public void publishPM(String sender, String target, String messagePayload) {
        CompletableFuture.runAsync(() -> {
            try (Jedis jedis = jedisPool.getResource()) {
                JsonObject json = new JsonObject();
                json.addProperty("server", serverName);
                json.addProperty("sender", sender);
                json.addProperty("target", target);
                json.addProperty("message", messagePayload);
                jedis.publish("olachat:pm", json.toString());

                // Actualizar respuestas rápidas (dura 1 hora)
                jedis.setex("olachat:reply:" + sender.toLowerCase(), 3600L, target);
                // Keys are lowercased and values keep their case: "Alex" messaging "Sam" stores
                // olachat:reply:alex=Sam and olachat:reply:sam=Alex.
                jedis.setex("olachat:reply:" + target.toLowerCase(), 3600L, sender);
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to publish private message to Redis!");
                e.printStackTrace();
            }
        });
    }

    /**
     * Completes with the stored name, or null when the key has expired, was never set, or Redis
     * fails.
     */
    public CompletableFuture<String> getReplyTarget(String player) {
        return CompletableFuture.supplyAsync(() -> {
            try (Jedis jedis = jedisPool.getResource()) {
                return jedis.get("olachat:reply:" + player.toLowerCase());
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to read reply target for " + player);
                return null;
            }
        });
    }

    /**
     * The key holds this server's name and has no expiry, so it stays until a call with false
     * deletes it; names are lowercased, which is the form that the cache and
     * getOnlineNetworkPlayers return.
     */
    public CompletableFuture<Void> setPlayerOnline(String player, boolean online) {
        return CompletableFuture.runAsync(() -> {
            try (Jedis jedis = jedisPool.getResource()) {
                String key = "olachat:online:" + player.toLowerCase();
                if (online) {
                    jedis.set(key, serverName);
                } else {
                    jedis.del(key);
                }
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to update online status for " + player);
            }
        });
    }

    /**
     * Asks Redis directly rather than the cache; a Redis failure reports the player as offline.
     */
    public CompletableFuture<Boolean> isPlayerOnline(String player) {
        return CompletableFuture.supplyAsync(() -> {
            try (Jedis jedis = jedisPool.getResource()) {
                return jedis.exists("olachat:online:" + player.toLowerCase());
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Runs a fresh KEYS scan on every call, unlike getCachedNetworkPlayers; any failure returns an
     * empty list, the same result as when nobody is online.
     */
    public CompletableFuture<List<String>> getOnlineNetworkPlayers() {
        return CompletableFuture.supplyAsync(() -> {
            try (Jedis jedis = jedisPool.getResource()) {
                Set<String> keys = jedis.keys("olachat:online:*");
                List<String> players = new ArrayList<>();
                for (String key : keys) {
                    players.add(key.substring("olachat:online:".length()));
                }
                return players;
            } catch (Exception e) {
                return new ArrayList<>();
            }
        });
    }

    /**
     * Sends the payload unchanged, without adding a server field; once the pool is closed it does
     * nothing, rather than queueing a task that would fail.
     */
    public void publishRaw(String channel, String messagePayload) {
        if (jedisPool != null && !jedisPool.isClosed()) {
            CompletableFuture.runAsync(() -> {
                try (Jedis jedis = jedisPool.getResource()) {
                    jedis.publish(channel, messagePayload);
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to publish message to Redis!");
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * The pool is closed first so that isClosed() is true for the subscriber's onPSubscribe and
     * reconnect checks: a subscription that starts during shutdown ends at once, and a failing one
     * is not restarted.
     */
    public void shutdown() {
        if (jedisPool != null && !jedisPool.isClosed()) {
            jedisPool.close();
        }
        // Closing the pool leaves the subscriber's borrowed connection open; ending its
        // subscription returns that connection, and nothing more arrives from Redis.
        if (subscriber != null && subscriber.isSubscribed()) subscriber.punsubscribe();
    }
}
