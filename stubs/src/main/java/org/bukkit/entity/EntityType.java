// Stand-in for Bukkit's org.bukkit.entity.EntityType (the kinds the stand-in server makes).
package org.bukkit.entity;

public enum EntityType { DROPPED_ITEM, ARMOR_STAND, PLAYER, UNKNOWN }
