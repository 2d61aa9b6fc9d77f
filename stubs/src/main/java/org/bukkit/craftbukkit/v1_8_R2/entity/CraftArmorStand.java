// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_8_R2.entity.CraftArmorStand: equipment and poses of an EntityArmorStand.
package org.bukkit.craftbukkit.v1_8_R2.entity;

import net.minecraft.server.v1_8_R2.EntityArmorStand;
import net.minecraft.server.v1_8_R2.Vector3f;

import org.bukkit.craftbukkit.v1_8_R2.CraftServer;
import org.bukkit.craftbukkit.v1_8_R2.inventory.CraftItemStack;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

public class CraftArmorStand extends CraftLivingEntity implements ArmorStand {
    public CraftArmorStand(CraftServer server, EntityArmorStand entity) { super(server, entity); }

    @Override
    public EntityArmorStand getHandle() { return (EntityArmorStand) entity; }

    @Override
    public EntityType getType() { return EntityType.ARMOR_STAND; }

    /**
     * Returns a copy, so changes to it do not reach the stand; CraftBukkit hands back a mirror
     * that does.
     */
    @Override
    public ItemStack getEquipmentItem(int slot) { return CraftItemStack.asBukkitCopy(getHandle().getEquipment(slot)); }

    @Override
    public void setEquipmentItem(int slot, ItemStack item) { getHandle().setEquipment(slot, CraftItemStack.asNMSCopy(item)); }

    public ItemStack getHelmet() { return getEquipmentItem(4); }

    public void setHelmet(ItemStack item) { setEquipmentItem(4, item); }

    public ItemStack getChestplate() { return getEquipmentItem(3); }

    public void setChestplate(ItemStack item) { setEquipmentItem(3, item); }

    public ItemStack getLeggings() { return getEquipmentItem(2); }

    public void setLeggings(ItemStack item) { setEquipmentItem(2, item); }

    public ItemStack getBoots() { return getEquipmentItem(1); }

    public void setBoots(ItemStack item) { setEquipmentItem(1, item); }

    private EulerAngle pose(int part) {
        Vector3f v = getHandle().pose(part);
        return new EulerAngle(Math.toRadians(v.getX()), Math.toRadians(v.getY()), Math.toRadians(v.getZ()));
    }

    private void pose(int part, EulerAngle a) {
        getHandle().setPose(part, new Vector3f((float) Math.toDegrees(a.getX()), (float) Math.toDegrees(a.getY()), (float) Math.toDegrees(a.getZ())));
    }

    public EulerAngle getHeadPose() { return pose(0); }

    public void setHeadPose(EulerAngle pose) { pose(0, pose); }

    public EulerAngle getBodyPose() { return pose(1); }

    public void setBodyPose(EulerAngle pose) { pose(1, pose); }

    public EulerAngle getLeftArmPose() { return pose(2); }

    public void setLeftArmPose(EulerAngle pose) { pose(2, pose); }

    public EulerAngle getRightArmPose() { return pose(3); }

    public void setRightArmPose(EulerAngle pose) { pose(3, pose); }

    public EulerAngle getLeftLegPose() { return pose(4); }

    public void setLeftLegPose(EulerAngle pose) { pose(4, pose); }

    public EulerAngle getRightLegPose() { return pose(5); }

    public void setRightLegPose(EulerAngle pose) { pose(5, pose); }

    public boolean isVisible() { return !getHandle().isInvisible(); }

    public void setVisible(boolean visible) { getHandle().setInvisible(!visible); }

    public boolean isSmall() { return getHandle().isSmall(); }

    public void setSmall(boolean small) { getHandle().setSmall(small); }
}
