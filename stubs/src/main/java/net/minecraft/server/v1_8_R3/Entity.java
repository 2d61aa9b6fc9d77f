// Compile-only stand-in for net.minecraft.server.v1_8_R3.Entity (v1_8_R3); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R3;

import org.bukkit.craftbukkit.v1_8_R3.entity.CraftEntity;

/**
 * Every method is empty or returns a fixed value or a field, so nothing moves, takes damage, saves
 * or mounts, unlike the real Entity.
 */
public class Entity {
    protected CraftEntity bukkitEntity;
    public World world;
    public boolean dead, valid;
    public double locX, locY, locZ, motX, motY, motZ;
    public float yaw, pitch, S;
    public int ticksLived, noDamageTicks;
    public Entity passenger;

    public Entity(World world) { this.world = world; }
    public CraftEntity getBukkitEntity() { return bukkitEntity; }
    public World getWorld() { return world; }
    public String getName() { return null; }
    public boolean isInvulnerable(DamageSource source) { return false; }
    public boolean damageEntity(DamageSource source, float damage) { return false; }
    public void die() {}
    public void a(NBTTagCompound tag) {}
    public void b(NBTTagCompound tag) {}
    public boolean c(NBTTagCompound tag) { return false; }
    public void f(NBTTagCompound tag) {}
    public void mount(Entity entity) {}
    public Entity bt() { return passenger; }
    public void t_() {}
    public AxisAlignedBB getBoundingBox() { return null; }
    public void checkBlockCollisions() {}
    public void move(double x, double y, double z) {}
    public void setPosition(double x, double y, double z) {}
    public void setYawPitch(float yaw, float pitch) {}
    public void setPositionRotation(double x, double y, double z, float yaw, float pitch) {}
    public boolean hasCustomName() { return false; }
    public String getCustomName() { return null; }
    public void collide(Entity entity) {}
    public boolean isSprinting() { return false; }
    public boolean a(Material material) { return false; }
    public void makeSound(String sound, float volume, float pitch) {}
}
