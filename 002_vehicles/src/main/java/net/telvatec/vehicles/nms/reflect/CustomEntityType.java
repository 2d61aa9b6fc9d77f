package net.telvatec.vehicles.nms.reflect;

import net.telvatec.vehicles.nms.NMSu;

public enum CustomEntityType {

    /**
     * The custom vehicle entity, with its own class and the NMS armor stand class it extends.
     */
    VEHICLE(30, "custom_vehicle", NMSu.getRefClass("{me}.EntityVehicle").getRealClass(), NMSu.getRefClass("{nms}.EntityArmorStand").getRealClass(),
            "ArmorStand");

    /**
     * VEHICLE passes id 30, "custom_vehicle", the EntityVehicle class, the EntityArmorStand base
     * class and "ArmorStand", in that order.
     */
    private CustomEntityType(int id, String id_name, Class custom_clazz, Class clazz, String friendly_name) {
        this.id = id;
        this.id_name = id_name;
        this.custom_clazz = custom_clazz;
        this.clazz = clazz;
        this.friendly_name = friendly_name;
    }

    public final int id;
    public final String id_name;
    public final String friendly_name;
    public final Class custom_clazz;
    public final Class clazz;
}
