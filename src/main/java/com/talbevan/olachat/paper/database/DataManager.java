/*
 * Keeps per-player chat data (ignore lists, setting flags and recent chat history) in concurrent
 * in-memory maps backed by SQL tables reached through the plugin's data source. Load methods fill
 * the maps in the background, unload methods drop entries, and the cached readers fall back to
 * defaults for players with no entry. Writers update the map first, fire a Bukkit event on the
 * main thread through the scheduler, then write the database on a CompletableFuture pool thread,
 * so readers see a change before the database does. SQL errors are logged and not passed to
 * callers.
 */
package com.talbevan.olachat.paper.database;

import com.talbevan.olachat.paper.OlaPaperPlugin;
import com.talbevan.olachat.paper.api.events.AsyncOlaChatLogEvent;
import com.talbevan.olachat.paper.api.events.AsyncOlaIgnoreCheckEvent;
import com.talbevan.olachat.paper.api.events.OlaIgnoreUpdateEvent;
import com.talbevan.olachat.paper.api.events.OlaSettingsUpdateEvent;
import com.talbevan.olachat.paper.api.history.ChatLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Bukkit;

public class DataManager {
    private final OlaPaperPlugin plugin;

    // Caches for O(1) lookups
    private final Map<UUID, Set<UUID>> ignoreCache = new ConcurrentHashMap<>();
    /**
     * Absent keys mean the player's settings were never loaded or have been unloaded; readers then
     * use the column defaults.
     */
    private final Map<UUID, Boolean> pmsCache = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> soundsCache = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> spyCache = new ConcurrentHashMap<>();
    /**
     * Held only in memory: no column or load method fills it, unloadSettingsCache does not clear
     * it, and it starts empty with each new DataManager.
     */
    private final Map<UUID, Boolean> commandSpyCache = new ConcurrentHashMap<>();
    /**
     * Newest-first deques trimmed to 100 entries by logChat; no method in this class removes a
     * player's deque.
     */
    private final Map<UUID, Deque<ChatLog>> historyCache = new ConcurrentHashMap<>();

    public DataManager(OlaPaperPlugin plugin) {
        this.plugin = plugin;
        // createTables only schedules the work, so the constructor returns before the tables are
        // confirmed to exist.
        createTables();
    }

    private void createTables() {
        CompletableFuture.runAsync(() -> {
            String createIgnoreTable = """
                        CREATE TABLE IF NOT EXISTS olachat_ignores (
                            ignorer_uuid VARCHAR(36) NOT NULL,
                            ignored_uuid VARCHAR(36) NOT NULL,
                            PRIMARY KEY (ignorer_uuid, ignored_uuid)
                        );
                    """;
            String createSettingsTable = """
                        CREATE TABLE IF NOT EXISTS olachat_settings (
                            uuid VARCHAR(36) PRIMARY KEY,
                            receive_pms BOOLEAN DEFAULT TRUE,
                            mention_sounds BOOLEAN DEFAULT TRUE,
                            social_spy BOOLEAN DEFAULT FALSE
                        );
                    """;
            String createHistoryTable = """
                        CREATE TABLE IF NOT EXISTS olachat_history (
                            id INT AUTO_INCREMENT PRIMARY KEY,
                            uuid VARCHAR(36),
                            name VARCHAR(16),
                            server VARCHAR(255),
                            channel VARCHAR(255),
                            message TEXT,
                            timestamp BIGINT
                        );
                    """;
            // Adds social_spy to an existing settings table that lacks it; IF NOT EXISTS makes it
            // do nothing when the column is already there.
            String alterSettingsTable = "ALTER TABLE olachat_settings ADD COLUMN IF NOT EXISTS social_spy BOOLEAN DEFAULT FALSE;";

            try (Connection conn = plugin.getDataSource().getConnection();
                    PreparedStatement ps1 = conn.prepareStatement(createIgnoreTable);
                    PreparedStatement ps2 = conn.prepareStatement(createSettingsTable);
                    PreparedStatement ps3 = conn.prepareStatement(createHistoryTable);
                    PreparedStatement ps4 = conn.prepareStatement(alterSettingsTable)) {
                // Run in this order so the settings table exists before the ALTER statement
                // touches it.
                ps1.execute();
                ps2.execute();
                ps3.execute();
                ps4.execute();
                plugin.getLogger().info("Database tables verified/created successfully.");
            } catch (SQLException e) {
                // A failing statement skips the ones after it, and the failure is only logged.
                plugin.getLogger().severe("Failed to create database tables: " + e.getMessage());
            }
        });
    }

