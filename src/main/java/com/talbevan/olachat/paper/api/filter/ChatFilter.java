/*
 * Single-method filter contract: it takes the sender and the text and returns either allowed text
 * or a cancellation.
 */
package com.talbevan.olachat.paper.api.filter;

import org.bukkit.entity.Player;

public interface ChatFilter {
    FilterResult process(Player sender, String message);
}
