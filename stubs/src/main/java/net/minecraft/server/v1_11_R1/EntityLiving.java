// Compile-only stand-in for net.minecraft.server.v1_11_R1.EntityLiving (v1_11_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_11_R1;

public class EntityLiving extends Entity {
    public float lastDamage, bf, be;
    public int maxNoDamageTicks;
    public boolean bd;

    public EntityLiving(World world) { super(world); }
    public void die(DamageSource source) {}
    /**
     * Health is not kept, so getHealth gives 0; the server clamps health and stores it.
     */
    public void setHealth(float health) {}
    public float getHealth() { return 0; }
    public boolean bA() { return false; }
    public void g(float strafe, float forward) {}
    public void c(DamageSource source) {}
    protected SoundEffect bW() { return null; }
    protected SoundEffect bX() { return null; }
    public float ci() { return 0; }
    public float cj() { return 0; }
    public AttributeInstance getAttributeInstance(IAttribute attribute) { return null; }
}
