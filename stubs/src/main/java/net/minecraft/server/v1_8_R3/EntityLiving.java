// Compile-only stand-in for net.minecraft.server.v1_8_R3.EntityLiving (v1_8_R3); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R3;

public class EntityLiving extends Entity {
    public float lastDamage, ba, aZ;
    public int maxNoDamageTicks;
    public boolean aY;

    public EntityLiving(World world) { super(world); }
    public void die(DamageSource source) {}
    public void setHealth(float health) {}
    /**
     * Always 0, and setHealth stores nothing; real ones keep health.
     */
    public float getHealth() { return 0; }
    public float bB() { return 0; }
    public float bC() { return 0; }
    public void g(float strafe, float forward) {}
    protected String bo() { return null; }
    protected String bp() { return null; }
    public AttributeInstance getAttributeInstance(IAttribute attribute) { return null; }
}
