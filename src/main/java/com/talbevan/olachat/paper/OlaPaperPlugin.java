/*
 * Plugin entry point that reads the config, picks a prefix and group hook, connects Redis and the
 * MariaDB pool, then builds the managers, listeners, commands and the timed broadcaster that share
 * this instance through its getters. onEnable runs these steps in a fixed order: a failed Redis
 * connection only turns Redis off, but a failed database connection disables the plugin and
 * returns before any manager, listener or command exists. onDisable marks local players offline in
 * Redis and then closes Redis and the pool. Other classes reach the shared state through the
 * getters at the end, some of which may return null.
 */
package com.talbevan.olachat.paper;

import com.talbevan.olachat.libs.hikari.HikariConfig;
import com.talbevan.olachat.libs.hikari.HikariDataSource;
import com.talbevan.olachat.paper.cache.ChatCache;
import com.talbevan.olachat.paper.channels.ChannelManager;
import com.talbevan.olachat.paper.commands.BroadcastCommand;
import com.talbevan.olachat.paper.commands.CommandSpyCommand;
import com.talbevan.olachat.paper.commands.IgnoreCommand;
import com.talbevan.olachat.paper.commands.MsgCommand;
import com.talbevan.olachat.paper.commands.ReplyCommand;
import com.talbevan.olachat.paper.commands.SpyCommand;
import com.talbevan.olachat.paper.commands.ToggleMentionCommand;
import com.talbevan.olachat.paper.commands.TogglePMCommand;
import com.talbevan.olachat.paper.database.DataManager;
import com.talbevan.olachat.paper.hook.ChatHook;
import com.talbevan.olachat.paper.hook.FallbackHook;
import com.talbevan.olachat.paper.hook.OlaVaultHook;
import com.talbevan.olachat.paper.hook.StandardVaultHook;
import com.talbevan.olachat.paper.listener.ChatListener;
import com.talbevan.olachat.paper.listener.CommandSpyListener;
import com.talbevan.olachat.paper.listener.ConnectionListener;
import com.talbevan.olachat.paper.listener.OlaVaultListener;
import com.talbevan.olachat.paper.redis.RedisManager;
import com.talbevan.olachat.paper.tasks.AutoBroadcaster;
import com.talbevan.olavault.api.Permissions;

