// Compile-only stand-in for org.bukkit.craftbukkit.v1_12_R1.entity.CraftHumanEntity (v1_12_R1); the stand-in server runs as v1_8_R2.
package org.bukkit.craftbukkit.v1_12_R1.entity;

import net.minecraft.server.v1_12_R1.EntityHuman;
import org.bukkit.craftbukkit.v1_12_R1.CraftServer;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.PlayerInventory;

public class CraftHumanEntity extends CraftLivingEntity implements HumanEntity {
    public CraftHumanEntity(CraftServer server, EntityHuman entity) { super(server, entity); }
    public EntityHuman getHandle() { return (EntityHuman) entity; }
    /**
     * Always null in this stub, unlike CraftBukkit, which returns the human's player inventory.
     */
    public PlayerInventory getInventory() { return null; }
}