    // --- Ignores ---
    public void loadIgnoreCache(UUID playerUuid) {
        // Builds the whole set off-thread and publishes it with a single put, so readers see
        // either no entry or the complete loaded list.
        CompletableFuture.runAsync(() -> {
            String query = "SELECT ignored_uuid FROM olachat_ignores WHERE ignorer_uuid = ?";
            try (Connection conn = plugin.getDataSource().getConnection();
                    PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // A concurrent set, since chat threads read it while /ignore changes it.
                    Set<UUID> ignores = ConcurrentHashMap.newKeySet();
                    while (rs.next()) {
                        ignores.add(UUID.fromString(rs.getString("ignored_uuid")));
                    }
                    // Replaces any set already stored for this player.
                    ignoreCache.put(playerUuid, ignores);
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Error loading ignore cache: " + e.getMessage());
            }
        });
    }

    public void unloadIgnoreCache(UUID playerUuid) {
        ignoreCache.remove(playerUuid);
    }

    public boolean isCachedIgnored(UUID viewerUuid, UUID senderUuid) {
        // A viewer with no loaded set counts as ignoring nobody. The stored answer is then handed
        // to AsyncOlaIgnoreCheckEvent listeners, and the method returns whatever the event reports
        // after they run.
        boolean dbIgnored = ignoreCache.getOrDefault(viewerUuid, Collections.emptySet()).contains(senderUuid);
        AsyncOlaIgnoreCheckEvent event = new AsyncOlaIgnoreCheckEvent(senderUuid, viewerUuid, dbIgnored);
        // callEvent runs the listeners on the calling thread before returning.
        Bukkit.getPluginManager().callEvent(event);
        return event.isIgnored();
    }

    /**
     * Queries the database directly, bypassing both the cache and the ignore-check event; an SQL
     * error reads as not ignored.
     */
    public CompletableFuture<Boolean> isIgnored(UUID ignorer, UUID ignored) {
        return CompletableFuture.supplyAsync(() -> {
            String query = "SELECT 1 FROM olachat_ignores WHERE ignorer_uuid = ? AND ignored_uuid = ?";
            try (Connection conn = plugin.getDataSource().getConnection();
                    PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, ignorer.toString());
                ps.setString(2, ignored.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Error checking ignore status: " + e.getMessage());
                return false;
            }
        });
    }

    public void addIgnore(UUID ignorer, UUID ignored) {
        // The in-memory set is only updated when the ignorer's list is loaded; otherwise the
        // database row alone records it until loadIgnoreCache reads it back.
        if (ignoreCache.containsKey(ignorer)) {
            ignoreCache.get(ignorer).add(ignored);
        }

        // runTask moves the event to the main server thread on a later tick, so listeners run
        // there whatever thread calls this method.
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getPluginManager()
                .callEvent(new OlaIgnoreUpdateEvent(ignorer, ignored, true)));

