// Compile-only stand-in for net.minecraft.server.v1_9_R1.EntityLiving (v1_9_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R1;

public class EntityLiving extends Entity {
    public float lastDamage, be, bd;
    public int maxNoDamageTicks;
    public boolean bc;

    public EntityLiving(World world) { super(world); }
    public void die(DamageSource source) {}
    /**
     * Health is not stored here, so getHealth always gives zero; the real entity keeps and returns
     * it.
     */
    public void setHealth(float health) {}
    public float getHealth() { return 0; }
    public void g(float strafe, float forward) {}
    public void c(DamageSource source) {}
    protected SoundEffect bR() { return null; }
    protected SoundEffect bS() { return null; }
    public float cd() { return 0; }
    public float ce() { return 0; }
    public AttributeInstance getAttributeInstance(IAttribute attribute) { return null; }
}
