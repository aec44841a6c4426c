/*
 * Tests commands as players and the console type them, on a server named alpha. "name: /cmd" runs
 * as that player, and a bare "/cmd" runs as the console. It covers /msg, /reply and social spy,
 * /ignore and /togglepm, toggles surviving a rejoin, PMs to a player marked online on another
 * server, and broadcast permission and /commandspy with remote spy lines. Absence checks follow
 * short sleeps, because a missing line cannot be awaited.
 */
package com.talbevan.olachat.paper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbevan.olachat.lib.jedis.Jedis;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The commands as players and the console type them. */
class CommandsTest extends ServerTestBase {
    final String alice = name("Alice"), bob = name("Bob"), staff = name("Staff");

    @BeforeAll
    static void startServer() throws Exception {
        start(List.of(), "server-name: global|server-name: alpha");
    }

    @Test
    void msgAndReplyReachTargetSenderAndSpy() throws Exception {
        // Being op gives staff the rights that /spy and /commandspy need here.
        server.console("op " + staff);
        join(staff);
        join(alice);
        join(bob);
        server.console(staff + ": /spy");
        await(staff, "enabled");
        server.console(alice + ": /msg " + bob + " hi there");
        await(bob, "[" + alice + " -> You] hi there");
        // The recipient of a PM hears the experience orb pickup sound.
        await(bob, "[" + bob + " sound] ENTITY_EXPERIENCE_ORB_PICKUP");
        await(alice, "[You -> " + bob + "] hi there");
        // The spy line carries the origin tag "[alpha]".
        assertTrue(await(staff, alice + " -> " + bob + ": hi there").contains("[alpha]"));
        // /reply goes back to Bob's last PM partner, Alice.
        server.console(bob + ": /reply back");
        await(alice, "[" + bob + " -> You] back");
        server.console(alice + ": /msg");
        // /msg with no arguments answers with its usage line.
        await(alice, "/msg <player> <message>");
    }

    @Test
    void ignoreAndTogglePmStopMessagesUntilUndone() throws Exception {
        join(alice);
        join(bob);
        server.console(bob + ": /ignore " + alice);
        await(bob, "You are now ignoring");
        server.console(alice + ": /msg " + bob + " one");
        // Leaves time for "one" to arrive, had the ignore let it through.
        Thread.sleep(500);
        server.console(bob + ": /ignore " + alice);
        await(bob, "You are no longer ignoring");
        server.console(bob + ": /togglepm");
        await(bob, "You are no longer receiving private messages.");
        server.console(alice + ": /msg " + bob + " two");
        Thread.sleep(500);
        server.console(bob + ": /togglepm");
        await(bob, "You will now receive private messages.");
        server.console(alice + ": /msg " + bob + " three");
        await(bob, "-> You] three");
        // "] one" and "] two" match the ends of PM lines, so other lines with these words don't
        // count.
        assertFalse(got(bob, "] one") || got(bob, "] two"));
    }

    @Test
    void settingsTogglesSurviveRejoin() throws Exception {
        join(bob);
        server.console(bob + ": /togglepm");
        server.console(bob + ": /togglemention");
        await(bob, "You are no longer receiving private messages.");
        await(bob, "Mention sounds disabled.");
        // Gives the toggles time to be stored before the quit. join then waits for settings to
        // reload, so the checks read what was kept.
        Thread.sleep(300);
        server.console("quit " + bob);
        join(bob);
        UUID uuid = player(bob).getUniqueId();
        // acceptsPms returns a future, hence get().
        assertFalse(plugin().getDataManager().acceptsPms(uuid).get());
        assertFalse(plugin().getDataManager().hasSoundsEnabled(uuid));
    }

    @Test
    void privateMessagesCrossServers() throws Exception {
        join(alice);
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // This key makes Zed count as online on beta, so /msg sends over Redis instead of
            // failing on an unknown player.
            jedis.set("olachat:online:zed", "beta");
            server.console(alice + ": /msg Zed over there");
            await(alice, "[You -> Zed] over there");
            publishAsOtherServer("olachat:pm",
                    "{\"server\":\"beta\",\"sender\":\"Zed\",\"target\":\"" + alice + "\",\"message\":\"yo\"}");
            await(alice, "[Zed -> You] yo");
            jedis.del("olachat:online:zed");
        }
    }

    @Test
    void broadcastFromOpAndConsoleOnlyAndCommandSpyToggles() throws Exception {
        server.console("op " + staff);
        join(staff);
        join(alice);
        // Alice is not op, so /broadcast is refused and its text is never sent.
        server.console(alice + ": /broadcast nope");
        await(alice, "You do not have permission.");
        server.console(staff + ": /broadcast Hello all");
        await(alice, "[" + alice + "] Hello all");
        server.console("/broadcast From console");
        await(alice, "From console");
        server.console(staff + ": /commandspy");
        await(staff, "enabled");
        server.console(alice + ": /togglemention");
        // A local command reaches the spy with the "[alpha]" tag and the full command, slash
        // included.
        assertTrue(await(staff, alice + ": /togglemention").contains("[alpha]"));
        // Spy lines published by another server are shown to local spies with that server's tag.
        publishAsOtherServer("olachat:cmdspy", "{\"server\":\"beta\",\"player\":\"Zed\",\"command\":\"/spawn\"}");
        await(staff, "[beta] Zed: /spawn");
        server.console(staff + ": /commandspy");
        await(staff, "disabled");
        server.console(alice + ": /togglepm");
        publishAsOtherServer("olachat:cmdspy", "{\"server\":\"beta\",\"player\":\"Zed\",\"command\":\"/home\"}");
        Thread.sleep(500);
        // After /commandspy is turned off, neither a local command nor a remote spy line reaches
        // staff.
        assertFalse(got(staff, "/togglepm") || got(staff, "/home"));
        assertFalse(got(alice, "nope"));
    }
}
