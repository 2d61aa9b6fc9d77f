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

    public abstract CustomVehicle spawnVehicle(Location at, String carnr);

    public abstract void load();

    public abstract Field jump();

    public abstract Tuple<Integer, CustomVehicle> getVehicle(Entity entity);

    public abstract void openAnvil(HumanEntity player, Inventory ret);

    public abstract void handleAnvilPacket(HumanEntity player, Object packet);

    public abstract void initializeSpawner(Block block, List<String> seats);

    public abstract ItemStack parseItemStack(String itemAsString);

    public abstract CustomVehicle spawnVehicle(String dock, Location at);

    public abstract String getLocationOf(String cn);

    public abstract ItemStack stringItem(String tok);

    public abstract String itemString(ItemStack stack);
}
