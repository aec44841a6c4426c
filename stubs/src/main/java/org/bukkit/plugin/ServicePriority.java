// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit.plugin;

public enum ServicePriority { Normal }
