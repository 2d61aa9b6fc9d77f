// Compile-only stand-in for net.minecraft.server.v1_9_R2.EntityLiving (v1_9_R2); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R2;

public class EntityLiving extends Entity {
    public float lastDamage, bf, be;
    public int maxNoDamageTicks;
    public boolean bd;

    public EntityLiving(World world) { super(world); }
    public void die(DamageSource source) {}
    /**
     * Ignored, and getHealth gives 0; the server stores and returns health.
     */
    public void setHealth(float health) {}
    public float getHealth() { return 0; }
    public void g(float strafe, float forward) {}
    public void c(DamageSource source) {}
    protected SoundEffect bS() { return null; }
    protected SoundEffect bT() { return null; }
    public float ce() { return 0; }
    public float cf() { return 0; }
    public AttributeInstance getAttributeInstance(IAttribute attribute) { return null; }
}
