/*
 * Lists the version-specific operations the plugin needs from server internals. These are a
 * one-time load(), the reflected jump field, and finding the seat and vehicle an entity rides.
 * They also cover turning saved NBT compound strings into an item, a location text or a respawned
 * vehicle, and spawning a vehicle from a config file at a location.
 */
package net.telvatec.vehicles.nms;

import java.lang.reflect.Field;
import java.util.List;

import net.telvatec.vehicles.Tuple;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;

public abstract class Manager {

    public abstract void load();
    
    public abstract Field jump();

    public abstract Tuple<Integer, CustomVehicle> getVehicle(Entity vehicleFor);

    public abstract void openAnvil(HumanEntity player, AnvilInventory inv);

    public abstract void initializeSpawner(Block b, List<String> list);

    public abstract ItemStack parseItemStack(String armorItems);

    public abstract CustomVehicle spawnVehicle(String nbt_compound);

    public abstract String getLocationOf(String nbt_compound);

    public abstract CustomVehicle spawnVehicle(Location loc, String file);

}
