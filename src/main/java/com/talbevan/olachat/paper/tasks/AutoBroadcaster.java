/*
 * Sends one configured announcement to every online player each time the scheduler runs it. Each
 * run rereads the broadcaster settings, so config changes apply on the next run. It picks a
 * message either at random or in rotation, then fires AsyncOlaBroadcastEvent so listeners can
 * cancel or rewrite it. The final text is parsed with MiniMessage and sent as an action bar, a
 * title or a chat line, depending on its prefix.
 */
package com.talbevan.olachat.paper.tasks;

import com.talbevan.olachat.paper.OlaPaperPlugin;
import com.talbevan.olachat.paper.api.events.AsyncOlaBroadcastEvent;

import java.util.List;
import java.util.Random;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

public class AutoBroadcaster extends BukkitRunnable {

    private final OlaPaperPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final Random random = new Random();
    /**
     * Rotation position, kept between runs; it can point past the list end if the configured list
     * shrinks.
     */
    private int currentIndex = 0;

    public AutoBroadcaster(OlaPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        if (!plugin.getConfig().getBoolean("broadcaster.enabled", false)) return;

        List<String> messages = plugin.getConfig().getStringList("broadcaster.messages");
        if (messages.isEmpty()) return;

        boolean randomize = plugin.getConfig().getBoolean("broadcaster.randomize", false);
        String messageToSend;

        if (randomize) {
            messageToSend = messages.get(random.nextInt(messages.size()));
        } else {
            // Wraps the rotation: with three messages the runs send indices 0, 1, 2, then reset to
            // 0.
            if (currentIndex >= messages.size()) {
                currentIndex = 0;
            }
            messageToSend = messages.get(currentIndex++);
        }

        AsyncOlaBroadcastEvent event = new AsyncOlaBroadcastEvent(messageToSend, true);
        Bukkit.getPluginManager().callEvent(event);

        if (event.isCancelled()) return;

        // Uses the message as listeners left it, not the one originally picked.
        String finalMsg = event.getMessage();

        // Prefixes match case-insensitively; 12 is the length of "[ACTIONBAR] ", trailing space
        // included.
        if (finalMsg.toUpperCase().startsWith("[ACTIONBAR] ")) {
            String text = finalMsg.substring(12);
            var comp = miniMessage.deserialize(text);

            Bukkit.getOnlinePlayers().forEach(p -> p.sendActionBar(comp));

        } else if (finalMsg.toUpperCase().startsWith("[TITLE] ")) {
            String text = finalMsg.substring(8);
            // Format: "<title>;<subtitle>", subtitle optional
            String[] parts = text.split(";", 2);

            var main = miniMessage.deserialize(parts[0]);

            Title title = Title.title(
                    main,
                    parts.length > 1 ? miniMessage.deserialize(parts[1]) : Component.empty()
            );

            Bukkit.getOnlinePlayers().forEach(p -> p.showTitle(title));

        } else {
            Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(miniMessage.deserialize(finalMsg)));
        }
    }
}
