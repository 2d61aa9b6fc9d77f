// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.EntityLiving: health, damage and death, movement input and travel.
package net.minecraft.server.v1_8_R2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.craftbukkit.v1_8_R2.event.CraftEventFactory;

public abstract class EntityLiving extends Entity {
    // jumping, strafe and forward input
    protected boolean aY;
    public float aZ, ba;
    public float lastDamage;
    public int maxNoDamageTicks = 20, hurtTicks, deathTicks;
    private final Map<IAttribute, AttributeInstance> attributes = new HashMap<>();
    private float health;

    public EntityLiving(World world) {
        super(world);
        getAttributeInstance(GenericAttributes.maxHealth);
        health = getMaxHealth();
    }

    public AttributeInstance getAttributeInstance(IAttribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) attributes.put(attribute, instance = new AttributeInstance(attribute));
        return instance;
    }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }

    public float getMaxHealth() { return (float) getAttributeInstance(GenericAttributes.maxHealth).getValue(); }

    @Override
    public boolean isAlive() { return !dead && health > 0.0F; }

    @Override
    public void t_() {
        super.t_();
        m();
    }

    @Override
    public void K() {
        super.K();
        if (hurtTicks > 0) hurtTicks--;
        if (noDamageTicks > 0) noDamageTicks--;
        if (health <= 0.0F && ++deathTicks >= 20) die();
    }

    // living update: input and travel
    public void m() {
        if (Math.abs(motX) < 0.005D) motX = 0.0D;
        if (Math.abs(motY) < 0.005D) motY = 0.0D;
        if (Math.abs(motZ) < 0.005D) motZ = 0.0D;
        if (health <= 0.0F) {
            aY = false;
            aZ = ba = 0.0F;
        } else if (aY && onGround) {
            motY = 0.42D;
        }
        g(aZ, ba);
    }

    // travel with strafe and forward input
    public void g(float strafe, float forward) {
        float friction = 0.91F;
        if (onGround) friction = world.getType(new BlockPosition(locX, getBoundingBox().b - 1.0D, locZ)).getBlock().frictionFactor * 0.91F;
        a(strafe, forward, onGround ? 0.1F * 0.16277136F / (friction * friction * friction) : 0.02F);
        move(motX, motY, motZ);
        motY = (motY - 0.08D) * 0.98D;
        motX *= friction;
        motZ *= friction;
    }

    @Override
    public void e(float distance, float multiplier) {
        int damage = MathHelper.f((distance - 3.0F) * multiplier);
        if (damage > 0) damageEntity(DamageSource.FALL, damage);
    }

    @Override
    public boolean damageEntity(DamageSource source, float amount) {
        if (isInvulnerable(source) || world.isClientSide || health <= 0.0F) return false;
        boolean fresh = true;
        if (noDamageTicks > maxNoDamageTicks / 2.0F) {
            if (amount <= lastDamage || !d(source, amount - lastDamage)) return false;
            lastDamage = amount;
            fresh = false;
        } else {
            if (!d(source, amount)) return false;
            lastDamage = amount;
            noDamageTicks = maxNoDamageTicks;
            hurtTicks = 10;
        }
        if (health <= 0.0F) {
            makeSound(bp(), bB(), bC());
            die(source);
        } else if (fresh) makeSound(bo(), bB(), bC());
        return true;
    }

    // applies damage after the EntityDamageEvent
    protected boolean d(DamageSource source, float amount) {
        Float damage = CraftEventFactory.handleEntityDamageEvent(this, source, amount);
        if (damage == null) return false;
        setHealth(health - damage);
        return true;
    }

    /**
     * The death event always gets an empty drop list, and no experience is given, unlike
     * Minecraft, which gathers the entity's loot.
     */
    public void die(DamageSource source) {
        CraftEventFactory.callEntityDeathEvent(this, new ArrayList<org.bukkit.inventory.ItemStack>());
        world.broadcastEntityEffect(this, (byte) 3);
    }

    // hurt and death sounds
    protected String bo() { return "game.neutral.hurt"; }

    protected String bp() { return "game.neutral.die"; }

    // sound volume and pitch
    public float bB() { return 1.0F; }

    public float bC() { return (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F; }

    @Override
    public void b(NBTTagCompound nbt) {
        nbt.setFloat("HealF", health);
        nbt.setShort("Health", (short) Math.ceil(health));
        nbt.setShort("HurtTime", (short) hurtTicks);
        nbt.setShort("DeathTime", (short) deathTicks);
        nbt.setDouble("Bukkit.MaxHealth", getMaxHealth());
    }

    @Override
    public void a(NBTTagCompound nbt) {
        if (nbt.hasKey("Bukkit.MaxHealth")) getAttributeInstance(GenericAttributes.maxHealth).setValue(nbt.getDouble("Bukkit.MaxHealth"));
        if (nbt.hasKeyOfType("HealF", 99)) setHealth(nbt.getFloat("HealF"));
        else if (nbt.hasKeyOfType("Health", 99)) setHealth(nbt.getShort("Health"));
        hurtTicks = nbt.getShort("HurtTime");
        deathTicks = nbt.getShort("DeathTime");
    }
}
