// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.EntityTypes: the name and id maps of entity classes.
package net.minecraft.server.v1_8_R2;

import java.util.HashMap;
import java.util.Map;

public class EntityTypes {
    // name to class, class to name, id to class, class to id, name to id
    public static final Map<String, Class<? extends Entity>> c = new HashMap<>();
    public static final Map<Class<? extends Entity>, String> d = new HashMap<>();
    public static final Map<Integer, Class<? extends Entity>> e = new HashMap<>();
    public static final Map<Class<? extends Entity>, Integer> f = new HashMap<>();
    public static final Map<String, Integer> g = new HashMap<>();

    static {
        a(EntityItem.class, "Item", 1);
        a(EntityArmorStand.class, "ArmorStand", 30);
    }

    private static void a(Class<? extends Entity> cls, String name, int id) {
        c.put(name, cls);
        d.put(cls, name);
        e.put(id, cls);
        f.put(cls, id);
        g.put(name, id);
    }

    public static Entity createEntityByName(String name, World world) {
        Class<? extends Entity> cls = c.get(name);
        try {
            return cls == null ? null : cls.getConstructor(World.class).newInstance(world);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot create " + name, ex);
        }
    }

    // the entity a saved compound describes, loaded
    public static Entity a(NBTTagCompound nbt, World world) {
        Entity entity = createEntityByName(nbt.getString("id"), world);
        if (entity != null) entity.f(nbt);
        return entity;
    }

    // the name of an entity's class
    public static String b(Entity entity) { return d.get(entity.getClass()); }
}
