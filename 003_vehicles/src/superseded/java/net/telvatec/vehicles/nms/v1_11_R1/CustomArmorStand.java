/*
 * Builds a vehicle from a group of armor stands: one main stand whose handle points to itself,
 * plus seat stands kept in the main handle's passengers list, each pointing back to the main.
 * State shared by the whole vehicle, such as the car file, custom part files, part healths and the
 * passenger list, lives on the main handle, so most methods go through getMain(). A vehicle
 * becomes usable after load(file), which calls reload to spawn missing seat stands, dress the
 * stands from part configs and rebuild per-seat inventories. Config values are merged across the
 * car's parts through AddonManager.combine with the OR_C, SUM_C and STR_C combiners.
 */
package net.telvatec.vehicles.nms.v1_11_R1;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.Utils;
import net.telvatec.vehicles.VehicleManager;
import net.telvatec.vehicles.nms.CustomVehicle;
import net.minecraft.server.v1_11_R1.GenericAttributes;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_11_R1.CraftServer;
import org.bukkit.craftbukkit.v1_11_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_11_R1.entity.CraftArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class CustomArmorStand extends CraftArmorStand implements CustomVehicle {

    /**
     * Every stand starts as its own main, and load(vehicle, seat) later repoints seat stands at
     * their main. Turning off removal when far away keeps unattended stands in the world.
     */
    public CustomArmorStand(CraftServer server, EntityVehicle entity) {
        super(server, entity);
        getHandle().main = getHandle();
        setRemoveWhenFarAway(false);
    }

    /**
     * Acts only on a main stand: turns it into a rotating showroom model for display.time ticks
     * and then removes it. The name shows red when the given player is locked out and green
     * otherwise.
     */
    public void setDisplayOf(final Player player) {
        if(isMain()) {
            final FileConfiguration config = getConfig(EnumCarPart.HELMET);
            final List<String> models = new ArrayList<String>();
            final String name = (isLocked(player) ? ChatColor.RED : ChatColor.GREEN) + config.getString("name", "Craftmoto Vehicle");
            // Each key under display becomes a config path: default is read as display.default,
            // and any other key k as display.k.item.
            for(String s : config.getConfigurationSection("display").getKeys(false)) {
                models.add(s + ("default".equals(s) ? "" : ".item"));
            }
            // With rotation turned on, equipment on the seat stands is cleared so that only the
            // main stand's helmet shows.
            if(Main.instance.getConfig().getDouble("display.rotate_speed", 0.01) != 0) {
                for (CustomArmorStand a : getHandle().passengers) {
                    a.getEquipment().clear();
                }
            }
            // Runs every tick from tick 0 and applies the name, the display flag and the ejection
            // again on each run, so riders are thrown off for as long as the display lasts.
            new BukkitRunnable() {
                int ticks = 0;
                int at = 0;

                public void run() {
                    ticks++;
                    setCustomName(name);
                    setCustomNameVisible(true);
                    // Setting display makes isDummy return true for this stand.
                    getHandle().display = true;
                    eject();
                    for (CustomArmorStand a : getHandle().passengers) {
                        a.getBukkit().eject();
                    }
                    // EulerAngle values are in radians, so at the default 0.01 per tick the head
                    // turns about 0.2 radians each second at 20 ticks per second.
                    setHeadPose(getHeadPose().add(0, Main.instance.getConfig().getDouble("display.rotate_speed", 0.01), 0));
                    // With the default 60 and three models, the helmet switches to model 1 at tick
                    // 60, to model 2 at tick 120 and back to model 0 at tick 180. With a single
                    // model, at stays 0 and the helmet is never set here.
                    if(ticks % Main.instance.getConfig().getInt("display.model_change_time", 60) == 0) {
                        int prevAt = at;
                        at++;
                        if(at >= models.size()) {
                            at = 0;
                        }
                        if(prevAt != at) {
                            setHelmet(config.getItemStack("display." + models.get(at)));
                        }
                    }
                    // After display.time ticks (600 by default) the task stops and the stand is
                    // removed from the world.
                    if(ticks > Main.instance.getConfig().getInt("display.time", 600)) {
                        cancel();
                        remove();
                    }
                }
            }.runTaskTimer(Main.instance, 0, 1);
        }
    }

    public Inventory getInventory() {
        return getHandle().inventory;
    }

    public String toString() {
        return "Craftmoto";
    }

    /**
     * Works from any stand of the vehicle, because both the flag and the death are applied to the
     * main stand's handle.
     */
    public void despawn() {
        getMain().getHandle().despawning = true;
        getMain().getHandle().die();
    }

    public EntityVehicle getHandle() {
        return (EntityVehicle) super.getHandle();
    }

    private final Spigot spigot = new Spigot();

    @Override
    public Spigot spigot() {
        return spigot;
    }

    /**
     * The given vehicle must be a CustomArmorStand or the cast fails. Stands stay hidden unless
     * hide_stands is false in the plugin config. setMain runs before isDummy so the dummy check
     * reads this stand's new seat number, and dummy seats get noclip.
     */
    public void load(CustomVehicle vehicle, int seat) {
        CustomArmorStand main = (CustomArmorStand) vehicle;
        setVisible(!Main.instance.getConfig().getBoolean("hide_stands", true));
        setSmall(main.getConfig(EnumCarPart.HELMET).getBoolean("appearance.small", false));
        setMain(main, seat);
        main.getHandle().updatePassenger(this, seat);
        if(isDummy()) {
            getHandle().noclip = true;
        } else {
            getHandle().noclip = false;
        }
    }

    /**
     * Stores the car file on this handle and refreshes every part; on a main stand this dresses it
     * and spawns its seats.
     */
    public void load(String file) {
        getHandle().file = file;
        reload(EnumCarPart.values());
    }

    public void setMain(CustomArmorStand main, int seat) {
        getHandle().main = main.getHandle();
        getHandle().seatNumber = seat;
    }

    public CustomVehicle getMainVehicle() {
        return getHandle().main.getCustom();
    }

    public CustomArmorStand getMain() {
        return (CustomArmorStand) getMainVehicle();
    }

    public org.bukkit.entity.Entity getBukkit() {
        return getHandle().getBukkitEntity();
    }

    /**
     * Part files and healths are stored on the main, so any stand can change them. A null or empty
     * file leaves the health as it was; otherwise the health comes from the part's shield.health,
     * 20 by default. reload re-applies items only when it runs on the main stand.
     */
    public void setCustomPart(EnumCarPart part, String file) {
        getMain().getHandle().customParts[part.ordinal()] = file;
        if(file != null && !file.isEmpty()) {
            //reload health again
            getMain().getHandle().customPartHealths[part.ordinal()] = (float) AddonManager.get(part, file).getDouble("shield.health", 20);
        }
        reload(part);
    }

    /**
     * True when any merged config sets seats.steers.seatN for the given seat; the default is
     * false.
     */
    public boolean hasControlOfSteering(int seat) {
        return AddonManager.combine(this, "seats.steers.seat" + seat, false, false, AddonManager.OR_C);
    }

    public boolean isDummy() {
        return getHandle().display || AddonManager.combine(this, "seats.dummy.seat" + getSeat(), false, false, AddonManager.OR_C);
    }

    /**
     * A custom part file is compared first, and the stock entry only when no custom file is set.
     * With no custom helmet and stock.helmet set to basic, hasCustomPart(HELMET, "basic") is true.
     * file must not be null.
     */
    public boolean hasCustomPart(EnumCarPart part, String file) {
        String custom = getMain().getHandle().customParts[part.ordinal()];
        return file.equals(custom) || (custom == null && file.equals(getCarConfig() == null ? null : getCarConfig().getString("stock." + getSlug(part))));
    }

    public float getHealthOf(EnumCarPart part) {
        return getMain().getHandle().customPartHealths[part.ordinal()];
    }

    /**
     * Maps a part to its key under stock. in the car file; for example, ACCESSORY_RIGHT_ARM
     * becomes stock.arms.right.
     */
    private String getSlug(EnumCarPart part) {
        switch(part) {
            case ACCESSORY_BOOTS: return "boots";
            case ACCESSORY_CHEST: return "chestplate";
            case ACCESSORY_LEGS: return "legs";
            case ACCESSORY_RIGHT_ARM: return "arms.right";
            case ACCESSORY_LEFT_ARM: return "arms.left";
            case HELMET: return "helmet";
        }
        return ""; //shouldn't ever happen
    }

    /**
     * On a main stand whose handle is not yet valid, this only sets waitForValidation and returns,
     * which also skips the inventory pass. Otherwise it spawns missing seats, applies each listed
     * part and then rebuilds inventories. The inventory pass also runs when this is called on a
     * seat stand.
     */
    public void reload(EnumCarPart... parts) {
        if(isMain()) {
            if(!getHandle().valid) {
                getHandle().waitForValidation = true;
                return;
            }
            setVisible(!Main.instance.getConfig().getBoolean("hide_stands", true));
            //this loop spawns extra seat stands if there are not enough passengers.
            int dif = AddonManager.combine(getMain(), "seats.amount", 0, 0, AddonManager.SUM_C).intValue() - getHandle().passengers.size();
            int start = getHandle().passengers.size();
            while(dif > 0) {
                double[] loc = getHandle().getLocationOfSeat(this, start);
                CustomArmorStand stand = ((CustomArmorStand) ((CraftWorld) this.getWorld())
                    .addEntity(new EntityVehicle(getHandle().world, loc[0], loc[1], loc[2]), CreatureSpawnEvent.SpawnReason.CUSTOM));
                getHandle().passengers.add(stand);
                // Passenger index start holds seat start + 1, so seat numbers start at 1 while the
                // list starts at 0.
                stand.load(this, start + 1);
                dif--;
                start++;
            }
            // Seats are spawned before this loop so that glue_to and the small flag can reach the
            // new stands.
            for(EnumCarPart p : parts) {
                // Health is read only while it is still null, so a later reload keeps any damage
                // already taken. The part health defaults to 0, but for the helmet the entity's
                // max health also comes from shield.health, defaulting to 20, and the entity is
                // healed to full.
                if(getHandle().customPartHealths[p.ordinal()] == null) {
                    getHandle().customPartHealths[p.ordinal()] = (float) getConfig(p).getDouble("shield.health", 0);
                    if(p == EnumCarPart.HELMET) {
                        getHandle().getAttributeInstance(GenericAttributes.maxHealth).setValue(getConfig(p).getDouble("shield.health", 20));
                        getHandle().setHealth(getHandle().getMaxHealth());
                    }
                }
                FileConfiguration c = getConfig(p);
                CustomArmorStand glue = this;
                String to = c.getString("glue_to");
                if(to != null) {
                    try {
                        // glue_to is expected in the form seatX, and the text after the fourth
                        // character is parsed, so seat2 picks passengers.get(1). An out-of-range
                        // number leaves the part on this stand. A value that can't be parsed, or
                        // one shorter than four characters, logs an error and also leaves the part
                        // on this stand.
                        int glueSeat = Integer.parseInt(to.substring(4));
                        if (glueSeat > 0 && glueSeat <= getHandle().passengers.size()) {
                            glue = getHandle().passengers.get(glueSeat - 1);
                        }
                    } catch(NumberFormatException | StringIndexOutOfBoundsException exc) { Main.error(to + " is not a valid format. Should be 'seatX' where X is a number."); }
                }
                switch(p) {
                    case ACCESSORY_CHEST: {
                        glue.setChestplate(Utils.addonItem(c, glue));
                        glue.setBodyPose(Utils.addonAngle(c));
                        break;
                    }
                    case ACCESSORY_LEGS: {
                        glue.setLeggings(Utils.addonItem(c, glue));
                        glue.setLeftLegPose(Utils.addonAngle(c));
                        glue.setRightLegPose(Utils.addonAngle(c));
                        break;
                    }
                    case ACCESSORY_BOOTS: {
                        glue.setBoots(Utils.addonItem(c, glue));
                        break;
                    }
                    case ACCESSORY_LEFT_ARM: {
                        glue.getEquipment().setItemInOffHand(Utils.addonItem(c, glue));
                        glue.setLeftArmPose(Utils.addonAngle(c));
                        break;
                    }
                    case ACCESSORY_RIGHT_ARM: {
                        glue.getEquipment().setItemInMainHand(Utils.addonItem(c, glue));
                        glue.setRightArmPose(Utils.addonAngle(c));
                        break;
                    }
                    // The helmet always goes on this main stand even when glue_to names a seat,
                    // and its small flag is copied to every seat stand.
                    case HELMET: {
                        setHelmet(Utils.addonItem(c, glue));
                        boolean small = c.getBoolean("appearance.small", false);
                        setSmall(small);
                        for(CustomArmorStand a : getHandle().passengers) {
                            a.setSmall(small);
                        }
                        break;
                    }
                }
            }
        }
        // Index 0 is the main stand and index i is the stand for seat i, so the loop covers
        // passengers.size() + 1 stands.
        for(int i = 0; i < getMain().getHandle().passengers.size() + 1; i++) {
            int size = AddonManager.combine(getMain(), "seats.inventory.seat" + i + ".size", 0, 0, AddonManager.SUM_C).intValue();
            if(size > 0) {
                if((size / 9D) != 0) {
                    // Bukkit chest inventories need a multiple of 9 slots, so the size is rounded
                    // up: 10 becomes 18, and 27 stays 27.
                    size = (((int) Math.ceil(size / 9D)) * 9);
                }
                // Old contents carry over: an item keeps its slot when that slot still fits, other
                // items go to the first free slot, and anything left over is dropped at the stand.
                // Shrinking 27 slots to 9 keeps slots 0 to 8 in place and re-adds the rest.
                ItemStack[] contents = new ItemStack[0];
                CustomArmorStand a = i == 0 ? getMain() : getMain().getHandle().passengers.get(i - 1);
                if(a.getHandle().inventory != null) {
                    contents = a.getHandle().inventory.getContents();
                }
                a.getHandle().inventory = Bukkit.createInventory(null, size, ChatColor.translateAlternateColorCodes('&', AddonManager.combine(getMain(), "seats.inventory.seat" + i + ".title", "", "", AddonManager.STR_C)));
                for(int slot = 0; slot < contents.length; slot++) {
                    if(contents[slot] != null && slot < size) {
                        a.getHandle().inventory.setItem(slot, contents[slot]);
                    } else if(contents[slot] != null) {
                        for(ItemStack left : a.getHandle().inventory.addItem(contents[slot]).values()) {
                            a.getWorld().dropItem(a.getLocation(), left);
                        }
                    }
                }
            }
        }
    }

    @Override
    public FileConfiguration getCarConfig() {
        return getMain().getHandle().file == null ? null : VehicleManager.get(getMain().getHandle().file);
    }

    /**
     * Uses the custom part file first, then the car's stock entry. When no config is found, an
     * empty YamlConfiguration is returned, so callers get their defaults instead of a null.
     */
    public FileConfiguration getConfig(EnumCarPart part) {
        FileConfiguration config = getCarConfig();
        String s = getMain().getHandle().customParts[part.ordinal()];
        FileConfiguration ret = AddonManager.get(part, s != null ? s : (config == null ? null : config.getString("stock." + getSlug(part))));
        if(ret == null) {
            return new YamlConfiguration();
        }
        return ret;
    }

    public int getExtraData() {
        return getHandle().data;
    }

    /**
     * A stand is locked for an entity that lacks craftmoto.ride, or when the stand's own flag is
     * set. A null entity is checked against the flag alone. Each stand keeps its own flag.
     */
    public boolean isLocked(Entity entityTo) {
        return (entityTo != null && !entityTo.hasPermission("craftmoto.ride")) || getHandle().locked;
    }

    /**
     * True only when the main stand and every seat stand are locked for the entity.
     */
    public boolean isTotallyLocked(Entity entityTo) {
        if(!getMain().isLocked(entityTo)) {
            return false;
        }
        for(CustomArmorStand a : getMain().getHandle().passengers) {
            if(!a.isLocked(entityTo)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when neither the main stand nor any seat stand is locked for the entity.
     */
    public boolean isTotallyUnlocked(Entity entityTo) {
        if(getMain().isLocked(entityTo)) {
            return false;
        }
        for(CustomArmorStand a : getMain().getHandle().passengers) {
            if(a.isLocked(entityTo)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flips only this stand's flag, then plays the sound and effect for the new state, for example
     * the sound under sound.lock.toggle.to_locked.
     */
    public void toggleLock(Player toggler) {
        getHandle().locked = !getHandle().locked;
        String sound = AddonManager.combine(this, "sound.lock.toggle.to_" + (getHandle().locked ? "locked" : "unlocked"), "", "", AddonManager.STR_C);
        getHandle().playSound(sound);
        getHandle().playEffect("lock.toggle.to_" + (getHandle().locked ? "locked" : "unlocked"));

    }

    /**
     * Returns a new set of the seat stands; the main stand is not included.
     */
    public Set<CustomVehicle> seats() {
        Set<CustomVehicle> set = new HashSet<CustomVehicle>();
        set.addAll(getMain().getHandle().passengers);
        return set;
    }

    /**
     * The argument is a config key; the sound played is the merged string stored under it, and it
     * is empty when the key is unset.
     */
    public void playSound(String sound) {
        getHandle().playSound(AddonManager.combine(this, sound, "", "", AddonManager.STR_C));
    }

    public boolean refuel(ItemStack handItem) {
        return getMain().getHandle().refuel(handItem);
    }

    /**
     * Returns null when bw() returns null, and otherwise the Bukkit entity of its result.
     */
    public Entity getDriver() {
        return getHandle().bw() == null ? null : getHandle().bw().getBukkitEntity();
    }

    /**
     * Like seats(), but it skips null entries.
     */
    public Set<CustomVehicle> parts() {
        Set<CustomVehicle> parts = new HashSet<>();
        for(CustomArmorStand a : getMain().getHandle().passengers) {
            if(a != null) {
                parts.add(a);
            }
        }
        return parts;
    }

    /**
     * Counts the seat stands that carry at least one rider; the main stand is not counted.
     */
    private int getFullSeats() {
        int i = 0;
        for(CustomArmorStand a : getMain().getHandle().passengers) {
            if(a != null && a.getPassengers().size() > 0)
            {
                i++;
            }
        }
        return i;
    }

    public int getOccupiedSeats() {
        // A non-null bw() on the main handle adds 1, so a non-null bw() with two ridden seats
        // gives 3.
        return (getMain().getHandle().bw() == null ? 0 : 1) + getFullSeats();
    }

    public boolean isMain() {
        // A stand is main when its main reference is its own handle, which the constructor sets.
        return getHandle().main == getHandle();
    }

    public int getSeat() {
        return getHandle().seatNumber;
    }

    @Override
    public boolean hasSeatFor(Entity e) {
        // True when bw() on the main handle is null, or when fewer seat stands are ridden than
        // seats.amount adds up to. The passenger argument is not read.
        return getMain().getHandle().bw() == null || getFullSeats() <
            AddonManager.combine(this, "seats.amount", 0D, 0D, AddonManager.SUM_C).intValue();
    }
}
