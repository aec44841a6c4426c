// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit;

public enum Sound { ENTITY_EXPERIENCE_ORB_PICKUP, BLOCK_NOTE_BLOCK_PLING }
