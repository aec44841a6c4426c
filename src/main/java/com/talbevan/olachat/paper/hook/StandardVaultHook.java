/*
 * Adapts a single Vault Chat service to the ChatHook contract, reading prefix, suffix and primary
 * group from it and replacing any null answer with an empty string.
 */
package com.talbevan.olachat.paper.hook;

import java.util.Objects;

import net.milkbowl.vault.chat.Chat;

import org.bukkit.entity.Player;

public class StandardVaultHook implements ChatHook {
    private final Chat chat;

    public StandardVaultHook(Chat chat) {
        this.chat = chat;
    }

    @Override public String getName() { return "Vault"; }
    @Override public String getPrefix(Player player) { return Objects.toString(chat.getPlayerPrefix(player), ""); }
    @Override public String getSuffix(Player player) { return Objects.toString(chat.getPlayerSuffix(player), ""); }
    @Override public String getGroup(Player player) { return Objects.toString(chat.getPrimaryGroup(player), ""); }
}
