/*
 * Lists the custom entities to register with the server, each with a numeric id, a key name, the
 * custom entity class, a stock entity class paired with it and a friendly name. NMSManager.load
 * reads the id, key name, custom class and friendly name of every entry.
 */
package net.telvatec.vehicles.nms.v1_11_R1;

import net.minecraft.server.v1_11_R1.Entity;
import net.minecraft.server.v1_11_R1.EntityArmorStand;

public enum CustomEntityTypes {

    VEHICLE(30, "custom_vehicle", EntityVehicle.class, EntityArmorStand.class, "ArmorStand");


    public final int id;
    public final String id_name;
    public final String friendly_name;
    public final Class<? extends Entity> custom_clazz;
    public final Class<? extends Entity> clazz;

    private CustomEntityTypes(int id, String id_name, Class<? extends Entity> custom_clazz, Class<? extends Entity> clazz, String friendly) {
        this.id = id;
        this.id_name = id_name;
        this.custom_clazz = custom_clazz;
        this.clazz = clazz;
        this.friendly_name = friendly;
    }

}
