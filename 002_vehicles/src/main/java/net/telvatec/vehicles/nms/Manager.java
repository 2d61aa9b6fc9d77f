/*
 * Abstract base for server-version specific behaviour, with no shared state of its own. It covers
 * spawning vehicles by name or from an NBT string, mapping an entity to an integer and vehicle
 * pair, anvil handling, spawner setup, and turning item stacks into strings and back.
 */
package net.telvatec.vehicles.nms;

import java.lang.reflect.Field;
import java.util.List;

import net.telvatec.vehicles.Tuple;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public abstract class Manager {
    public abstract Class<? extends Entity> vehicleClass();

    public abstract CustomVehicle spawnVehicle(Location loc, String name);

    public abstract void load();

    /**
     * Returns a reflective Field rather than a value, so callers must get or set it through
     * reflection.
     */
    public abstract Field jump();

    public abstract Tuple<Integer, CustomVehicle> getVehicle(Entity entity);

    public abstract void openAnvil(HumanEntity player, Inventory inv);

    public abstract void handleAnvilPacket(HumanEntity player, Object packet);

    public abstract void initializeSpawner(Block block, List<String> data);

    public abstract ItemStack parseItemStack(String nbtData);

    public abstract CustomVehicle spawnVehicle(String nbtData, Location overrideLocation);

    public abstract String getLocationOf(String nbtData);

    public abstract ItemStack stringItem(String nbtData);

    public abstract String itemString(ItemStack stack);
}
