/*
 * Describes a vehicle built from linked parts: one main part plus seat parts that reach it through
 * getMainVehicle, with isMain telling them apart. It covers loading a car file and per-part
 * configs, swapping custom parts and reading their health, per-entity locking, seats and their
 * riders, sounds, refuelling, a per-seat inventory and a timed display mode. CustomArmorStand is
 * the implementation shown, where most shared state sits on the main part.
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

    boolean hasSeatFor(Entity passenger);

    FileConfiguration getConfig(EnumCarPart part);

    FileConfiguration getCarConfig();

    void reload(EnumCarPart... parts);

    /**
     * Binds this part as seat number seat of the given main part.
     */
    void load(CustomVehicle main, int seat);

    void load(String file);

    Object getHandle();

    void setCustomPart(EnumCarPart part, String file);

    boolean hasCustomPart(EnumCarPart part, String file);

    int getExtraData();

    boolean isLocked(Entity entityTo);

    boolean isTotallyUnlocked(Entity entityTo);

    boolean isDummy();

    boolean isTotallyLocked(Entity testFor);

    void playSound(String sound);

    Entity getDriver();

    boolean refuel(ItemStack handItem);

    float getHealthOf(EnumCarPart part);

    boolean isMain();

    CustomVehicle getMainVehicle();

    Entity getBukkit();

    boolean hasControlOfSteering(int seat);

    int getSeat();

    void despawn();

    int getOccupiedSeats();

    Set<CustomVehicle> parts();

    Inventory getInventory();

    void toggleLock(Player player);

    Set<CustomVehicle> seats();

    void setDisplayOf(Player lookAt);

}