        CompletableFuture.runAsync(() -> {
            // INSERT IGNORE skips a row that already exists under the (ignorer, ignored) primary
            // key, so adding the same pair twice leaves one row.
            String query = "INSERT IGNORE INTO olachat_ignores (ignorer_uuid, ignored_uuid) VALUES (?, ?)";
            try (Connection conn = plugin.getDataSource().getConnection();
                    PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, ignorer.toString());
                ps.setString(2, ignored.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Error adding ignore: " + e.getMessage());
            }
        });
    }

    public void removeIgnore(UUID ignorer, UUID ignored) {
        // Same rule as addIgnore: an unloaded ignorer only gets the database delete.
        if (ignoreCache.containsKey(ignorer)) {
            ignoreCache.get(ignorer).remove(ignored);
        }

        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getPluginManager()
                .callEvent(new OlaIgnoreUpdateEvent(ignorer, ignored, false)));

        CompletableFuture.runAsync(() -> {
            // Deleting a pair that is not stored affects no rows and raises no error.
            String query = "DELETE FROM olachat_ignores WHERE ignorer_uuid = ? AND ignored_uuid = ?";
            try (Connection conn = plugin.getDataSource().getConnection();
                    PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, ignorer.toString());
                ps.setString(2, ignored.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Error removing ignore: " + e.getMessage());
            }
        });
    }

    // --- Settings ---
    public void loadSettingsCache(UUID playerUuid) {
        CompletableFuture.runAsync(() -> {
            String selectQuery = "SELECT receive_pms, mention_sounds, social_spy FROM olachat_settings WHERE uuid = ?";
            String insertQuery = "INSERT IGNORE INTO olachat_settings (uuid, receive_pms, mention_sounds, social_spy) VALUES (?, true, true, false)";
            // Both statements share one connection, so the insert completes before the select
            // runs.
            try (Connection conn = plugin.getDataSource().getConnection()) {
                // Insert default if not exists
                try (PreparedStatement insertPs = conn.prepareStatement(insertQuery)) {
                    insertPs.setString(1, playerUuid.toString());
                    // Guarantees a row exists before the select; INSERT IGNORE leaves an existing
                    // player's stored values untouched.
                    insertPs.executeUpdate();
                }

                try (PreparedStatement selectPs = conn.prepareStatement(selectQuery)) {
                    selectPs.setString(1, playerUuid.toString());
                    try (ResultSet rs = selectPs.executeQuery()) {
                        // If no row comes back, the three caches stay empty for this player and
                        // readers use their defaults.
                        if (rs.next()) {
                            pmsCache.put(playerUuid, rs.getBoolean("receive_pms"));
                            soundsCache.put(playerUuid, rs.getBoolean("mention_sounds"));
                            spyCache.put(playerUuid, rs.getBoolean("social_spy"));
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Error loading settings cache: " + e.getMessage());
            }
        });
    }

    public void unloadSettingsCache(UUID playerUuid) {
        // commandSpyCache is not touched here, so a command-spy flag stays set after settings are
        // unloaded.
        pmsCache.remove(playerUuid);
        soundsCache.remove(playerUuid);
        spyCache.remove(playerUuid);
    }

    public boolean hasSoundsEnabled(UUID playerUuid) {
        // Defaults to true, the same as the mention_sounds column default, for a player with no
        // entry.
        return soundsCache.getOrDefault(playerUuid, true);
    }

    public CompletableFuture<Boolean> acceptsPms(UUID targetUuid) {
        // A cache hit gives an already-completed future, so thenAccept callbacks run at once on
        // the caller's thread; a miss queries on the async pool.
        if (pmsCache.containsKey(targetUuid)) {
            return CompletableFuture.completedFuture(pmsCache.get(targetUuid));
        }

        return CompletableFuture.supplyAsync(() -> {
            String query = "SELECT receive_pms FROM olachat_settings WHERE uuid = ?";
            try (Connection conn = plugin.getDataSource().getConnection();
                    PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, targetUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getBoolean("receive_pms");
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Error checking PM status: " + e.getMessage());
            }
            // Reached when no row exists or the query failed; both cases count as accepting PMs,
            // the same as the column default.
            return true; // Default true if no record
        });
    }

    public void togglePms(UUID playerUuid, boolean state) {
        // state is the new value to store, not a request to invert it; callers compute the
        // negation themselves.
        pmsCache.put(playerUuid, state);

        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getPluginManager()
                .callEvent(new OlaSettingsUpdateEvent(
                        playerUuid,
                        OlaSettingsUpdateEvent.SettingType.RECEIVE_PMS,
                        state)));

        CompletableFuture.runAsync(() -> {
            // Changes only an existing row; with no settings row for the player, this affects
            // nothing and only the cache holds the value.
            String query = "UPDATE olachat_settings SET receive_pms = ? WHERE uuid = ?";
            try (Connection conn = plugin.getDataSource().getConnection();
                    PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setBoolean(1, state);
                ps.setString(2, playerUuid.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Error saving PM setting: " + e.getMessage());
            }
        });
    }

    public void toggleSounds(UUID playerUuid, boolean state) {
        soundsCache.put(playerUuid, state);

        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getPluginManager()
                .callEvent(new OlaSettingsUpdateEvent(
                        playerUuid,
                        OlaSettingsUpdateEvent.SettingType.MENTION_SOUNDS,
                        state)));

        CompletableFuture.runAsync(() -> {
            String query = "UPDATE olachat_settings SET mention_sounds = ? WHERE uuid = ?";
            try (Connection conn = plugin.getDataSource().getConnection();
                    PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setBoolean(1, state);
                ps.setString(2, playerUuid.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Error saving mention sound setting: " + e.getMessage());
            }
        });
    }

    public boolean isSpying(UUID playerUuid) {
        // Defaults to false, the same as the social_spy column default.
        return spyCache.getOrDefault(playerUuid, false);
    }

    public void setSpying(UUID playerUuid, boolean spying) {
        // Goes through toggleSpy, so the change is cached, announced through an event and saved to
        // the database.
        toggleSpy(playerUuid, spying);
    }

    public boolean isCommandSpying(UUID playerUuid) {
        return commandSpyCache.getOrDefault(playerUuid, false);
    }

    public void setCommandSpying(UUID playerUuid, boolean spying) {
        // Unlike setSpying, this changes only memory: no event is fired and nothing is written to
        // the database.
        commandSpyCache.put(playerUuid, spying);
    }

    public void toggleSpy(UUID playerUuid, boolean state) {
        spyCache.put(playerUuid, state);

        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getPluginManager()
                .callEvent(new OlaSettingsUpdateEvent(
                        playerUuid,
                        OlaSettingsUpdateEvent.SettingType.SOCIAL_SPY,
                        state)));

        CompletableFuture.runAsync(() -> {
            String query = "UPDATE olachat_settings SET social_spy = ? WHERE uuid = ?";
            try (Connection conn = plugin.getDataSource().getConnection();
                    PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setBoolean(1, state);
                ps.setString(2, playerUuid.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Error saving social spy setting: " + e.getMessage());
            }
        });
    }

    // --- History ---
    public void logChat(UUID uuid, String name, String server, String channel, String message) {
        // The time is taken once so the cached entry and the stored row share the same timestamp.
        long time = System.currentTimeMillis();
        ChatLog log = new ChatLog(uuid, name, server, channel, message, time);

        AsyncOlaChatLogEvent logEvent = new AsyncOlaChatLogEvent(log);
        // Listeners run on the caller's thread before anything is stored; cancelling the event
        // keeps the message out of both the cache and the table.
        Bukkit.getPluginManager().callEvent(logEvent);

        if (logEvent.isCancelled())
            return;

        // addFirst keeps the newest entry at the head of the deque.
        historyCache.computeIfAbsent(uuid, k -> new ConcurrentLinkedDeque<>()).addFirst(log);
        // Trims from the tail, the oldest end. Example: a player with 100 logs gets a 101st, size
        // is then 101 > 100, so removeLast drops the oldest and leaves 100.
        if (historyCache.get(uuid).size() > 100)
            historyCache.get(uuid).removeLast();

        CompletableFuture.runAsync(() -> {
            String query = "INSERT INTO olachat_history (uuid, name, server, channel, message, timestamp) VALUES (?, ?, ?, ?, ?, ?)";
            try (Connection conn = plugin.getDataSource().getConnection();
                    PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, name);
                ps.setString(3, server);
                ps.setString(4, channel);
                ps.setString(5, message);
                ps.setLong(6, time);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Error logging chat: " + e.getMessage());
            }
        });
    }

    public List<ChatLog> getCachedHistory(UUID uuid) {
        Deque<ChatLog> deque = historyCache.get(uuid);
        // Returns a new list, newest first, so changes to it do not reach the cache; a player with
        // no history gets an empty list.
        return deque != null ? new ArrayList<>(deque) : new ArrayList<>();
    }
}
