package com.talbevan.olachat.paper.api.placeholder;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;

// Builds tags per chat line, knowing who sent it and who will see it.
public interface DynamicTagProvider {
    TagResolver getResolver(String senderName, Player viewer);
}
