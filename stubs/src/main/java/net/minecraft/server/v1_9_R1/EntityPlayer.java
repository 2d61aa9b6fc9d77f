// Compile-only stand-in for net.minecraft.server.v1_9_R1.EntityPlayer (v1_9_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R1;

import org.bukkit.craftbukkit.v1_9_R1.entity.CraftPlayer;

public class EntityPlayer extends EntityHuman {
    public EntityPlayer(World world) { super(world); }
    public CraftPlayer getBukkitEntity() { return null; }
}
