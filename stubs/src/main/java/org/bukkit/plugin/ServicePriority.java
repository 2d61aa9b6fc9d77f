// Stand-in for Bukkit's org.bukkit.plugin.ServicePriority.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
