/*
 * Puts each CustomEntityType into five static maps of EntityTypes through reflection, pairing its
 * name, class and id in both directions, then caches the EntityLiving field aY as an accessible
 * Field. load must run before jump(), which returns null until then.
 */
package net.telvatec.vehicles.nms.v1_8_R2;

import java.lang.reflect.Field;
import java.util.Map;

import net.telvatec.vehicles.nms.NMSu;
import net.telvatec.vehicles.nms.reflect.CustomEntityType;

public class NMSManager {

    private Field jump;

    // Adds a custom entity class to the name and id lookup maps of EntityTypes
    private static void registerEntity(Class<? extends net.minecraft.server.v1_8_R2.Entity> clazz, String name, int id) {
        ((Map) NMSu.getRefClass(net.minecraft.server.v1_8_R2.EntityTypes.class).getField("c").of(null).get()).put(name, clazz);
        ((Map) NMSu.getRefClass(net.minecraft.server.v1_8_R2.EntityTypes.class).getField("d").of(null).get()).put(clazz, name);
        ((Map) NMSu.getRefClass(net.minecraft.server.v1_8_R2.EntityTypes.class).getField("e").of(null).get()).put(id, clazz);
        ((Map) NMSu.getRefClass(net.minecraft.server.v1_8_R2.EntityTypes.class).getField("f").of(null).get()).put(clazz, id);
        ((Map) NMSu.getRefClass(net.minecraft.server.v1_8_R2.EntityTypes.class).getField("g").of(null).get()).put(name, id);
    }


    /**
     * Each enum value's class, name and id go into the maps before the field lookup, and a
     * repeated name or id replaces the earlier map entry.
     */
    public void load() {
        for (CustomEntityType type : CustomEntityType.values()) {
            registerEntity(type.custom_clazz, type.id_name, type.id);
        }

        jump = NMSu.getRefClass(net.minecraft.server.v1_8_R2.EntityLiving.class).getField("aY").getRealField();
        jump.setAccessible(true);
    }

    public Field jump() {
        return jump;
    }
}
