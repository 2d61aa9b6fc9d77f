// Compile-only stand-in for net.minecraft.server.v1_8_R3.DamageSource (v1_8_R3); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R3;

public class DamageSource {
    public static DamageSource STUCK, GENERIC;

    /**
     * Null here; Minecraft returns a new EntityDamageSource for the player.
     */
    public static DamageSource playerAttack(EntityHuman human) { return null; }
    public static DamageSource mobAttack(EntityLiving living) { return null; }
    public Entity getEntity() { return null; }
    public String p() { return null; }
}
