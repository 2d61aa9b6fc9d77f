// Stand-in for Bukkit's org.bukkit.entity.LivingEntity (called members only).
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;

public interface LivingEntity extends Entity, Damageable {
    EntityEquipment getEquipment();

    int getRemainingAir();

    void setRemainingAir(int ticks);

    boolean addPotionEffect(PotionEffect effect, boolean force);

    boolean getRemoveWhenFarAway();

    void setRemoveWhenFarAway(boolean remove);
}
