/*
 * Version-specific Manager: spawns vehicle stands in a world, registers every CustomEntityTypes
 * entry with the server and its friendly-name list, keeps a reflected EntityLiving field for
 * jump(), and maps a riding entity to its seat and stand. jump() returns null until load() has
 * run.
 */
package net.telvatec.vehicles.nms.v1_11_R1;

import java.lang.reflect.Field;
import java.util.List;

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

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_11_R1.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.CreatureSpawnEvent;

public class NMSManager extends Manager {

    public CustomVehicle spawnVehicle(Location toSpawn, String file) {
        // Spawns only when file is null, or when its car config exists and the helmet addon named
        // by stock.helmet exists; otherwise it returns null.
        if(file == null || (
            VehicleManager.get(file) != null && AddonManager.get(EnumCarPart.HELMET, VehicleManager.get(file).getString("stock.helmet")) != null))
        {
            try {
                EntityVehicle stand = new EntityVehicle(((CraftWorld) toSpawn.getWorld()).getHandle(), toSpawn.getX(), toSpawn.getY(), toSpawn.getZ());
                // The car file is loaded into the stand before addEntity puts the stand in the
                // world.
                stand.getCustom().load(file);
                ((CraftWorld) toSpawn.getWorld()).getHandle().addEntity(stand, CreatureSpawnEvent.SpawnReason.CUSTOM);
                return stand.getCustom();
            } catch(Exception exc) {
                // Any exception during spawning is logged, and the method falls through to return
                // null.
                Main.error("Unable to spawn a vehicle: " + exc.getMessage());
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public void load() {
        // Reflection takes the first List field of EntityTypes, read statically, as the
        // friendly-name list.
        List<String> friendlyNames = (List<String>) NMSu.getRefClass(EntityTypes.class).findField(List.class)[0].of(null).get();
        for(CustomEntityTypes et : CustomEntityTypes.values()) {
            // Calls EntityTypes.b.a with each entry's id, key and custom class.
            EntityTypes.b.a(et.id, new MinecraftKey(et.id_name), et.custom_clazz);
            // Pads the list with nulls so that set(id) stays in range: for id 30 and a 20-entry
            // list, 11 nulls are added and then index 30 is filled.
            while(friendlyNames.size() <= et.id) {
                friendlyNames.add(null);
            }
            friendlyNames.set(et.id, et.friendly_name);
        }
        // Looks up EntityLiving's field bd and makes it accessible; jump() returns this field.
        this.jump = NMSu.getRefClass(EntityLiving.class).getField("bd").getRealField();
        jump.setAccessible(true);
    }

    private Field jump;

    public Field jump() {
        return jump;
    }

    public Tuple<Integer, CustomVehicle> getVehicle(Entity entityFor) {
        // Returns the stand's seat number together with the stand when the entity rides a
        // CustomArmorStand, and null otherwise.
        if(entityFor != null && entityFor.getVehicle() != null) {
            if(entityFor.getVehicle() instanceof CustomArmorStand) {
                CustomArmorStand a = (CustomArmorStand) entityFor.getVehicle();
                return new Tuple<>(a.getSeat(), a);
            }
        }
        return null;
    }

}
