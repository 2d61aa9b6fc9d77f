// Compile-only stand-in for net.minecraft.server.v1_10_R1.EntityLiving (v1_10_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_10_R1;

public class EntityLiving extends Entity {
    public float lastDamage, bg, bf;
    public int maxNoDamageTicks;
    public boolean be;

    public EntityLiving(World world) { super(world); }
    public void die(DamageSource source) {}
    /**
     * This stub ignores setHealth and getHealth gives 0; the real class keeps health.
     */
    public void setHealth(float health) {}
    public float getHealth() { return 0; }
    public void g(float strafe, float forward) {}
    public void c(DamageSource source) {}
    protected SoundEffect bV() { return null; }
    protected SoundEffect bW() { return null; }
    public float ch() { return 0; }
    public float ci() { return 0; }
    public AttributeInstance getAttributeInstance(IAttribute attribute) { return null; }
}
