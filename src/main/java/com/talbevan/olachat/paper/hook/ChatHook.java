package com.talbevan.olachat.paper.hook;

import org.bukkit.entity.Player;

// Source of prefixes, suffixes and groups. Answers are never null ("" when none).
public interface ChatHook {
    String getName();
    String getPrefix(Player player);
    String getSuffix(Player player);
    String getGroup(Player player);
}