import net.milkbowl.vault.chat.Chat;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class OlaPaperPlugin extends JavaPlugin {

    /**
     * Stays null when Redis is turned off in the config or when the RedisManager constructor
     * threw, so onDisable and callers check it before use.
     */
    private RedisManager redisManager;
    private HikariDataSource dataSource;
    private ChatCache chatCache;
    private DataManager dataManager;
    private ChannelManager channelManager;
    private ChatHook chatHook;
    private String serverName;
    /**
     * Starts from the config but is set to false if the Redis connection fails, so later code
     * should read isRedisEnabled rather than the config value.
     */
    private boolean redisEnabled;
    /**
     * Filled only by setupVault and independent of chatHook, which may hold a different provider
     * chosen by vault-provider.
     */
    private Chat vaultChat = null;

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists, so every getConfig read below sees
        // either the user's values or the defaults given inline.
        saveDefaultConfig();

        this.serverName = getConfig().getString("server-name", "global");
        this.redisEnabled = getConfig().getBoolean("redis.enabled", true);

        // Setup Prefix Hook
        setupChatHook();

        // Initialize Chat Cache
        this.chatCache = new ChatCache(this);

        // Detect PlaceholderAPI
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            getLogger().info("PlaceholderAPI found! Placeholders enabled.");
        }

        // Soft warning if standard Vault is installed but OlaVault is not
        boolean hasVault = Bukkit.getPluginManager().getPlugin("Vault") != null;
        boolean hasOlaVault = Bukkit.getPluginManager().getPlugin("OlaVault") != null;
        if (hasVault && !hasOlaVault) {
            getLogger().warning("=========================================================");
            getLogger().warning("Vault is installed, but OlaVault is not found!");
            getLogger().warning("OlaVault is our custom API version of Vault and is highly");
            getLogger().warning("recommended to be used over standard Vault.");
            getLogger().warning("=========================================================");
        }

        // Detect Vault
        if (setupVault()) {
            getLogger().info("Vault found! Native Vault integration enabled.");
        } else {
            getLogger().info("Vault not found. Relying solely on OlaPermissions API.");
        }

        // Initialize Redis if enabled
        if (redisEnabled) {
            // When setupRedis fails, redisManager stays null and the flag is cleared, so the rest
            // of startup and every isRedisEnabled caller run in local-only mode.
            if (!setupRedis()) {
                getLogger().warning("Redis failed to connect. Falling back to local chat only.");
                redisEnabled = false;
            }
        }

        // Initialize Database
        if (!setupDatabase()) {
            // Returning here leaves dataManager, channelManager and every listener and command
            // unset, so their getters return null while the plugin is being disabled.
            getLogger().severe("Disabling OlaChat due to Database connection failure.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Initialize Managers
        this.dataManager = new DataManager(this);
        this.channelManager = new ChannelManager(this);
        // Channels are loaded right after the manager exists and before ChatListener is
        // registered, so chat events arrive only once the channels are in place.
        this.channelManager.loadChannelsFromConfig();

        // Register Events
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        getServer().getPluginManager().registerEvents(new ConnectionListener(this), this);
        getServer().getPluginManager().registerEvents(new CommandSpyListener(this), this);
        // OlaVaultListener is registered only when the OlaVault plugin is present, whichever hook
        // setupChatHook picked.
        if (Bukkit.getPluginManager().getPlugin("OlaVault") != null) {
            getServer().getPluginManager().registerEvents(new OlaVaultListener(this), this);
        }

        // Register Commands
        getCommand("msg").setExecutor(new MsgCommand(this));
        getCommand("reply").setExecutor(new ReplyCommand(this));
        getCommand("ignore").setExecutor(new IgnoreCommand(this));
        getCommand("togglepm").setExecutor(new TogglePMCommand(this));
        getCommand("togglemention").setExecutor(new ToggleMentionCommand(this));
        getCommand("spy").setExecutor(new SpyCommand(this));
        getCommand("commandspy").setExecutor(new CommandSpyCommand(this));
        getCommand("broadcast").setExecutor(new BroadcastCommand(this));

        // Start Auto Broadcaster
        long interval = getConfig().getLong("broadcaster.interval", 300) * 20;
        // The same value is used as the initial delay and as the period, so the first broadcast
        // runs one full interval after startup, off the main thread.
        new AutoBroadcaster(this).runTaskTimerAsynchronously(this, interval, interval);

        getLogger().info("OlaChat Enabled! (Provider: " + chatHook.getName() + " | Server: " + serverName + ")");
    }

    @Override
    public void onDisable() {
        // Clean up any lingering online statuses on reload/disable
        if (redisManager != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // join blocks until each offline update finishes, so all of them are written
                // before shutdown below closes the connection.
                redisManager.setPlayerOnline(player.getName(), false).join();
            }
            redisManager.shutdown();
            getLogger().info("Redis connection closed.");
        }

        // Close Database Pool
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            getLogger().info("MariaDB pool closed.");
        }
    }

    public void setupChatHook() {
        // Uppercasing makes the mode case-insensitive, so "auto" and "Auto" both match AUTO. Any
        // value other than OLAVAULT, VAULT or AUTO skips both hooks and ends at FallbackHook.
        String mode = getConfig().getString("vault-provider", "AUTO").toUpperCase();

        // 1. Try OlaVault (OlaPermissions) if requested
        if ((mode.equals("OLAVAULT") || mode.equals("AUTO")) && setupOlaVault()) {
            getLogger().info("Hooked into OlaVault successfully!");
            return;
        }

        // 2. Try Standard Vault if requested
        if ((mode.equals("VAULT") || mode.equals("AUTO")) && setupStandardVault()) {
            getLogger().info("Hooked into standard Vault successfully!");
            return;
        }

        // 3. Fallback to direct OlaPermissions lookups
        this.chatHook = new FallbackHook();
        getLogger().info("Using direct OlaPermissions fallback for prefixes and groups.");
    }

    private boolean setupOlaVault() {
        // Either OlaPermissions or OlaVault being loaded is enough to go on and look up the
        // services.
        if (getServer().getPluginManager().getPlugin("OlaPermissions") == null &&
                getServer().getPluginManager().getPlugin("OlaVault") == null) {
            return false;
        }

        RegisteredServiceProvider<com.talbevan.olavault.api.Chat> chatRsp = getServer().getServicesManager().getRegistration(com.talbevan.olavault.api.Chat.class);
        RegisteredServiceProvider<Permissions> permRsp = getServer().getServicesManager().getRegistration(Permissions.class);

        // The Chat service is required, but the Permissions service is optional and is passed as
        // null when it is not registered.
        if (chatRsp != null) {
            this.chatHook = new OlaVaultHook(chatRsp.getProvider(), permRsp != null ? permRsp.getProvider() : null);
            return true;
        }
        return false;
    }

    private boolean setupStandardVault() {
        // A loaded Vault plugin is not enough on its own; a Chat provider must also be registered,
        // or this returns false and the fallback is used.
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }

        RegisteredServiceProvider<Chat> rsp = getServer().getServicesManager().getRegistration(Chat.class);
        if (rsp != null) {
            this.chatHook = new StandardVaultHook(rsp.getProvider());
            return true;
        }
        return false;
    }

    private boolean setupRedis() {
        String host = getConfig().getString("redis.host", "127.0.0.1");
        int port = getConfig().getInt("redis.port", 6379);
        // An empty string is the default password, passed to RedisManager as is.
        String password = getConfig().getString("redis.password", "");

        try {
            // Any exception from the constructor, including a failed connection attempt inside it,
            // is turned into a false return, and the caller then runs without Redis.
            this.redisManager = new RedisManager(this, host, port, password);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean setupDatabase() {
        String host = getConfig().getString("database.host", "127.0.0.1");
        int port = getConfig().getInt("database.port", 3306);
        String name = getConfig().getString("database.name", "olachat");
        String username = getConfig().getString("database.username", "ola");
        String password = getConfig().getString("database.password", "admin");

        try {
            HikariConfig config = new HikariConfig();

            try {
                // Loading the bundled driver class runs its static initializer, which registers it
                // with JDBC. A missing class is only printed, and pool creation below still goes
                // ahead.
                Class.forName("com.talbevan.olachat.libs.mariadb.jdbc.Driver");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            config.setJdbcUrl("jdbc:mariadb://" + host + ":" + port + "/" + name);
            config.setUsername(username);
            config.setPassword(password);

            // Connection pool tweaks
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
            config.addDataSourceProperty("useServerPrepStmts", "true");
            // At most 10 pooled connections, and a borrower waits up to 10000 ms for one before
            // the pool throws.
            config.setMaximumPoolSize(10);
            config.setConnectionTimeout(10000); // 10s timeout

            // Building the HikariDataSource starts the pool here, so a bad host or bad credentials
            // surface as an exception caught below and disable the plugin.
            this.dataSource = new HikariDataSource(config);
            getLogger().info("Successfully connected to MariaDB.");
            return true;
        } catch (Exception e) {
            getLogger().severe("Failed to connect to MariaDB! " + e.getMessage());
            return false;
        }
    }

    private boolean setupVault() {
        // Runs separately from setupStandardVault and sets vaultChat, not chatHook, so
        // getVaultChat may be non-null even when another hook was chosen.
        if (getServer().getPluginManager().getPlugin("Vault") == null) return false;
        RegisteredServiceProvider<Chat> rsp = getServer().getServicesManager().getRegistration(Chat.class);
        if (rsp == null) return false;
        vaultChat = rsp.getProvider();
        return vaultChat != null;
    }

    /**
     * The getters return the fields as they are. Redis, database and manager getters return null
     * if startup stopped early or Redis is off.
     */
    public ChatHook getChatHook() { return chatHook; }
    public RedisManager getRedisManager() { return redisManager; }
    public HikariDataSource getDataSource() { return dataSource; }
    public ChatCache getChatCache() { return chatCache; }
    public DataManager getDataManager() { return dataManager; }
    public ChannelManager getChannelManager() { return channelManager; }
    public String getServerName() { return serverName; }
    public boolean isRedisEnabled() { return redisEnabled; }
    public Chat getVaultChat() { return vaultChat; }
}
