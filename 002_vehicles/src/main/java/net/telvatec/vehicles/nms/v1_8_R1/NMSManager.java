/*
 * Makes the server recognise each CustomEntityType by writing its class, name and id into the
 * static maps of EntityTypes through reflection. It then looks up EntityLiving's field aW once and
 * makes it accessible, so jump() hands out the same Field to callers; jump() returns null until
 * load has run.
 */
package net.telvatec.vehicles.nms.v1_8_R1;

import java.lang.reflect.Field;
import java.util.Map;

import net.telvatec.vehicles.nms.NMSu;
import net.telvatec.vehicles.nms.reflect.CustomEntityType;
import net.minecraft.server.v1_8_R1.Entity;
import net.minecraft.server.v1_8_R1.EntityLiving;
import net.minecraft.server.v1_8_R1.EntityTypes;

public class NMSManager {
	// Registers the entity class in the private static lookup maps of EntityTypes
	private static void registerEntity(Class<? extends Entity> clazz, String name, int id) {
		((Map) NMSu.getRefClass(EntityTypes.class)
				.getField("c")
				.of(null).get()).put(name, clazz);
		((Map) NMSu.getRefClass(EntityTypes.class)
				.getField("d")
				.of(null).get()).put(clazz, name);
		((Map) NMSu.getRefClass(EntityTypes.class)
				.getField("e")
				.of(null).get()).put(id, clazz);
		((Map) NMSu.getRefClass(EntityTypes.class)
				.getField("f")
				.of(null).get()).put(clazz, id);
		((Map) NMSu.getRefClass(EntityTypes.class)
				.getField("g")
				.of(null).get()).put(name, id);
	}

	public void load() {
		for (CustomEntityType type : CustomEntityType.values())
			registerEntity(type.custom_clazz, type.id_name, type.id);
		// The lookup and setAccessible happen once here, so later reads through jump() skip
		// repeating the reflection.
		jump = NMSu.getRefClass(EntityLiving.class).getField("aW")
				.getRealField();
		jump.setAccessible(true);
	}

	private Field jump;

	public Field jump() {
		return jump;
	}
}
