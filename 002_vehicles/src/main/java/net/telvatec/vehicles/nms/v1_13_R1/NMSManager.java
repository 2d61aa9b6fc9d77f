/*
 * Registers each CustomEntityType with EntityTypes' registry and its friendly-name list, then
 * opens EntityLiving's bg field for reflection. jump() returns null until load() has run.
 */
package net.telvatec.vehicles.nms.v1_13_R1;

import java.lang.reflect.Field;
import java.util.List;

import net.telvatec.vehicles.nms.NMSu;
import net.telvatec.vehicles.nms.reflect.CustomEntityType;
import net.minecraft.server.v1_13_R1.EntityLiving;
import net.minecraft.server.v1_13_R1.EntityTypes;
import net.minecraft.server.v1_13_R1.MinecraftKey;

public class NMSManager {

    private Field jump;

    public void load() {
        List names = (List) NMSu.getRefClass(EntityTypes.class).findField(List.class)[0].of(null).get();
        for (CustomEntityType type : CustomEntityType.values()) {
            EntityTypes.b.a(type.id, new MinecraftKey(type.id_name), type.custom_clazz);
            // Pads the list with nulls so set() can write at index id; e.g. size 5 and id 7 add 3
            // nulls.
            while (names.size() <= type.id) {
                names.add(null);
            }
            names.set(type.id, type.friendly_name);
        }
        jump = NMSu.getRefClass(EntityLiving.class).getField("bg").getRealField();
        jump.setAccessible(true);
    }

    public Field jump() {
        return jump;
    }
}
