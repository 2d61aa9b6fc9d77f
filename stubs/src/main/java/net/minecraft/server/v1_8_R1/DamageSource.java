// Compile-only stand-in for net.minecraft.server.v1_8_R1.DamageSource (v1_8_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R1;

public class DamageSource {
    public static DamageSource STUCK, GENERIC;

    public static DamageSource playerAttack(EntityHuman human) { return null; }
    public static DamageSource mobAttack(EntityLiving living) { return null; }
    public Entity getEntity() { return null; }
    public String p() { return null; }
}
