/*
 * Fetches prefix, suffix and primary group from the OlaVault Chat and Permissions services
 * registered in Bukkit's services manager. Each answer becomes an empty string when the service is
 * missing or returns null, so callers never see null.
 */
package com.talbevan.olachat.paper.hook;

import com.talbevan.olavault.api.Chat;
import com.talbevan.olavault.api.Permissions;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Looks the OlaVault services up on every call, since they may register after OlaChat enabled.
 */
public class FallbackHook implements ChatHook {

    /**
     * Returns the provider currently registered for the type, or null when there is none.
     */
    private static <T> T service(Class<T> type) {
        RegisteredServiceProvider<T> rsp = Bukkit.getServicesManager().getRegistration(type);
        return rsp == null ? null : rsp.getProvider();
    }

    @Override public String getName() { return "Fallback"; }

    @Override
    public String getPrefix(Player player) {
        Chat chat = service(Chat.class);
        return chat == null ? "" : Objects.toString(chat.getPlayerPrefix(player), "");
    }

    @Override
    public String getSuffix(Player player) {
        Chat chat = service(Chat.class);
        return chat == null ? "" : Objects.toString(chat.getPlayerSuffix(player), "");
    }

    @Override
    public String getGroup(Player player) {
        Permissions perms = service(Permissions.class);
        return perms == null ? "" : Objects.toString(perms.getPrimaryGroup(player), "");
    }
}
