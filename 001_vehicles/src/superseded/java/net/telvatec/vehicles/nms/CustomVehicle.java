/*
 * Declares what the plugin does with a spawned vehicle through any one of its seat entities:
 * reading car and part configs, swapping and healing parts, locking per entity, refuelling,
 * managing seats and their inventories, and producing save data from which the vehicle can be
 * respawned. A vehicle is one main entity plus seat entities that lead back to it through
 * getMainVehicle.
 */
package net.telvatec.vehicles.nms;

import java.util.Set;

import net.telvatec.vehicles.EnumCarPart;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public interface CustomVehicle {

    Object getHandle();

    void setCustomPart(EnumCarPart part, String file);

    boolean hasCustomPart(EnumCarPart part, String file);

    float getHealthOf(EnumCarPart part);

    void reload(EnumCarPart... parts);

    FileConfiguration getCarConfig();

    FileConfiguration getConfig(EnumCarPart part);

    int getExtraData();

    boolean isLocked(Entity entityTo);

    boolean isTotallyLocked(Entity entityTo);

    void toggleLock(Player toggler);

    Set<CustomVehicle> seats();

    void playSound(String key);

    boolean heal(EnumCarPart part, float amount);

    boolean refuel(ItemStack handItem);

    String getSaveData();

    Entity getDriver();

    int getOccupiedSeats();

    boolean isMain();

    int getSeat();

    boolean hasSeatFor(Entity entity);

    void load(CustomVehicle main, int seat);

    void load(String file);

    CustomVehicle getMainVehicle();
    
    Entity getBukkit();

    boolean hasControlOfSteering(int seat);

    boolean isTotallyUnlocked(Entity entityTo);

    boolean isDummy();

    void despawn();

    Inventory getInventory();

    void setDisplayOf(Player observer);

}
