package com.talbevan.olachat.paper;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.talbevan.olachat.lib.jedis.Jedis;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;

/**
 * Starts the stand-in server in the test JVM with OlaChat from target/classes, as the host loads
 * it. Player names get a random tail, so rows left in MariaDB by earlier runs never match.
 */
abstract class ServerTestBase {
    static CraftServer server;

    /** Each edit is "old|new", applied to the bundled config.yml before the start. */
    static void start(List<String> options, String... edits) throws Exception {
        File dir = new File("server-" + System.nanoTime());
        File config = new File(dir, "plugins/OlaChat/config.yml");
        config.getParentFile().mkdirs();
        String text = Files.readString(new File("classes/config.yml").toPath());
        for (String edit : edits) text = text.replace(edit.split("\\|")[0], edit.split("\\|")[1]);
        Files.writeString(config.toPath(), text);
        server = CraftServer.start(dir, options, new File("classes"));
    }

    @AfterAll
    static void stop() {
        if (server != null) server.stop();
    }

    static String name(String base) {
        return base + UUID.randomUUID().toString().substring(0, 5);
    }

    static OlaPaperPlugin plugin() {
        return JavaPlugin.getPlugin(OlaPaperPlugin.class);
    }

    static Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    /** Joins and waits until the player's settings are cached. */
    static void join(String name) throws Exception {
        server.console("join " + name);
        UUID uuid = player(name).getUniqueId();
        waitFor(() -> plugin().getDataManager().acceptsPms(uuid).isDone());
        Thread.sleep(150);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean(), "condition not met in 5 s");
    }

    /** Waits for a line the player received that contains text, and returns it. */
    static String await(String player, String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String line : server.received(player)) if (line.contains(text)) return line;
            Thread.sleep(50);
        }
        fail(player + " never received \"" + text + "\"; got " + server.received(player));
        return null;
    }

    static boolean got(String player, String text) {
        return server.received(player).stream().anyMatch(line -> line.contains(text));
    }

    /** Publishes on Redis as a second server on the same network would. */
    static void publishAsOtherServer(String channel, String json) {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.publish(channel, json);
        }
    }
}
