// Compile-only stand-in for org.bukkit.craftbukkit.v1_9_R1.entity.CraftPlayer (v1_9_R1); the stand-in server runs as v1_8_R2.
package org.bukkit.craftbukkit.v1_9_R1.entity;

import net.minecraft.server.v1_9_R1.EntityPlayer;
import org.bukkit.craftbukkit.v1_9_R1.CraftServer;
import org.bukkit.entity.Player;

public class CraftPlayer extends CraftHumanEntity implements Player {
    public CraftPlayer(CraftServer server, EntityPlayer entity) { super(server, entity); }
    public EntityPlayer getHandle() { return (EntityPlayer) entity; }
}
