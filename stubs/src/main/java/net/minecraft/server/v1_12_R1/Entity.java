// Compile-only stand-in for net.minecraft.server.v1_12_R1.Entity (v1_12_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_12_R1;

import java.util.List;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftEntity;

public class Entity {
    protected CraftEntity bukkitEntity;
    public World world;
    public Entity au;
    public boolean dead, valid;
    public double locX, locY, locZ, motX, motY, motZ;
    public float yaw, pitch, P;
    public int ticksLived, noDamageTicks;

    public Entity(World world) { this.world = world; }
    /**
     * Gives the field as is, which may be null; the real getBukkitEntity creates the CraftEntity
     * on its first call.
     */
    public CraftEntity getBukkitEntity() { return bukkitEntity; }
    public World getWorld() { return world; }
    public boolean isInvulnerable(DamageSource source) { return false; }
    public boolean damageEntity(DamageSource source, float damage) { return false; }
    public void die() {}
    public void a(NBTTagCompound tag) {}
    public void b(NBTTagCompound tag) {}
    public boolean c(NBTTagCompound tag) { return false; }
    public void f(NBTTagCompound tag) {}
    public void B_() {}
    protected void p(Entity passenger) {}
    protected boolean q(Entity passenger) { return false; }
    public List<Entity> bF() { return null; }
    public Entity bE() { return null; }
    public boolean bI() { return false; }
    public double aG() { return 0; }
    public double aF() { return 0; }
    public AxisAlignedBB getBoundingBox() { return null; }
    public void checkBlockCollisions() {}
    public void move(EnumMoveType type, double x, double y, double z) {}
    /**
     * setPosition leaves locX, locY and locZ unchanged here; the real one sets them and the
     * bounding box.
     */
    public void setPosition(double x, double y, double z) {}
    public void setYawPitch(float yaw, float pitch) {}
    public void setPositionRotation(double x, double y, double z, float yaw, float pitch) {}
    public boolean hasCustomName() { return false; }
    public String getCustomName() { return null; }
    public String getName() { return null; }
    public void collide(Entity entity) {}
    public boolean isSprinting() { return false; }
    public boolean isNoGravity() { return false; }
    public boolean a(Material material) { return false; }
    public void a(SoundEffect sound, float volume, float pitch) {}
}
