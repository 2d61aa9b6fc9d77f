// Compile-only stand-in for org.bukkit.craftbukkit.v1_10_R1.CraftWorld (v1_10_R1); the stand-in server runs as v1_8_R2.
package org.bukkit.craftbukkit.v1_10_R1;

import net.minecraft.server.v1_10_R1.Entity;
import net.minecraft.server.v1_10_R1.WorldServer;
import org.bukkit.World;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import standin.inert.InertWorld;

public class CraftWorld extends InertWorld implements World {
    public WorldServer getHandle() { return null; }
    public <T extends org.bukkit.entity.Entity> T addEntity(Entity entity, SpawnReason reason) { return null; }
}
