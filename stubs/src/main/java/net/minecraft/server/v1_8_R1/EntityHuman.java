// Compile-only stand-in for net.minecraft.server.v1_8_R1.EntityHuman (v1_8_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R1;

import java.util.Random;
import org.bukkit.craftbukkit.v1_8_R1.entity.CraftHumanEntity;

public class EntityHuman extends EntityLiving {
    public PlayerAbilities abilities;
    public int expLevel;
    public Container activeContainer;

    public EntityHuman(World world) { super(world); }
    public CraftHumanEntity getBukkitEntity() { return null; }
    public void closeInventory() {}
    /**
     * levelDown leaves expLevel unchanged here; the real one adds its argument.
     */
    public void levelDown(int levels) {}
    public Random bb() { return null; }
    public void drop(ItemStack stack, boolean all) {}
    public void openTileEntity(ITileEntityContainer container) {}
}
