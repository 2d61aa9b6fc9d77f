// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.EntityHuman: abilities, levels, inventory, containers, dropping.
package net.minecraft.server.v1_8_R2;

import java.util.Random;
import java.util.UUID;

import org.bukkit.craftbukkit.v1_8_R2.entity.CraftHumanEntity;

/**
 * A human entity's inventory, containers, abilities and experience, and its item throwing.
 */
public abstract class EntityHuman extends EntityLiving {
    public PlayerInventory inventory = new PlayerInventory(this);
    public Container defaultContainer, activeContainer;
    public PlayerAbilities abilities = new PlayerAbilities();
    public int expLevel, expTotal;
    public float exp;
    protected final String name;

    public EntityHuman(World world, UUID id, String name) {
        super(world);
        uniqueID = id;
        this.name = name;
    }

    @Override
    public CraftHumanEntity getBukkitEntity() { return (CraftHumanEntity) super.getBukkitEntity(); }

    @Override
    public String getName() { return name; }

    // riding offset
    @Override
    public double am() { return -0.35D; }

    @Override
    public double getHeadHeight() { return 1.62D; }

    public Random bc() { return random; }

    public void levelDown(int levels) {
        expLevel += levels;
        if (expLevel < 0) {
            expLevel = 0;
            exp = 0.0F;
            expTotal = 0;
        }
    }

    @Override
    public boolean isInvulnerable(DamageSource source) { return super.isInvulnerable(source) || abilities.isInvulnerable && source != DamageSource.OUT_OF_WORLD; }

    public void openTileEntity(ITileEntityContainer container) {}

    public void closeInventory() {
        if (activeContainer != null) activeContainer.b(this);
        activeContainer = defaultContainer;
    }

    // throws a stack in front of the human; CraftBukkit fires PlayerDropItemEvent for players
    public EntityItem drop(ItemStack item, boolean all) {
        if (item == null || item.count == 0) return null;
        EntityItem entity = new EntityItem(world, locX, locY + getHeadHeight() - 0.30000001192092896D, locZ, item);
        entity.pickupDelay = 40;
        float sinYaw = MathHelper.sin(yaw * 0.017453292F), cosYaw = MathHelper.cos(yaw * 0.017453292F), cosPitch = MathHelper.cos(pitch * 0.017453292F);
        // Minecraft adds a small random spread to a thrown stack's motion; here it follows yaw and
        // pitch alone.
        entity.motX = -sinYaw * cosPitch * 0.3F;
        entity.motZ = cosYaw * cosPitch * 0.3F;
        entity.motY = -MathHelper.sin(pitch * 0.017453292F) * 0.3F + 0.1F;
        if (!dropEvent(entity)) return null;
        world.addEntity(entity);
        return entity;
    }

    protected boolean dropEvent(EntityItem item) { return true; }
}
