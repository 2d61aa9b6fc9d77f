// Stand-in for Bukkit's org.bukkit.entity.Damageable (called members only).
package org.bukkit.entity;

public interface Damageable extends Entity {
    void damage(double amount);

    double getHealth();

    void setHealth(double health);

    double getMaxHealth();

    void setMaxHealth(double health);
}
