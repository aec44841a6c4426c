/*
 * Reads prefix, suffix and primary group from OlaVault service objects passed in at construction,
 * turning null answers into empty strings. Without a permissions service the group is always
 * empty.
 */
package com.talbevan.olachat.paper.hook;

import com.talbevan.olavault.api.Chat;
import com.talbevan.olavault.api.Permissions;

import java.util.Objects;

import org.bukkit.entity.Player;

public class OlaVaultHook implements ChatHook {
    /**
     * Must be non-null, because the prefix and suffix methods call it without a check.
     */
    private final Chat chat;
    private final Permissions perms; // may be null

    public OlaVaultHook(Chat chat, Permissions perms) {
        this.chat = chat;
        this.perms = perms;
    }

    @Override public String getName() { return "OlaVault"; }
    @Override public String getPrefix(Player player) { return Objects.toString(chat.getPlayerPrefix(player), ""); }
    @Override public String getSuffix(Player player) { return Objects.toString(chat.getPlayerSuffix(player), ""); }
    @Override public String getGroup(Player player) { return perms == null ? "" : Objects.toString(perms.getPrimaryGroup(player), ""); }
}
