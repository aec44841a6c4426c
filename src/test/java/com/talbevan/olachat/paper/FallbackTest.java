/*
 * Each test starts and stops its own server, each with a different config edit. Moving the Redis
 * port from 6379 to 6390 is expected to log a connect failure while chat, PMs and presence still
 * work locally. Moving the database port from 3306 to 3390 is expected to disable the plugin. A
 * normal stop with a player online must delete that player's online key in Redis.
 */
package com.talbevan.olachat.paper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbevan.olachat.lib.jedis.Jedis;
import com.talbevan.olachat.paper.api.OlaChatAPI;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Starts without Redis, then without MariaDB; and stops with a player online. */
class FallbackTest extends ServerTestBase {

    @Test
    void withoutRedisChatStaysLocal() throws Exception {
        start(List.of(), "port: 6379|port: 6390");
        assertTrue(server.log().stream().anyMatch(l -> l.contains("Redis failed to connect. Falling back to local chat only.")));
        String alice = name("Alice"), bob = name("Bob");
        join(alice);
        join(bob);
        server.console(alice + ": local only");
        await(bob, alice + ": local only");
        // With Redis off, the online lookup still finds a player on this server.
        assertTrue(OlaChatAPI.get().isPlayerOnlineAnywhere(alice).get());
        server.console(alice + ": /msg " + bob + " psst");
        await(bob, "[" + alice + " -> You] psst");
        await(alice, "[You -> " + bob + "] psst");
        // A PM is kept in history under a channel starting with "pm_to_".
        assertTrue(OlaChatAPI.get().getPlayerHistory(player(alice).getUniqueId()).get(0).getChannel().startsWith("pm_to_"));
        // The server is stopped here because the next test starts a new one.
        stop();
    }

    @Test
    void withoutDatabaseOlaChatDisables() throws Exception {
        start(List.of(), "port: 3306|port: 3390");
        assertTrue(server.log().stream().anyMatch(l -> l.contains("Disabling OlaChat due to Database connection failure.")));
        assertFalse(plugin().isEnabled());
        server.console("join Finn");
        // With the plugin disabled, a broadcast published on Redis never reaches a player who
        // joined.
        publishAsOtherServer("olachat:broadcast", "{\"message\":\"restart soon\"}");
        Thread.sleep(500);
        assertFalse(got("Finn", "restart soon"));
        stop();
    }

    @Test
    void stopMarksOnlinePlayersOffline() throws Exception {
        start(List.of());
        String alice = name("Alice");
        join(alice);
        assertTrue(OlaChatAPI.get().isPlayerOnlineAnywhere(alice).get());
        stop();
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // The key uses the lowercased name. It must be gone once the server has stopped.
            assertFalse(jedis.exists("olachat:online:" + alice.toLowerCase()));
        }
    }
}
