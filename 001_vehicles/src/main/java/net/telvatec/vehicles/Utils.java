/*
 * Turns add-on config values into what a vehicle shows: the display item chosen from the vehicle's
 * seat locks and extra data, Euler angles in radians, and a check whether a speed change crosses
 * any configured display threshold.
 */
package net.telvatec.vehicles;

import java.util.ArrayList;
import java.util.List;

import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

public class Utils {
  /**
   * Returns the best display section's item: one whose data equals the vehicle's extra data, else
   * one with no data, else the first seat-conditioned section with other data, else
   * display.default. A legacy non-section display value is returned directly after an error
   * message.
   */
  public static ItemStack addonItem(FileConfiguration fileConfig, CustomVehicle vehicle) {
    if (fileConfig == null) return null;
    if (fileConfig.isSet("display") && !fileConfig.isConfigurationSection("display")) {
      Main.error("You are using a legacy vehicle display item! Please update!");
      return fileConfig.getItemStack("display");
    }
    ConfigurationSection display = fileConfig.getConfigurationSection("display");
    if (display == null) return null;
    // Seat names are built as seat0 first, then each seat in turn, and List.equals compares order,
    // so a section's locked and unlocked lists must name seats in this same order.
    List<String> lockedSeats = new ArrayList<>();
    List<String> unlockedSeats = new ArrayList<>();
    if (vehicle.getMainVehicle().isLocked(null))
      lockedSeats.add("seat0");
    else
      unlockedSeats.add("seat0");
    for (CustomVehicle seat : vehicle.seats()){
      if (seat.isLocked(null))
        lockedSeats.add("seat" + seat.getSeat());
      else
        unlockedSeats.add("seat" + seat.getSeat());
    }

    int extra = vehicle.getMainVehicle().getExtraData();
    ItemStack closestMatch = null, fuzzyMatch = null;
    for (String key : display.getKeys(false)){
      if ("default".equals(key)) continue;
      try{
        ConfigurationSection section = display.getConfigurationSection(key);
        List<String> locked = section.getStringList("locked");
        List<String> unlocked = section.getStringList("unlocked");
        // Only sections without seat conditions or with exactly matching seat states apply
        if (!(locked.isEmpty() && unlocked.isEmpty() || lockedSeats.equals(locked) && unlockedSeats.equals(unlocked)))
          continue;

        // Data -1 means unset. A data match always overwrites, so the last matching key wins; a
        // section without data fills closestMatch only while it is empty. Example: with extra 3, a
        // section without data followed by one with data 3 gives the latter's item.
        if (section.getInt("data", -1) == -1 || section.getInt("data", -1) == extra){
          if (section.getInt("data", -1) != -1)
            closestMatch = section.getItemStack("item");
          else
            closestMatch = closestMatch == null ? section.getItemStack("item") : closestMatch;
        } else
          if (fuzzyMatch == null && (!locked.isEmpty() || !unlocked.isEmpty()))
            fuzzyMatch = section.getItemStack("item");
      } catch (Exception exc){
        // A key that is not a section leaves section null, so the first getStringList throws and
        // the key is logged and skipped.
        Main.error("Misconfigured display item. '" + key + "' is not a valid section. Skipping.");
      }
    }

    return closestMatch == null ? (fuzzyMatch == null ? fileConfig.getItemStack("display.default") : fuzzyMatch) : closestMatch;
  }

  /** True when some display section's speed threshold lies between the old and the new speed. */
  public static boolean crossesSpeedThresholds(CustomVehicle vehicle, double oldSpeedSq, double newSpeedSq) {
    for (EnumCarPart part : EnumCarPart.values()) {
      ConfigurationSection display = vehicle.getConfig(part).getConfigurationSection("display");
      if (display != null)
        for (String key : display.getKeys(false))
          for (String speed : display.getStringList(key + ".speed")) {
            double limit = Double.parseDouble(speed);
            // Squared values are compared, so no square root is needed; a limit of 4 with old 9
            // and new 25 gives true. A non-numeric entry makes parseDouble throw out of this
            // method.
            if (oldSpeedSq < limit * limit != newSpeedSq < limit * limit) return true;
          }
    }
    return false;
  }

  public static EulerAngle addonAngle(FileConfiguration fileConfig){
    return fileConfig == null ? EulerAngle.ZERO : new EulerAngle(getRad(fileConfig, "angle.x"), getRad(fileConfig, "angle.y"), getRad(fileConfig, "angle.z"));
  }

  public static double toRad(double deg){
    // Degrees to radians; 90 gives about 1.5708.
    return deg * 0.01745329;
  }

  private static double getRad(FileConfiguration file, String path){
    return toRad(file.getDouble(path, 0));
  }
}
