// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_8_R2.entity.CraftLivingEntity: health, equipment, air, effects.
package org.bukkit.craftbukkit.v1_8_R2.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.v1_8_R2.DamageSource;
import net.minecraft.server.v1_8_R2.EntityLiving;
import net.minecraft.server.v1_8_R2.GenericAttributes;

import org.bukkit.craftbukkit.v1_8_R2.CraftServer;
import org.bukkit.craftbukkit.v1_8_R2.inventory.CraftEntityEquipment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class CraftLivingEntity extends CraftEntity implements LivingEntity {
    /**
     * Equipment lives in this array of clones, not on the NMS entity, unlike CraftBukkit, whose
     * equipment reads and writes the entity's own slots.
     */
    private final ItemStack[] equipment = new ItemStack[5];
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();

    public CraftLivingEntity(CraftServer server, EntityLiving entity) { super(server, entity); }

    @Override
    public EntityLiving getHandle() { return (EntityLiving) entity; }

    // equipment slot 0 hand, 1 boots, 2 leggings, 3 chestplate, 4 helmet
    public ItemStack getEquipmentItem(int slot) { return equipment[slot]; }

    public void setEquipmentItem(int slot, ItemStack item) { equipment[slot] = item == null ? null : item.clone(); }

    public EntityEquipment getEquipment() { return new CraftEntityEquipment(this); }

    public int getRemainingAir() { return getHandle().airTicks; }

    public void setRemainingAir(int ticks) { getHandle().airTicks = ticks; }

    /**
     * Effects are only kept in the local map and never reach the NMS entity, whereas CraftBukkit
     * adds them to the entity itself.
     */
    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        if (effects.containsKey(effect.getType()) && !force) return false;
        effects.put(effect.getType(), effect);
        return true;
    }

    // only mobs (EntityInsentient) despawn when far away; armour stands and players never
    public boolean getRemoveWhenFarAway() { return false; }

    public void setRemoveWhenFarAway(boolean remove) {}

    public void damage(double amount) { getHandle().damageEntity(DamageSource.GENERIC, (float) amount); }

    public double getHealth() { return getHandle().getHealth(); }

    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth());
        getHandle().setHealth((float) health);
        // Calls die at zero health for every living entity, whereas CraftBukkit does this only
        // when the entity is a player.
        if (health == 0) getHandle().die(DamageSource.GENERIC);
    }

    public double getMaxHealth() { return getHandle().getMaxHealth(); }

    public void setMaxHealth(double health) {
        if (health <= 0) throw new IllegalArgumentException("Max health must be greater than 0");
        getHandle().getAttributeInstance(GenericAttributes.maxHealth).setValue(health);
        if (getHealth() > health) setHealth(health);
    }
}
