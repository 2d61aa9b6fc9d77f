// Compile-only stand-in for net.minecraft.server.v1_12_R1.EntityLiving (v1_12_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_12_R1;

public class EntityLiving extends Entity {
    public float lastDamage, bg, be;
    public int maxNoDamageTicks;
    public boolean bd;

    public EntityLiving(World world) { super(world); }
    public void die(DamageSource source) {}
    /**
     * This stub ignores setHealth and getHealth gives 0; the real class keeps health.
     */
    public void setHealth(float health) {}
    public float getHealth() { return 0; }
    public void a(float strafe, float up, float forward) {}
    public void c(DamageSource source) {}
    protected SoundEffect d(DamageSource source) { return null; }
    protected SoundEffect cf() { return null; }
    public float cq() { return 0; }
    public float cr() { return 0; }
    public AttributeInstance getAttributeInstance(IAttribute attribute) { return null; }
}
