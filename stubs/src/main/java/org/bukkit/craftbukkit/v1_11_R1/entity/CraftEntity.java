// Compile-only stand-in for org.bukkit.craftbukkit.v1_11_R1.entity.CraftEntity (v1_11_R1); the stand-in server runs as v1_8_R2.
package org.bukkit.craftbukkit.v1_11_R1.entity;

import net.minecraft.server.v1_11_R1.Entity;
import org.bukkit.craftbukkit.v1_11_R1.CraftServer;
import standin.inert.InertEntity;

public class CraftEntity extends InertEntity implements org.bukkit.entity.Entity {
    protected final CraftServer server;
    protected Entity entity;

    public CraftEntity(CraftServer server, Entity entity) { this.server = server; this.entity = entity; }
    public Entity getHandle() { return entity; }
}
