// Compile-only stand-in for net.minecraft.server.v1_8_R1.EntityLiving (v1_8_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R1;

public class EntityLiving extends Entity {
    public float lastDamage, aY, aX;
    public int maxNoDamageTicks;
    public boolean aW;

    public EntityLiving(World world) { super(world); }
    public void die(DamageSource source) {}
    /**
     * This stub ignores setHealth and getHealth gives 0; the real class keeps health.
     */
    public void setHealth(float health) {}
    public float getHealth() { return 0; }
    public void g(float strafe, float forward) {}
    protected String bn() { return null; }
    protected String bo() { return null; }
    public float bA() { return 0; }
    public float bB() { return 0; }
    public AttributeInstance getAttributeInstance(IAttribute attribute) { return null; }
}
