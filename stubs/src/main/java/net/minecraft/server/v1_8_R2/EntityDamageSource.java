// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.EntityDamageSource: damage done by an entity.
package net.minecraft.server.v1_8_R2;

public class EntityDamageSource extends DamageSource {
    protected final Entity entity;

    public EntityDamageSource(String type, Entity entity) {
        super(type);
        this.entity = entity;
    }

    @Override
    public Entity getEntity() { return entity; }
}
