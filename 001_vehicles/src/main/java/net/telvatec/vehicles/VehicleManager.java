/*
 * Loads stock vehicle YAML files from the data folder's vehicles directory into a static map keyed
 * by file name without ".yml". reload clears the map and loads again, and sideload adds entries
 * directly.
 */
package net.telvatec.vehicles;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class VehicleManager {

  public static Map<String, FileConfiguration> configs = new HashMap<>();

  public static void reload() {
    configs.clear();
    load();
  }

  public static void load() {
    File dir = new File(Main.instance.getDataFolder() + File.separator
        + "vehicles");
    if (!dir.exists()) dir.mkdirs();

    int count = 0;
    for (String f : dir.list())
      if (f.endsWith(".yml") && configs.size() < 3){
        load(f.substring(0, f.length() - 4));
        count++;
      }
    if (count > 0) Main.log("Vehicles at the ready; " + count + " stock vehicles loaded.");
  }

  private static void load(String fileName) {
    load(fileName, YamlConfiguration.loadConfiguration(new File(Main.instance.getDataFolder() + File.separator + "vehicles" + File.separator + fileName + ".yml")));
  }

  private static void load(String name, FileConfiguration config) {
    configs.put(name, config);
  }
  
  public static FileConfiguration get(String name){
	  return configs.get(name);
  }

  /**
   * Builds the path only; the file need not exist.
   */
  public static File getFileOf(String name) {
    return new File(Main.instance.getDataFolder() + File.separator + "vehicles" + File.separator + name + ".yml");
  }

  /**
   * Not limited by the cap in load; a name already present is replaced.
   */
  public static void sideload(String name, FileConfiguration config) {
    load(name, config);
  }
}
