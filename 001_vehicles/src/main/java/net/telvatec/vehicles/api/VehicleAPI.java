package net.telvatec.vehicles.api;

import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.Tuple;
import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class VehicleAPI {

	/**
	 * Gets the vehicle that the given entity is in.
	 * @param entity the entity to look up
	 * @return CustomVehicle that the player is on
	 */
	public static CustomVehicle getVehicleOf(Entity entity) {
		// A null tuple means the entity is in no vehicle, so callers get null instead of an
		// exception.
		Tuple<Integer, CustomVehicle> tuple = Main.nms.getVehicle(entity);
		return tuple==null ? null : tuple.b;
	}
	
	/**
	 * Gets the seat id that the given entity is sitting in
	 * @param entity the entity to look up
	 * @return Seat ID, or -1 if not in a seat
	 */
	public static int getSeat(Entity entity) {
		// -1 stands for "not seated", because a null tuple carries no seat.
		Tuple<Integer, CustomVehicle> tuple = Main.nms.getVehicle(entity);
		return tuple==null ? -1 : tuple.a;
	}
	
	/**
	 * Counts the loaded vehicles the given player owns
	 * @param player the owner
	 * @return number of main vehicles owned by the player
	 */
	public static int getVehiclesOf(Player player) {
		// Only entities in loaded worlds are scanned, so the count covers loaded vehicles only.
		// Entities whose isMain() is false are not counted.
		int count = 0;
		for (World world : Bukkit.getWorlds())
			for (Entity entity : world.getEntitiesByClass(Main.nms.vehicleClass()))
				if (((CustomVehicle) entity).isMain() && player.getUniqueId().equals(((CustomVehicle) entity).getOwnerUUID()))
					count++;
		return count;
	}
	
}
