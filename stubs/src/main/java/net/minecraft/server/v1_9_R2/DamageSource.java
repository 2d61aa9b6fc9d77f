// Compile-only stand-in for net.minecraft.server.v1_9_R2.DamageSource (v1_9_R2); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R2;

public class DamageSource {
    public static DamageSource STUCK, GENERIC;

    public static DamageSource playerAttack(EntityHuman human) { return null; }
    public static DamageSource mobAttack(EntityLiving living) { return null; }
    public Entity getEntity() { return null; }
    public String p() { return null; }
}
