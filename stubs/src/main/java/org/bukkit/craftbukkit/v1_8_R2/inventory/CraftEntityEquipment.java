// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_8_R2.inventory.CraftEntityEquipment: a living entity's hand and armour (1.8 has no off hand).
package org.bukkit.craftbukkit.v1_8_R2.inventory;

import org.bukkit.craftbukkit.v1_8_R2.entity.CraftLivingEntity;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public class CraftEntityEquipment implements EntityEquipment {
    private final CraftLivingEntity entity;

    public CraftEntityEquipment(CraftLivingEntity entity) { this.entity = entity; }

    public ItemStack getItemInHand() { return entity.getEquipmentItem(0); }

    public void setItemInHand(ItemStack stack) { entity.setEquipmentItem(0, stack); }

    public ItemStack getItemInMainHand() { return getItemInHand(); }

    public void setItemInMainHand(ItemStack item) { setItemInHand(item); }

    public ItemStack getItemInOffHand() { return null; }

    public void setItemInOffHand(ItemStack item) { throw new UnsupportedOperationException("Minecraft 1.8 has no off hand"); }

    public ItemStack getHelmet() { return entity.getEquipmentItem(4); }

    public void setHelmet(ItemStack helmet) { entity.setEquipmentItem(4, helmet); }

    public ItemStack getChestplate() { return entity.getEquipmentItem(3); }

    public void setChestplate(ItemStack chestplate) { entity.setEquipmentItem(3, chestplate); }

    public ItemStack getLeggings() { return entity.getEquipmentItem(2); }

    public void setLeggings(ItemStack leggings) { entity.setEquipmentItem(2, leggings); }

    public ItemStack getBoots() { return entity.getEquipmentItem(1); }

    public void setBoots(ItemStack boots) { entity.setEquipmentItem(1, boots); }

    public void clear() {
        for (int i = 0; i < 5; i++) entity.setEquipmentItem(i, null);
    }

    public Entity getHolder() { return entity; }
}
