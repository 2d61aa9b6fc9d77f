/*
 * Bridges the plugin to the 1.11 server internals. load() must run before anything else: besides
 * the entity registration, it caches the reflected field that jump() hands out. Saved vehicles are
 * Mojangson NBT strings. parseItemStack, getLocationOf and spawnVehicle(String) each parse one and
 * produce an item, a readable position or a respawned EntityVehicle in the stored world.
 * spawnVehicle(Location, String) builds a fresh vehicle from a config file instead. getVehicle
 * maps a riding entity back to its seat number and stand.
 */
package net.telvatec.vehicles.nms.v1_11_R1;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.Tuple;
import net.telvatec.vehicles.VehicleManager;
import net.telvatec.vehicles.nms.CustomVehicle;
import net.telvatec.vehicles.nms.Manager;
import net.telvatec.vehicles.nms.NMSu;
import net.minecraft.server.v1_11_R1.EntityLiving;
import net.minecraft.server.v1_11_R1.EntityTypes;
import net.minecraft.server.v1_11_R1.MinecraftKey;
import net.minecraft.server.v1_11_R1.MojangsonParseException;
import net.minecraft.server.v1_11_R1.MojangsonParser;
import net.minecraft.server.v1_11_R1.NBTTagCompound;
import net.minecraft.server.v1_11_R1.NBTTagList;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_11_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_11_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;

public class NMSManager {
    /**
     * Reflected EntityLiving field "bd", made accessible in load(); it stays null until load() has
     * run.
     */
    private Field jump;

    public ItemStack parseItemStack(String data) {
        try {
            // Takes the entry at index 3 of the ArmorItems list of the parsed compound and
            // converts it into a Bukkit copy.
            return CraftItemStack.asBukkitCopy(new net.minecraft.server.v1_11_R1.ItemStack(MojangsonParser.parse(data).getList("ArmorItems", 10).get(3)));
        }
        catch (MojangsonParseException e) {
            // Unparsable data falls back to a plain boat item rather than failing.
            return new ItemStack(Material.BOAT);
        }
    }
    
    public String getLocationOf(String data) {
        try {
            NBTTagCompound nbt = MojangsonParser.parse(data);
            NBTTagList pos = nbt.getList("Pos", 6);
            // The world is found by the UUID rebuilt from its two stored long halves.
            UUID worldUUID = new UUID(nbt.getLong("WorldUUIDMost"), nbt.getLong("WorldUUIDLeast"));
            World world = Bukkit.getWorld(worldUUID);
            // The int casts truncate coordinates, e.g. x 10.7 and z -3.5 print as 10 and -3. An
            // unknown world yields "?".
            return world == null ? "?" : world.getName() + " (" + ( int ) pos.e(0) + ", " + ( int ) pos.e(1) + ", " + ( int ) pos.e(2) + ")";
        }
        catch (MojangsonParseException e) {
            return "?";
        }
    }
 
    public void initializeSpawner(Block b, List<String> lore) {
    }
    
    public CustomVehicle spawnVehicle(String nbt_compound) {
        try {
            NBTTagCompound nbt = MojangsonParser.parse(nbt_compound);
            NBTTagList pos = nbt.getList("Pos", 6);
            NBTTagList rot = nbt.getList("Rotation", 5);
            UUID worldUUID = new UUID(nbt.getLong("WorldUUIDMost"), nbt.getLong("WorldUUIDLeast"));
            World world = Bukkit.getWorld(worldUUID);
            if (world == null) return null;
            
            // The entity is created at the saved position in the world's server handle, and
            // vehicle.a(nbt) then applies the rest of the compound.
            EntityVehicle vehicle = new EntityVehicle(((CraftWorld) world).getHandle(), pos.e(0), pos.e(1), pos.e(2));
            vehicle.a(nbt);
            // Rotation is set after the NBT load, as yaw rot.f(0) and pitch rot.f(1), keeping the
            // position that the load left in locX, locY and locZ.
            vehicle.setPositionRotation(vehicle.locX, vehicle.locY, vehicle.locZ, rot.f(0), rot.f(1));
            ((CraftWorld) world).getHandle().addEntity(vehicle, CreatureSpawnEvent.SpawnReason.CUSTOM);
            return vehicle.getCustom();
        }
        catch (MojangsonParseException exc) {
            // Parse failures are logged and give null, the same result as when the stored world is
            // not loaded.
            Main.error("Unable to spawn a vehicle from garage data: " + exc.getMessage());
        }
        return null;
    }

    public CustomVehicle spawnVehicle(Location loc, String file) {
        // With a file name, both the vehicle config and the addon named by its stock.helmet entry
        // must resolve, or nothing spawns. A null file skips this check.
        if (file != null && (VehicleManager.get(file) == null
                || AddonManager.get(EnumCarPart.HELMET, VehicleManager.get(file).getString("stock.helmet")) == null)) return null;
        
        try {
            EntityVehicle stand = new EntityVehicle(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ());
            // The config is loaded before the entity is added to the world.
            // CustomArmorStand.reload only sets waitForValidation while the handle is not valid.
            stand.getCustom().load(file);

            ((CraftWorld) loc.getWorld()).getHandle().addEntity(stand, CreatureSpawnEvent.SpawnReason.CUSTOM);
            
            return stand.getCustom();
        }
        catch (Exception exc) {
            // Any exception while building or adding the entity is logged and gives null.
            Main.error("Unable to spawn a vehicle: " + exc.getMessage());
        }
        return null;
    }

    /**
     * Must run before jump() is used. friendlyNames is the first List-typed field found on
     * EntityTypes, read statically through of(null).
     */
    public void load() {
        // Register the custom entity types and their friendly names.
        List<String> friendlyNames = (( List<String> ) NMSu.getRefClass(EntityTypes.class).findField(List.class)[0].of(null).get());
        for (CustomEntityTypes type : CustomEntityTypes.values()) {
            EntityTypes.b.a(type.id, new MinecraftKey(type.id_name), type.custom_clazz);
            
            // Pads with nulls so set() can address type.id: a list of size 5 and id 7 gets nulls
            // at 5, 6 and 7 before index 7 is set.
            while (friendlyNames.size() <= type.id) {
                friendlyNames.add(null);
            }
            friendlyNames.set(type.id, type.friendly_name);
        }
        // setAccessible lets callers of jump() read or write the field despite its access
        // modifier.
        jump = NMSu.getRefClass(EntityLiving.class).getField("bd").getRealField();
        jump.setAccessible(true);
    }

    public Field jump() {
        return jump;
    }

    public Tuple<Integer, CustomVehicle> getVehicle(Entity entityFor) {
        // Returns the seat number paired with the stand only when the entity rides a
        // CustomArmorStand. A null entity, no vehicle or any other vehicle gives null.
        if (entityFor != null && entityFor.getVehicle() != null) {
            if (entityFor.getVehicle() instanceof CustomArmorStand) {
                CustomArmorStand stand = ( CustomArmorStand ) entityFor.getVehicle();
                return new Tuple<>(stand.getSeat(), stand);
                    
            }
            return null;
        }
        return null;
    }

    public void openAnvil(HumanEntity player, AnvilInventory i) {
    }
    
}
