package com.talbevan.olachat.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbevan.olachat.lib.jedis.Jedis;
import com.talbevan.olachat.lib.jedis.args.ClientType;
import com.talbevan.olachat.lib.jedis.params.ClientKillParams;
import com.talbevan.olachat.paper.api.OlaChatAPI;
import com.talbevan.olachat.paper.api.events.AsyncOlaFilterTriggerEvent;
import com.talbevan.olachat.paper.api.filter.FilterPriority;
import com.talbevan.olachat.paper.api.filter.FilterResult;
import com.talbevan.olachat.paper.channels.ChatChannel;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Channels and chat, with the OlaVault stand-in giving prefixes. */
class ChatTest extends ServerTestBase {
    final String alice = name("Alice"), bob = name("Bob");

    @BeforeAll
    static void startServer() throws Exception {
        start(List.of("--olavault", "--placeholderapi"), "server-name: global|server-name: alpha");
    }

    @Test
    void globalLineShowsPrefixAndFollowsPrefixChanges() throws Exception {
        join(alice);
        join(bob);
        // The prefix changes after both players joined, so the line shows it only if the cached
        // prefix is refreshed.
        server.console("prefix " + alice + " [Admin]");
        server.console(alice + ": hello");
        // A viewer's line starts with their own "[name]" and then "[alpha]". The prefix sits
        // directly before the sender with no space, as in "[Admin]Alice: hello".
        assertTrue(await(bob, "[Admin]" + alice + ": hello").startsWith("[" + bob + "] [alpha]"));
        await(alice, "[Admin]" + alice + ": hello");
        // No "<name>" line means the vanilla chat line is replaced, not sent as well.
        assertFalse(got(bob, "<" + alice + ">"), "the vanilla line is taken over");
    }

    @Test
    void staffLineReachesOnlyPermittedPlayers() throws Exception {
        server.console("op " + alice);
        join(alice);
        join(bob);
        // Bob lacks permission for the "#" channel, so he is refused and "psst" goes nowhere.
        server.console(bob + ": #psst");
        await(bob, "You do not have permission to use this channel.");
        server.console(alice + ": #secret");
        await(alice, "[Staff] " + alice + ": secret");
        server.console(alice + ": public");
        await(bob, alice + ": public");
        assertFalse(got(bob, "secret") || got(alice, "psst"));
    }

    @Test
    void ignoredSenderIsLeftOutAndMentionSoundFollowsToggle() throws Exception {
        join(alice);
        join(bob);
        // The mention uses the lowercased name, so mentions match regardless of case. Bob hears
        // the note-block pling.
        server.console(alice + ": hi " + bob.toLowerCase());
        await(bob, "[" + bob + " sound] BLOCK_NOTE_BLOCK_PLING");
        server.console(bob + ": /togglemention");
        await(bob, "Mention sounds disabled.");
        server.console(bob + ": /ignore " + alice);
        await(bob, "You are now ignoring");
        server.console(alice + ": hidden " + bob);
        // Leaves time for "hidden" to arrive, had the ignore not blocked it.
        Thread.sleep(500);
        server.console(bob + ": /ignore " + alice);
        await(bob, "You are no longer ignoring");
        server.console(alice + ": shown " + bob);
        await(bob, alice + ": shown");
        assertFalse(got(bob, "hidden"));
        // Exactly one sound, from the first mention. After /togglemention, the "shown" mention
        // plays none.
        assertEquals(1, server.received(bob).stream().filter(l -> l.contains(" sound] ")).count());
    }

    @Test
    void lineFromAnotherServerArrives() throws Exception {
        join(bob);
        publishAsOtherServer("olachat:channel",
                "{\"channelId\":\"global\",\"server\":\"beta\",\"sender\":\"Zed\",\"message\":\"<bold>from beta\"}");
        // The "[beta]" tag comes from the JSON server field, not from this server's name.
        assertTrue(await(bob, "Zed: from beta").contains("[beta]"));
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // Killing every pub/sub client drops the plugin's subscription. The 6 s wait lets it
            // resubscribe, and "back again" arriving proves it did.
            jedis.clientKill(new ClientKillParams().type(ClientType.PUBSUB));
        }
        Thread.sleep(6000);
        publishAsOtherServer("olachat:channel", "{\"channelId\":\"global\",\"server\":\"beta\",\"sender\":\"Zed\",\"message\":\"back again\"}");
        await(bob, "Zed: back again");
    }

    @Test
    void filtersRewriteThenCancelAndHistoryKeepsDeliveredLines() throws Exception {
        join(alice);
        join(bob);
        OlaChatAPI api = OlaChatAPI.get();
        // LOW runs before HIGH, so the HIGH filter sees "d**n forbidden". The line "darn
        // forbidden" is rewritten first and then cancelled with "Watch your words."
        api.registerFilter((sender, message) -> FilterResult.allowed(message.replace("darn", "d**n")), FilterPriority.LOW);
        api.registerFilter((sender, message) -> message.contains("d**n forbidden")
                ? FilterResult.cancelled("Watch your words.") : FilterResult.allowed(message), FilterPriority.HIGH);
        AtomicInteger triggers = new AtomicInteger();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onTrigger(AsyncOlaFilterTriggerEvent event) { triggers.incrementAndGet(); }
        }, plugin());
        server.console(alice + ": darn forbidden");
        await(alice, "Watch your words.");
        server.console(alice + ": darn it");
        await(bob, alice + ": d**n it");
        // Two lines pass through the filters, yet the trigger event is expected only once.
        assertEquals(1, triggers.get());
        assertFalse(got(bob, "forbidden"));
        var history = api.getPlayerHistory(player(alice).getUniqueId());
        // History holds only the delivered, rewritten line in channel "global". The cancelled line
        // is not recorded.
        assertEquals("d**n it", history.get(0).getMessage());
        assertEquals("global", history.get(0).getChannel());
        assertEquals(1, history.size());
    }

    @Test
    void apiChannelToggleAndTagsRouteLines() throws Exception {
        join(alice);
        join(bob);
        OlaChatAPI api = OlaChatAPI.get();
        // The static tag <shout> always renders "!!". The dynamic tag resolves per viewer, so Bob
        // sees "to Bob" and Alice "to Alice".
        api.registerCustomTag(Placeholder.unparsed("shout", "!!"));
        api.registerDynamicTag((sender, viewer) -> Placeholder.unparsed("viewer", "to " + viewer.getName()));
        // %player_name%: PlaceholderAPI
        server.runSync(() -> api.registerChannel(
                new ChatChannel("trade", "$", "[Trade] %player_name%<shout> <viewer>: <message>", "", false)));
        server.console(alice + ": $wares");
        await(bob, "[Trade] " + alice + "!! to " + bob + ": wares");
        // With the channel toggled, Alice's unprefixed "plain" goes to trade, and she sees it with
        // herself as the viewer.
        server.runSync(() -> api.setPlayerToggledChannel(player(alice).getUniqueId(), "trade"));
        assertEquals("trade", api.getPlayerToggledChannel(player(alice).getUniqueId()));
        server.console(alice + ": plain");
        await(alice, "[Trade] " + alice + "!! to " + alice + ": plain");
        // Once unregistered, "$back" is no longer routed. It reaches global unchanged, with the
        // "$" kept.
        server.runSync(() -> api.unregisterEphemeralChannel("trade"));
        server.console(alice + ": $back");
        await(bob, "[alpha] " + alice + ": $back");
    }
}
