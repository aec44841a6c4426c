package com.talbevan.olachat.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.talbevan.olachat.lib.jedis.Jedis;
import com.talbevan.olachat.paper.api.OlaChatAPI;
import com.talbevan.olachat.paper.api.events.AsyncOlaBroadcastEvent;
import com.talbevan.olachat.paper.api.events.AsyncOlaNetworkPresenceEvent;
import com.talbevan.olachat.paper.api.events.AsyncOlaRedisMessageEvent;
import com.talbevan.olachat.paper.api.events.AsyncOlaRedisRpcRequestEvent;
import com.talbevan.olachat.paper.api.events.OlaSettingsUpdateEvent;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** OlaChatAPI as another plug-in calls it, and the auto broadcaster. */
class ApiTest extends ServerTestBase {
    /**
     * A copy-on-write list, because async events append from other threads while test code reads
     * it.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the RPC id is written on an event thread and read by the test thread.
     */
    static volatile String lateRpcId;
    final OlaChatAPI api = OlaChatAPI.get();
    /**
     * The random tails keep each test's players distinct even though every test shares one server.
     */
    final String alice = name("Alice"), bob = name("Bob"), carol = name("Carol");

    @BeforeAll
    static void startServer() throws Exception {
        // Each edit is an "old|new" text replacement in config.yml.
        start(List.of("--vault"), "server-name: global|server-name: alpha", "interval: 300|interval: 1");
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler public void on(OlaSettingsUpdateEvent e) { events.add(e.getSettingType() + "=" + e.getNewValue()); }
            @EventHandler public void on(AsyncOlaNetworkPresenceEvent e) { events.add(e.getType() + " " + e.getName() + "@" + e.getServer()); }
            @EventHandler public void on(AsyncOlaRedisMessageEvent e) { events.add("redis " + e.getChannel() + " " + e.getMessage()); }
            // Cancels only broadcasts whose text contains "skip", which is the fourth line in the
            // broadcaster test.
            @EventHandler public void on(AsyncOlaBroadcastEvent e) { e.setCancelled(e.getMessage().contains("skip")); }
            @EventHandler public void on(AsyncOlaRedisRpcRequestEvent e) {
                JsonObject answer = new JsonObject();
                answer.addProperty("price", 5);
                // The answer goes to "olachat:shop", the request channel without its ":request"
                // suffix.
                if (e.getChannel().equals("olachat:shop:request")) OlaChatAPI.get().sendRedisResponse("olachat:shop", e.getRpcId(), answer);
                if (e.getChannel().equals("olachat:late:request")) lateRpcId = e.getRpcId();
            }
        }, plugin());
    }

    @Test
    void settingsSetThroughApiTakeEffect() throws Exception {
        server.console("op " + bob);
        server.console("prefix " + alice + " [V]");
        join(alice);
        join(bob);
        join(carol);
        assertEquals("[V]", api.getPlayerPrefix(player(alice)));
        UUID b = player(bob).getUniqueId();
        api.setReceivePms(b, false);
        api.setMentionSoundsEnabled(b, false);
        api.setSocialSpying(b, true);
        // Each setter fires OlaSettingsUpdateEvent, recorded as "TYPE=value". Waiting for all
        // three makes sure the settings apply before any messages are sent.
        waitFor(() -> events.containsAll(List.of("RECEIVE_PMS=false", "MENTION_SOUNDS=false", "SOCIAL_SPY=true")));
        server.console(alice + ": /msg " + bob + " unseen");
        server.console(alice + ": /msg " + carol + " spied");
        // Bob has PMs off but social spy on, so he sees Alice's PM to Carol while her PM to him
        // ("unseen") is withheld.
        await(bob, alice + " -> " + carol + ": spied");
        server.console(alice + ": hey " + bob);
        await(bob, alice + ": hey " + bob);
        // A missing line cannot be awaited, so a short sleep gives any stray PM or sound line time
        // to arrive before checking for its absence.
        Thread.sleep(300);
        assertFalse(got(bob, "unseen") || got(bob, " sound] "));
    }

    @Test
    void networkPresenceSeesOtherServers() throws Exception {
        join(alice);
        waitFor(() -> events.contains("JOIN " + alice + "@alpha"));
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // Stands in for server beta's online marker, with the lowercased name as the key and
            // the server as the value.
            jedis.set("olachat:online:zed", "beta");
            publishAsOtherServer("olachat:presence", "{\"type\":\"JOIN\",\"uuid\":\"" + UUID.randomUUID() + "\",\"name\":\"Zed\",\"server\":\"beta\"}");
            waitFor(() -> events.contains("JOIN Zed@beta"));
            assertTrue(api.isPlayerOnlineAnywhere("Zed").get());
            // Network names come back lowercased, so "Zed" appears as "zed" and Alice's name is
            // compared in lower case.
            assertTrue(api.getOnlineNetworkPlayers().get().containsAll(List.of("zed", alice.toLowerCase())));
            jedis.del("olachat:online:zed");
        }
        // Once the key is deleted Zed counts as offline, even though his JOIN message was seen.
        assertFalse(api.isPlayerOnlineAnywhere("Zed").get());
        server.console("quit " + alice);
        waitFor(() -> events.contains("QUIT " + alice + "@alpha"));
        // Gives the QUIT handling time to clear Alice's online key before querying.
        Thread.sleep(200);
        assertFalse(api.isPlayerOnlineAnywhere(alice).get());
    }

    @Test
    void crossServerMessagingAndRequests() throws Exception {
        join(alice);
        // A listener that throws comes first. The later "ping" still arriving shows one failing
        // listener does not stop delivery of other messages.
        api.registerRedisListener("olachat:boom", payload -> { throw new IllegalStateException(payload); });
        api.publishRedisMessage("olachat:boom", "bang");
        List<String> heard = new CopyOnWriteArrayList<>();
        api.registerRedisListener("olachat:test", heard::add);
        api.publishRedisMessage("olachat:test", "ping");
        waitFor(() -> heard.contains("ping") && events.contains("redis olachat:test ping"));
        api.broadcastActionBar("<green>bar");
        api.broadcastTitle("Big", "small", 10, 40, 10);
        await(alice, "[" + alice + " actionbar] bar");
        await(alice, "[" + alice + " title] Big | small");
        List<JsonObject> answers = new CopyOnWriteArrayList<>();
        api.sendRedisRequest("olachat:shop", new JsonObject(), answers::add);
        waitFor(() -> answers.size() == 1);
        assertEquals(5, answers.get(0).get("price").getAsInt());
        api.sendRedisRequest("olachat:late", new JsonObject(), answers::add);
        // The sleep lets the late request lapse before its reply is published. The count staying
        // at 1 shows the late reply is not delivered to the callback.
        Thread.sleep(5500);
        publishAsOtherServer("olachat:late:response", "{\"rpc_id\":\"" + lateRpcId + "\",\"payload\":{}}");
        Thread.sleep(300);
        assertEquals(1, answers.size());
    }

    @Test
    void autoBroadcasterSendsLinesInOrderAndSkipsCancelled() throws Exception {
        join(alice);
        // Four lines: plain, "[ACTIONBAR]", "[TITLE]" with ";" splitting title and subtitle (shown
        // as "Top | Sub"), and one the listener cancels.
        plugin().getConfig().set("broadcaster.messages", List.of("News one", "[ACTIONBAR] Bar two", "[TITLE] Top;Sub", "skip me"));
        plugin().getConfig().set("broadcaster.enabled", true);
        await(alice, "Top | Sub");
        // Seeing "News one" twice shows the list wrapped back to its start after the cancelled
        // fourth line.
        waitFor(() -> server.received(alice).stream().filter(l -> l.endsWith("News one")).count() == 2);
        plugin().getConfig().set("broadcaster.enabled", false);
        String to = "[" + alice;
        // The first four lines prove the order and that "skip me" never reached Alice.
        assertEquals(List.of(to + "] News one", to + " actionbar] Bar two", to + " title] Top | Sub", to + "] News one"),
                server.received(alice).subList(0, 4));
    }
}
