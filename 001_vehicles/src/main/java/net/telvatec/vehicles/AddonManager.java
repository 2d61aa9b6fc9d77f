package net.telvatec.vehicles;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AddonManager {
	
	public static Map<String, FileConfiguration> configs = new HashMap<>();
	
	public static void reload(){
		// Clearing also drops sideloaded entries and lets the five-config cap in load count from
		// zero again.
		configs.clear();
		load();
	}
	
	/**
	 * Returns null, not an empty map, when nothing matches. Pass one takes the first config, in
	 * HashMap order, whose upgrade item matches the stack ignoring lore and display name. Only
	 * after such a match is each lore line starting with the reset code compared with every
	 * config's colour-translated name, and a hit replaces any entry for the same part.
	 */
	public static Map<EnumCarPart, FileConfiguration> get( ItemStack stack ){
		Map<EnumCarPart, FileConfiguration> map = new HashMap<EnumCarPart, FileConfiguration>();
		for(Map.Entry<String, FileConfiguration> entry : configs.entrySet())
		{
			ItemStack item = entry.getValue().getItemStack("upgrade.item");
			if( item != null && isSimilar( stack, item ) ){
				map.put(EnumCarPart.fromDir( entry.getKey().substring(0, entry.getKey().lastIndexOf(File.separator) ) ), entry.getValue() );
				break;
			}
		}
		if( !map.isEmpty() && stack.hasItemMeta() && stack.getItemMeta().hasLore() ){
			for(String s : stack.getItemMeta().getLore() ){
				if( s.startsWith(ChatColor.RESET.toString()) ){
					String name = s.substring(ChatColor.RESET.toString().length());
					for(Map.Entry<String, FileConfiguration> entry : configs.entrySet() ){
						if( name.equals(ChatColor.translateAlternateColorCodes('&', entry.getValue().getString("name", ""))) ){
							map.put(EnumCarPart.fromDir( entry.getKey().substring(0, entry.getKey().lastIndexOf(File.separator) ) ), entry.getValue() );
							break;
						}
					}
				}
			}
		}
		
		return map.isEmpty() ? null : map;
	}
	
	/**
	 * Same two passes as get(ItemStack), but each value is the file name after the last separator,
	 * e.g. key "<dir>/turbo" gives "turbo" when the separator is "/".
	 */
	public static Map<EnumCarPart, String> getAsFile( ItemStack stack ){
		Map<EnumCarPart, String> map = new HashMap<EnumCarPart, String>();
		for(Map.Entry<String, FileConfiguration> entry : configs.entrySet())
		{
			ItemStack item = entry.getValue().getItemStack("upgrade.item");
			if( item != null && isSimilar( stack, item ) ){
				map.put(EnumCarPart.fromDir( entry.getKey().substring(0, entry.getKey().lastIndexOf(File.separator) ) ), entry.getKey().substring(entry.getKey().lastIndexOf(File.separator)+1) );
				break;
			}
		}
		if( !map.isEmpty() && stack.hasItemMeta() && stack.getItemMeta().hasLore() ){
			for(String s : stack.getItemMeta().getLore() ){
				if( s.startsWith(ChatColor.RESET.toString()) ){
					String name = s.substring(ChatColor.RESET.toString().length());
					for(Map.Entry<String, FileConfiguration> entry : configs.entrySet() ){
						if( name.equals(ChatColor.translateAlternateColorCodes('&', entry.getValue().getString("name", ""))) ){
							map.put(EnumCarPart.fromDir( entry.getKey().substring(0, entry.getKey().lastIndexOf(File.separator) ) ), entry.getKey().substring(entry.getKey().lastIndexOf(File.separator)+1) );
							break;
						}
					}
				}
			}
		}
		
		return map.isEmpty() ? null : map;
	}
	
	/**
	 * Only the probe stack is cloned and stripped of lore and display name, so renamed or
	 * annotated copies still match; the caller's stack is left unchanged and the config item is
	 * compared as stored.
	 */
	private static boolean isSimilar( ItemStack stack, ItemStack other ){
		if( stack.hasItemMeta() ){
			stack = stack.clone();
			ItemMeta meta = stack.getItemMeta();
			meta.setLore(null);
			meta.setDisplayName(null);
			stack.setItemMeta(meta);
		}
		return stack.isSimilar(other);
	}

	public static void load(){
		int count = 0;
		for(EnumCarPart part : EnumCarPart.values() ){
			File dir = new File(Main.instance.getDataFolder() + File.separator + "addons" + File.separator + part.dir);
			if( !dir.exists() ) dir.mkdirs();
			// The cap counts entries of every part and directory listing order is unspecified, so
			// at most five files load and which ones depends on that order.
			for(String f : dir.list() )
				if( f.endsWith(".yml") && configs.size() < 5 ){
					load(part, f.substring(0, f.length()-4));
					count ++;
				}
		}
		if( count > 0 ) Main.log("Add-ons prepped; " + count + " add-ons loaded.");
	}
	private static void load(EnumCarPart part, String fileName ){
		load(part.dir+File.separator+fileName, YamlConfiguration.loadConfiguration(new File(Main.instance.getDataFolder() + File.separator + "addons" + File.separator + part.dir + File.separator + fileName + ".yml")));
	}
	private static void load(String name, FileConfiguration config){
		configs.put(name, config);
	}
	
	/**
	 * Starts the accumulator at start, then for each part puts that part's value of property (def
	 * when unset) in b and lets function merge it into a; a part whose read or merge throws a
	 * RuntimeException is skipped. Example with SUM_C, start 0 and parts giving 1.5 and 2: a goes
	 * 1.5, then 3.5, returned as a Double.
	 */
	public static <T> T combine(CustomVehicle vehicle, String property, T start, T def, Consumer<Tuple<T,T>> function ){
		Tuple<T, T> result = new Tuple<>();
		result.a = start;
		for(EnumCarPart part : EnumCarPart.values() )
			try{
				result.b = (T)vehicle.getConfig(part).get(property, def);
				function.accept(result);
			} catch( RuntimeException e){} 
		return result.a;
	}
	
	public static Set<Tuple<String, FileConfiguration>> list( EnumCarPart part ){
		Set<Tuple<String, FileConfiguration>> ret = new HashSet<>();
		for (String f : configs.keySet())
			if (f.startsWith(part.dir))
				ret.add(new Tuple<>(f, configs.get(f)));
		return ret;
			
	}
	
	public static FileConfiguration get( EnumCarPart part, String name ){
		return configs.get(part.dir + File.separator + name);
	}
	
	public static File getFileOf( EnumCarPart part, String name ){
		return new File(Main.instance.getDataFolder() + File.separator + "addons" + File.separator + part.dir + File.separator + name + ".yml");
	}
	
	/**
	 * Strips the dir plus one separator character, so entries come back as plain file names.
	 */
	public static List<String> getAllOfType( EnumCarPart part ){
		List<String> ret = new ArrayList<>();
		for (String f : configs.keySet())
			if (f.startsWith(part.dir + File.separator))
				ret.add(f.substring(part.dir.length() + 1));
		return ret;
	}
	
	/**
	 * Synchronized on the class, it replaces any entry under the same key and is not limited by
	 * the cap in load.
	 */
	public static synchronized void sideload( EnumCarPart part, String name, FileConfiguration config ){ // MySQL callbacks call it at once
		load(part.dir + File.separator + name, config);
	}
	
	/** The configs of a vehicle's parts, taken when the vehicle's cache is rebuilt. */
	public static class PropertySet {
		public final Map<EnumCarPart, FileConfiguration> configs = new EnumMap<>(EnumCarPart.class);
		
		public static PropertySet load( CustomVehicle vehicle ){
			PropertySet set = new PropertySet();
			for (EnumCarPart part : EnumCarPart.values())
				set.configs.put(part, vehicle.getConfig(part));
			return set;
		}
	}
	
	/**
	 * With start false, combine returns true if any part's value is true; GarageManager uses it
	 * this way.
	 */
	public static Consumer<Tuple<Boolean, Boolean>> OR_C = new Consumer<Tuple<Boolean, Boolean>>() {
		@Override
		public void accept(Tuple<Boolean, Boolean> tuple) {
			tuple.a = tuple.a || tuple.b;
		}
	};
	/**
	 * Both numeric folds widen to double, so the result is a Double whatever type start had;
	 * MULT_C with start 1 and parts 2 and 1.5 gives 3.0.
	 */
	public static Consumer<Tuple<Number, Number>> SUM_C = new Consumer<Tuple<Number,Number>>() {
		@Override
		public void accept(Tuple<Number, Number> tuple) {
			tuple.a = tuple.a.doubleValue() + tuple.b.doubleValue();
		}
	};
	public static Consumer<Tuple<Number, Number>> MULT_C = new Consumer<Tuple<Number,Number>>() {
		@Override
		public void accept(Tuple<Number, Number> tuple) {
			tuple.a = tuple.a.doubleValue() * tuple.b.doubleValue();
		}
	};
	/**
	 * Keeps the first non-empty string, so a part's value is taken only while the result is still
	 * empty.
	 */
	public static Consumer<Tuple<String, String>> STR_C = new Consumer<Tuple<String,String>>() {
		@Override
		public void accept(Tuple<String, String> tuple) {
			if( tuple.a.isEmpty() ) tuple.a = tuple.b;
		}
	};
	public static Consumer<Tuple<ItemStack, ItemStack>> ITM_C = new Consumer<Tuple<ItemStack,ItemStack>>() {
		@Override
		public void accept(Tuple<ItemStack, ItemStack> tuple) {
			if( tuple.a == null ) tuple.a = tuple.b;
		}
	};
	/**
	 * Appends into the start list itself, so the caller's list is changed and gains every part's
	 * entries in part order.
	 */
	public static Consumer<Tuple<List, List>> LIST_C = new Consumer<Tuple<List,List>>() {
		@Override
		public void accept(Tuple<List, List> tuple) {
			if( !tuple.b.isEmpty() ) tuple.a.addAll(tuple.b);
		}
	};
}
