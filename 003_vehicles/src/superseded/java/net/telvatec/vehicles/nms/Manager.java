/*
 * Version-specific hooks: spawning a vehicle from a car file, startup registration, a reflected
 * jump field and finding an entity's seat and vehicle.
 */
package net.telvatec.vehicles.nms;

import java.lang.reflect.Field;

import net.telvatec.vehicles.Tuple;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public abstract class Manager {


    public abstract CustomVehicle spawnVehicle(Location toSpawn, String file);

    public abstract void load();

    public abstract Field jump();

    public abstract Tuple<Integer, CustomVehicle> getVehicle(Entity entityFor);

}
