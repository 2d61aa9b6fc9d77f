/*
 * Stores vehicle save strings per player in garages/<uuid>.yml. store checks that some part of the
 * vehicle allows storing in the given way and that the garage has room, then appends the vehicle's
 * save data. Garage reads and writes the file and fills in a capacity on first read. Each
 * getGarage call builds a new Garage from disk.
 */
package net.telvatec.vehicles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class GarageManager {

	public static Garage getGarage( OfflinePlayer player ){
		return getGarage(player.getUniqueId());
	}
	private static Garage getGarage( UUID uid ){
		File file = new File(Main.instance.getDataFolder() + File.separator + "garages");
		if( !file.exists() )
			file.mkdirs();
		return new Garage(new File(file + File.separator +  uid.toString() + ".yml"));
	}
	
	public static boolean store( OfflinePlayer playerFor, String how, CustomVehicle vehicle ){
		// ORs garage.can_be_stored.on_<how> over all parts, starting from false, so one part
		// allowing it is enough.
		if( !AddonManager.combine(vehicle, "garage.can_be_stored.on_"+how, false, false, AddonManager.OR_C) ) return false;
		Garage garage = getGarage(playerFor);
		if( garage.getStoredVehicles() >= garage.getCapacity() )
			return false;
		garage.store(vehicle);
		return true;
	}
	
	public static class Garage{
		private final FileConfiguration config;
		private final File file;
		
		public Garage( File file ){
			if( !file.exists() )
				try{
				file.createNewFile();
				} catch( Exception exc ){
					Main.error("Unable to save a garage file!");
				}
			this.file = file;
			config = YamlConfiguration.loadConfiguration(file);
		}
		
		private void store( CustomVehicle vehicle ){
			// The stored list is rebuilt and set as a whole; save failures are logged, not thrown.
			List<String> existing = new ArrayList<>();
			existing.addAll(getVehicleData());
			existing.add(vehicle.getSaveData());
			config.set("vehicles", existing);
			try{
				save();
			} catch( Exception exc ){
				Main.error("Unable to store a vehicle!");
			}
		}
		
		public int getStoredVehicles(){
			return getVehicleData().size();
		}
		
		/**
		 * The first read writes garage_capacity from the plugin config (2 if unset) into the file;
		 * the result is at least 2, so a stored 1 yields 2.
		 */
		public int getCapacity(){
			if( !config.isSet("capacity") ){
				config.set("capacity", Main.instance.getConfig().getInt("garage_capacity", 2));
				try{
					save();
				} catch( Exception exc ){
					Main.error("Unable to modify garage capacity!");
				}
			}
			return Math.max(2, config.getInt("capacity"));
		}

		public void setCapacity( int capacity ){
			config.set("capacity", capacity);
			try{
				save();
			} catch( Exception exc ){
				Main.error("Unable to modify garage capacity!");
			}
		}
		
		public List<String> getVehicleData(){
			return config.getStringList("vehicles");
		}
		
		public void save() throws IOException{
			config.save(file);
		}
		
		/**
		 * Removes only the first equal entry and writes the file only when an entry was removed.
		 */
		public void remove( String data ){
			List<String> existing = new ArrayList<>();
			existing.addAll(getVehicleData());
			if( existing.remove(data) ) {
				config.set("vehicles", existing);
				try{
					save();
				} catch( Exception exc ){
					Main.error("Unable to store a vehicle!");
				}
			}
		}
	}
}
