// Stand-in for Bukkit's org.bukkit.inventory.EquipmentSlot (1.9+).
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
