// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.EntityDamageSourceIndirect: damage by a projectile of an entity.
package net.minecraft.server.v1_8_R2;

public class EntityDamageSourceIndirect extends EntityDamageSource {
    private final Entity owner;

    public EntityDamageSourceIndirect(String type, Entity projectile, Entity owner) {
        super(type, projectile);
        this.owner = owner;
    }

    @Override
    public Entity getEntity() { return owner; }
}
