/*
 * Static helpers that drive custom vehicle armor stands by reading and writing fields of the
 * vehicle entity class through reflection handles, which are resolved once when the class loads.
 * Part names, part shield healths and passengers are kept on the main vehicle, and seat stands
 * point back to it through their main field. setCustomPart records a part on the main vehicle and
 * then calls reload. reload applies part items and poses to the main stand or a glued seat stand,
 * then rebuilds every seat's inventory. setDisplayOf is separate: it turns a main stand into a
 * timed, rotating showcase that removes itself.
 */
package net.telvatec.vehicles.nms.reflect;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.Utils;
import net.telvatec.vehicles.nms.CustomVehicle;
import net.telvatec.vehicles.nms.NMSu;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class ArmorCommon {
    private static final NMSu.RefClass vehicleClass = NMSu.getRefClass("{me}.EntityVehicle");
    private static final NMSu.RefField<List> passengers = vehicleClass.getField("passengers", true);
    private static final NMSu.RefField<Boolean> display = vehicleClass.getField("display");
    private static final NMSu.RefField main = vehicleClass.getField("main");
    private static final NMSu.RefField<Integer> seatNumber = vehicleClass.getField("seatNumber");
    private static final NMSu.RefMethod<Void> updatePassenger = vehicleClass.findMethodByName("updatePassenger", 2);
    private static final NMSu.RefField<String[]> customParts = vehicleClass.getField("customParts");
    private static final NMSu.RefField<Float[]> customHealths = vehicleClass.getField("customPartHealths");
    private static final NMSu.RefMethod attInst = vehicleClass.findMethodByName("getAttributeInstance");
    private static final NMSu.RefField<Inventory> inventory = vehicleClass.getField("inventory");
    /**
     * Attribute key read from a static field (null receiver); it is passed to getAttributeInstance
     * so that setValue changes the stand's max health.
     */
    private static final Object maxHealth = NMSu.getRefClass("{nms}.GenericAttributes").getField("maxHealth").of(null).get();
    /**
     * Looked up on the return type of getAttributeInstance, so it can be called on whatever object
     * that method returns.
     */
    private static final NMSu.RefMethod setValue = attInst.getReturnRefClass().findMethodByName("setValue");

    /**
     * Prepares a freshly created ArmorStand so that it is removed when no player is near.
     *
     * @param stand The ArmorStand that you are attempting to initialize
     */
    public static void initialize(ArmorStand stand) {
        stand.setRemoveWhenFarAway(true);
    }

    /**
     * Does nothing unless the stand is the main one. Helmet models come from the helmet config's
     * "display" section: the key "default" is read as "display.default", and any other key is read
     * as "display.<key>.item".
     */
    public static void setDisplayOf(final CustomVehicle stand, final Player player) {
        if (stand.isMain()) {
            final FileConfiguration config = stand.getConfig(EnumCarPart.HELMET);
            final List models = new ArrayList();
            // The name is red when the vehicle is locked for this player and green otherwise; it
            // is fixed once and reapplied on every tick.
            final String name = (stand.isLocked(player) ? ChatColor.RED : ChatColor.GREEN) + config.getString("name", "Craftmoto Vehicle");
            for (String key : config.getConfigurationSection("display").getKeys(false)) {
                models.add(key + ("default".equals(key) ? "" : ".item"));
            }
            // With a non-zero rotate speed, equipment on the main stand and on every passenger is
            // cleared, so that only the cycling helmet shows.
            if (Main.instance.getConfig().getDouble("display.rotate_speed", .01) != 0) {
                ((ArmorStand) stand).getEquipment().clear();
                for (ArmorStand passenger : ((List<ArmorStand>) passengers.of(stand.getHandle()).get())) {
                    passenger.getEquipment().clear();
                }
            }
            // Delay 0 and period 1, so run() starts at once and repeats every tick until it
            // cancels itself.
            new BukkitRunnable() {
                int ticks = 0;
                int at = 0;

                @Override
                public void run() {
                    ++ticks;
                    ((ArmorStand) stand).setCustomName(name);
                    ((ArmorStand) stand).setCustomNameVisible(true);
                    display.of(stand.getHandle()).set(true);
                    ((ArmorStand) stand).eject();
                    for (ArmorStand passenger : ((List<ArmorStand>) passengers.of(stand.getHandle()).get())) {
                        passenger.eject();
                    }
                    ((ArmorStand) stand).setHeadPose(((ArmorStand) stand).getHeadPose().add(0, Main.instance.getConfig().getDouble("display.rotate_speed", .01), 0));
                    // Every model_change_time ticks (default 60) the index steps forward and
                    // wraps. With 3 models it goes 0→1→2→0. With one model, or none, it wraps
                    // straight back to 0, so a equals at and the helmet is never replaced.
                    if (ticks % Main.instance.getConfig().getInt("display.model_change_time", 60) == 0) {
                        int a = at;
                        ++at;
                        if (at >= models.size()) at = 0;
                        if (a != at) {
                            ((ArmorStand) stand).setHelmet(config.getItemStack("display." + (String) models.get(at)));
                        }
                    }
                    // ticks is incremented before this test, so with the default 600 the task
                    // cancels and removes the stand on its 601st run.
                    if (ticks > Main.instance.getConfig().getInt("display.time", 600)) {
                        cancel();
                        ((ArmorStand) stand).remove();
                    }
                }
            }.runTaskTimer(Main.instance, 0, 1);
        }
    }

    /**
     * Links a seat stand to its main stand. Visibility is the inverse of hide_stands, and size
     * comes from the main vehicle's helmet config. Seat stands are kept when players move away.
     */
    public static void load(CustomVehicle stand, CustomVehicle mainStand, int seat) {
        ((ArmorStand) stand).setVisible(
                !Main.instance.getConfig().getBoolean("hide_stands", true));
        ((ArmorStand) stand).setSmall(mainStand.getConfig(EnumCarPart.HELMET).getBoolean("appearance.small", false));
        // main and seatNumber are written before updatePassenger is called, so that call sees the
        // link and the seat index.
        main.of(stand.getHandle()).set(mainStand.getHandle());
        seatNumber.of(stand.getHandle()).set(seat);
        ((ArmorStand) stand).setRemoveWhenFarAway(false);
        updatePassenger.of(stand.getHandle()).call(stand, seat);
    }

    /**
     * The array is read from the main vehicle, changed at the part's ordinal and written back.
     * Health is only stored for a non-empty name, taken from the addon's shield.health (default
     * 20). Clearing the name leaves the old health in place.
     */
    public static void setCustomPart(CustomVehicle stand, EnumCarPart carPart, String name) {
        String[] customParts2 = customParts.of(stand.getMainVehicle().getHandle()).get();
        customParts2[carPart.ordinal()] = name;
        customParts.of(stand.getMainVehicle().getHandle()).set(customParts2);
        if (name != null && !name.isEmpty()) {
            Float[] customHealths2 = customHealths.of(stand.getMainVehicle().getHandle()).get();
            customHealths2[carPart.ordinal()] = (float) AddonManager.get(carPart, name).getDouble("shield.health", 20D);
            customHealths.of(stand.getMainVehicle().getHandle()).set(customHealths2);
        }
        stand.getMainVehicle().reload(carPart);
    }

    /**
     * Maps a part to its config path segment; the two arms share an "arms." prefix, and any other
     * part gives an empty string.
     */
    public static String getSlug(EnumCarPart part) {
        switch (part) {
            case ACCESSORY_BOOTS:
                return "boots";
            case ACCESSORY_CHEST:
                return "chestplate";
            case ACCESSORY_LEFT_ARM:
                return "arms.left";
            case ACCESSORY_RIGHT_ARM:
                return "arms.right";
            case ACCESSORY_LEGS:
                return "legs";
            case HELMET:
                return "helmet";
            default:
                return "";
        }
    }


    /**
     * Ops are never locked. Without the permission "craftmoto.ride", or
     * "craftmoto.ride.<name>.<seat>" when a car config exists, the entity is locked. Otherwise it
     * is locked only when lockIfNotOwner is true and it is not the owner. A null entity skips both
     * checks and gets lockIfNotOwner back.
     */
    public static boolean isLocked(CustomVehicle stand, Entity entity, boolean lockIfNotOwner) {
        if (entity != null && entity.isOp())
            return false;
        if (entity != null && !entity.hasPermission("craftmoto.ride" +
                (stand.getCarConfig() != null ? ("." + stand.getCarConfig().getString("name") + "." + stand.getSeat()) : ""))) {
            return true;
        }
        return !(stand.getOwnerUUID() != null && entity != null && entity.getUniqueId().equals(stand.getOwnerUUID())) && lockIfNotOwner;
    }

    /**
     * Parts are applied only when the stand is the main one. The inventory rebuild below always
     * runs, working from the main vehicle.
     */
    public static void reload(final CustomVehicle stand, EnumCarPart... updated) {
        if (stand.isMain()) {
            for (EnumCarPart carPart : updated) {
                // If no shield health is stored yet, take it from the config; the helmet also sets the max health attribute
                if (customHealths.of(stand.getHandle()).get()[carPart.ordinal()] == null) {
                    Float[] customHealths2 = customHealths.of(stand.getHandle()).get();
                    customHealths2[carPart.ordinal()] = (float) stand.getConfig(carPart).getDouble("shield.health", 0);
                    customHealths.of(stand.getHandle()).set(customHealths2);
                    if (carPart == EnumCarPart.HELMET) {
                        // The max health attribute defaults to 20 here, while the stored helmet
                        // shield health above defaults to 0. The stand is then healed to the new
                        // maximum.
                        setValue.of(attInst.of(stand.getHandle()).call(maxHealth)).call(stand.getConfig(carPart).getDouble("shield.health",
                                20D));
                        ((ArmorStand) stand).setHealth(((ArmorStand) stand).getMaxHealth());
                    }
                }
                // Get the correct ArmorStand
                final FileConfiguration config = stand.getConfig(carPart);
                CustomVehicle to = stand;
                String glueTo = config.getString("glue_to");
                if (glueTo != null) {
                    try {
                        // substring(4) drops the first four characters, so "seat2" gives 2 and
                        // picks passenger index 1. A number outside 1..passenger count silently
                        // keeps the main stand. A string that is too short or not a number logs an
                        // error and also keeps the main stand.
                        int s = Integer.valueOf(glueTo.substring(4));
                        if (s > 0 && s <= passengers.of(stand.getHandle()).get().size()) {
                            to = (CustomVehicle) passengers.of(stand.getHandle()).get().get(s - 1);
                        }
                    } catch (NumberFormatException | StringIndexOutOfBoundsException ignored) {
                        Main.error(glueTo + " is not a valid format. Should be 'seatX' where X is a number.");
                    }
                }
                // placement_override moves the item to another slot. When fromDir returns null,
                // the part's own slot is used.
                EnumCarPart carPart2 = EnumCarPart.fromDir(config.getString("placement_override"));
                if (carPart2 == null) {
                    carPart2 = carPart;
                }
                ItemStack stack = Utils.addonItem(config, to);
                ArmorStand vehicle = (ArmorStand) to;
                // A null item from addonItem leaves every slot and pose on the target stand
                // untouched.
                if (stack != null) {
                    switch (carPart2) {
                        case ACCESSORY_BOOTS:
                            vehicle.setBoots(stack);
                            break;
                        case ACCESSORY_CHEST:
                            vehicle.setChestplate(stack);
                            vehicle.setBodyPose(Utils.addonAngle(config));
                            break;
                        case ACCESSORY_LEGS:
                            vehicle.setLeggings(stack);
                            vehicle.setLeftLegPose(Utils.addonAngle(config));
                            vehicle.setRightLegPose(Utils.addonAngle(config));
                            break;
                        case ACCESSORY_LEFT_ARM:
                            // The off hand is only set when NUMERICAL_VERSION is 9 or more;
                            // otherwise left-arm items are not applied.
                            if (NMSu.NUMERICAL_VERSION >= 9) {
                                vehicle.getEquipment().setItemInOffHand(stack);
                                vehicle.setLeftArmPose(Utils.addonAngle(config));
                            }
                            break;
                        case ACCESSORY_RIGHT_ARM:
                            vehicle.getEquipment().setItemInHand(stack);
                            vehicle.setRightArmPose(Utils.addonAngle(config));
                            break;
                        case HELMET:
                            vehicle.setHelmet(stack);
                            vehicle.setHeadPose(Utils.addonAngle(config));
                            vehicle.setSmall(config.getBoolean("appearance.small", false));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Index 0 is the main vehicle's own seat, and index i is passenger i-1, so the loop runs
        // passenger count + 1 times.
        for (int i = 0; i < passengers.of(stand.getMainVehicle().getHandle()).get().size() + 1; ++i) {
            // The seat's size is summed across the vehicle's addons. A seat summing to 0 keeps
            // whatever inventory it already had.
            int size = AddonManager.combine(stand.getMainVehicle(), "seats.inventory.seat" + i + ".size", 0, 0, AddonManager.SUM_C).intValue();
            if (size > 0) {
                // size is positive here, so this test always passes and size rounds up to a
                // multiple of 9, as chest inventories need: 10 becomes 18, and 9 stays 9.
                if (size / 9.0 != 0.0) {
                    size = ((int) Math.ceil(size / 9.0) * 9);
                }
                // The old contents are saved first, because the inventory field is replaced below.
                ItemStack[] contents = new ItemStack[0];
                CustomVehicle ent = i == 0 ? stand.getMainVehicle() : (CustomVehicle) passengers.of(stand.getMainVehicle().getHandle()).get().get(i - 1);
                if (inventory.of(ent.getHandle()).get() != null) {
                    contents = inventory.of(ent.getHandle()).get().getContents();
                }
                // Each reload installs a fresh inventory with the combined title, translating '&'
                // color codes.
                inventory.of(ent.getHandle()).set(Bukkit.createInventory(null, size,
                        ChatColor.translateAlternateColorCodes('&', AddonManager.combine(stand.getMainVehicle(), "seats.inventory.seat" + i + ".title", "", "",
                                AddonManager.STR_C))));
                for (int j = 0; j < contents.length; ++j) {
                    ItemStack stack = contents[j];
                    if (stack == null) {
                        continue;
                    }
                    // An item whose old slot still fits the new size keeps that slot.
                    if (j < size) {
                        inventory.of(ent.getHandle()).get().setItem(j, stack);
                    } else {
                        // Past the new size: into a free slot, or dropped at the seat when none is left
                        for (ItemStack left : inventory.of(ent.getHandle()).get().addItem(stack).values()) {
                            // Any leftover that addItem could not place is dropped at the seat
                            // entity's location.
                            ent.getBukkit().getWorld().dropItem(ent.getBukkit().getLocation(), left);
                        }
                    }
                }
            }
        }
    }
}
