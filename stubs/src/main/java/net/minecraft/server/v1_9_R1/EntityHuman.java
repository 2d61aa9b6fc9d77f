// Compile-only stand-in for net.minecraft.server.v1_9_R1.EntityHuman (v1_9_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R1;

import org.bukkit.craftbukkit.v1_9_R1.entity.CraftHumanEntity;

public class EntityHuman extends EntityLiving {
    public PlayerAbilities abilities;
    public Container activeContainer;
    public int expLevel;

    public EntityHuman(World world) { super(world); }
    /**
     * Null here; the real method returns the human's Bukkit wrapper.
     */
    public CraftHumanEntity getBukkitEntity() { return null; }
    public void openTileEntity(ITileEntityContainer container) {}
    public void closeInventory() {}
    public void levelDown(int levels) {}
    public void drop(ItemStack stack, boolean all) {}
}
