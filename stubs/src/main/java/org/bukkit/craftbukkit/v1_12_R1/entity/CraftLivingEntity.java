// Stand-in for org.bukkit.craftbukkit.v1_12_R1.entity.CraftLivingEntity (v1_12_R1); the stand-in server runs as v1_8_R2.
package org.bukkit.craftbukkit.v1_12_R1.entity;

import net.minecraft.server.v1_12_R1.EntityLiving;
import org.bukkit.craftbukkit.v1_12_R1.CraftServer;
import org.bukkit.entity.LivingEntity;

public class CraftLivingEntity extends CraftEntity implements LivingEntity {
    public CraftLivingEntity(CraftServer server, EntityLiving entity) { super(server, entity); }
    public EntityLiving getHandle() { return (EntityLiving) entity; }
    // only mobs (EntityInsentient) despawn when far away; armour stands and players never
    public void setRemoveWhenFarAway(boolean remove) {}
}
