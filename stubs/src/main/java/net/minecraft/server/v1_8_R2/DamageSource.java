// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.DamageSource (called members only).
package net.minecraft.server.v1_8_R2;

/**
 * Named damage sources; entity attacks carry their attacker through EntityDamageSource.
 */
public class DamageSource {
    public static final DamageSource STUCK = new DamageSource("inWall"), GENERIC = new DamageSource("generic"),
            FALL = new DamageSource("fall"), OUT_OF_WORLD = new DamageSource("outOfWorld");
    public final String translationIndex;

    public DamageSource(String translationIndex) { this.translationIndex = translationIndex; }

    public static DamageSource playerAttack(EntityHuman human) { return new EntityDamageSource("player", human); }

    public static DamageSource mobAttack(EntityLiving living) { return new EntityDamageSource("mob", living); }

    public Entity getEntity() { return null; }

    // damage type key
    public String p() { return translationIndex; }
}
