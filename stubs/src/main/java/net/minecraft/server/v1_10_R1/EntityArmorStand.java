// Compile-only stand-in for net.minecraft.server.v1_10_R1.EntityArmorStand (v1_10_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_10_R1;

public class EntityArmorStand extends EntityLiving {
    public EntityArmorStand(World world) { super(world); }
    public EntityArmorStand(World world, double x, double y, double z) { super(world); }
    public void setHeadPose(Vector3f pose) {}
}
