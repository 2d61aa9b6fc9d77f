// Compile-only stand-in for org.bukkit.craftbukkit.v1_12_R1.entity.CraftArmorStand (v1_12_R1); the stand-in server runs as v1_8_R2.
package org.bukkit.craftbukkit.v1_12_R1.entity;

import net.minecraft.server.v1_12_R1.EntityArmorStand;
import org.bukkit.craftbukkit.v1_12_R1.CraftServer;
import org.bukkit.entity.ArmorStand;

public class CraftArmorStand extends CraftLivingEntity implements ArmorStand {
    public CraftArmorStand(CraftServer server, EntityArmorStand entity) { super(server, entity); }
    public EntityArmorStand getHandle() { return (EntityArmorStand) entity; }
}
