/*
 * Bukkit-side wrapper of EntityVehicle that acts as one seat of a vehicle. A vehicle is a main
 * stand, whose handle's main points to itself, plus passenger stands kept in the main handle's
 * passengers list, where passengers.get(i - 1) holds seat i. Part files, part health, healing and
 * refuelling live on the main handle, so most methods go through getMain() first. reload() on the
 * main stand spawns missing seat stands, fills part health and equips part items. Every reload
 * then rebuilds the seat inventories.
 */
package net.telvatec.vehicles.nms.v1_11_R1;

import java.util.HashSet;
import java.util.Set;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.Utils;
import net.telvatec.vehicles.VehicleManager;
import net.telvatec.vehicles.nms.CustomVehicle;
import net.minecraft.server.v1_11_R1.GenericAttributes;
import net.minecraft.server.v1_11_R1.NBTTagCompound;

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

public class CustomArmorStand extends CraftArmorStand implements CustomVehicle {

    /**
     * Each new stand starts as its own main; load(CustomVehicle, int) later points it at the real
     * main.
     */
    public CustomArmorStand(CraftServer server, EntityVehicle entity) {
        super(server, entity);
        getHandle().main = getHandle();
        setRemoveWhenFarAway(true);
    }

    @Override
    public void setDisplayOf(Player observer) {
    }
    
    @Override
    public Inventory getInventory() {
        return this.getHandle().inventory;
    }

    @Override
    public String toString() {
        return "Craftmoto";
    }

    @Override
    public void despawn() {
        // Works from any seat: the main handle is flagged as despawning before die() is called on
        // it.
        getMain().getHandle().despawning = true;
        getMain().getHandle().die();
    }

    @Override
    public EntityVehicle getHandle() {
        return (EntityVehicle) super.getHandle();
    }

    /**
     * This stand's own Entity.Spigot instance, returned by spigot().
     */
    private final Entity.Spigot spigot = new Entity.Spigot();

    public Entity.Spigot spigot() {
        return this.spigot;
    }

    @Override
    public void load(CustomVehicle vehicle, int seat) {
        // The vehicle must be a CustomArmorStand, or this cast throws.
        CustomArmorStand main = (CustomArmorStand) vehicle;
        // hide_stands defaults to true, so stands are invisible unless the config sets it to
        // false.
        this.setVisible(!Main.instance.getConfig().getBoolean("hide_stands", true));
        this.setSmall(vehicle.getConfig(EnumCarPart.HELMET).getBoolean("appearance.small", false));
        this.setMain(main, seat);
        main.getHandle().updatePassenger(this, seat);
        
        // Dummy seats, chosen by the key seats.dummy.seatN, get noclip set; every other seat has
        // it cleared.
        if (this.isDummy()) {
            this.getHandle().noclip = true;
        }
        else {
            this.getHandle().noclip = false;
        }
    }
    
    @Override
    public void load(String file) {
        this.getHandle().file = file;
        // Stores the vehicle file on this handle and reapplies every part.
        this.reload(EnumCarPart.values());
    }

    public void setMain(CustomArmorStand main, int seat) {
        this.getHandle().main = main.getHandle();
        this.getHandle().seatNumber = seat;
    }

    @Override
    public CustomVehicle getMainVehicle() {
        return this.getHandle().main.getCustom();
    }

    public CustomArmorStand getMain() {
        return (CustomArmorStand) this.getMainVehicle();
    }

    @Override
    public Entity getBukkit() {
        return this.getHandle().getBukkitEntity();
    }

    @Override
    public void setCustomPart(EnumCarPart part, String file) {
        // Part state is stored on the main handle, indexed by the part's ordinal, whichever seat
        // this is.
        this.getMain().getHandle().customParts[part.ordinal()] = file;
        // A null or empty file only changes the stored name and keeps the previous health.
        // Otherwise health resets to the addon's shield.health, default 20.
        if (file != null && ! file.isEmpty()) {
            this.getMain().getHandle().customPartHealths[part.ordinal()] = (float) AddonManager.get(part, file).getDouble("shield.health", 20);
        }
        this.reload(part);
    }

    @Override
    public boolean hasControlOfSteering(int seat) {
        // The seat number is the key suffix, e.g. seat 2 reads seats.steers.seat2, merged by
        // AddonManager.combine with OR_C and default false.
        return AddonManager.combine(this, "seats.steers.seat" + seat, false, false, AddonManager.OR_C);
    }

    @Override
    public boolean isDummy() {
        return AddonManager.combine(this, "seats.dummy.seat" + this.getSeat(), false, false, AddonManager.OR_C);
    }

    @Override
    public boolean hasCustomPart(EnumCarPart part, String file) {
        String custom = this.getMain().getHandle().customParts[part.ordinal()];
        // Matches the custom file, or, when no custom file is set, the car config's stock entry,
        // e.g. stock.helmet for HELMET. file must not be null.
        return file.equals(custom) || (custom == null && file.equals(this.getCarConfig() == null ? null : this.getCarConfig().getString("stock." + this.getSlug(part))));
    }

    @Override
    public float getHealthOf(EnumCarPart part) {
        return this.getMain().getHandle().customPartHealths[part.ordinal()];
    }

    private String getSlug(EnumCarPart part) {
        // Maps a part to its key under stock., with arms nested as arms.right and arms.left. Any
        // other part gives an empty string.
        switch (part) {
            case ACCESSORY_BOOTS:
                return "boots";
            case ACCESSORY_CHEST:
                return "chestplate";
            case ACCESSORY_LEGS:
                return "legs";
            case ACCESSORY_RIGHT_ARM:
                return "arms.right";
            case ACCESSORY_LEFT_ARM:
                return "arms.left";
            case HELMET:
                return "helmet";
            default:
                return "";
        }
    }

    @Override
    public void reload(EnumCarPart... parts) {
        // Only the main stand spawns seats and applies parts; a passenger only runs the inventory
        // step at the end.
        if (this.isMain()) {
            // While the handle is not valid the whole reload, inventories included, is skipped and
            // waitForValidation is set instead.
            if (!this.getHandle().valid) {
                this.getHandle().waitForValidation = true; // In case its not valid yet.
                return;
            }

            this.setVisible(!Main.instance.getConfig().getBoolean("hide_stands", true));
            // First load passengers in after main.
            int dif = AddonManager.combine(this.getMain(), "seats.amount", 0, 0, AddonManager.SUM_C).intValue() - this.getHandle().passengers.size();
            // dif is seats.amount minus the stands already present, e.g. 3 seats with 1 passenger
            // gives dif 2 and spawns seats 2 and 3. A surplus of passengers is never removed.
            int start = this.getHandle().passengers.size();

            while (dif > 0) {
                double[] loc = this.getHandle().getLocationOfSeat(this, start);
                // Each new stand is placed where getLocationOfSeat puts index start, then added to
                // the world before it is linked to this main.
                CustomArmorStand stand = ( CustomArmorStand ) ( ( CraftWorld ) this.getWorld() ).addEntity(new EntityVehicle(this.getHandle().world, loc[0], loc[1], loc[2]), CreatureSpawnEvent.SpawnReason.CUSTOM);
                this.getHandle().passengers.add(stand);

                stand.load(this, start + 1);
                dif --;
                start ++;
            }

            for (EnumCarPart p : parts) {

                // Health is filled only while still null, so a reload keeps damage already taken.
                // The helmet's shield.health also sets the entity's max health, with default 20
                // there against 0 for the part, and heals the entity fully.
                if (this.getHandle().customPartHealths[p.ordinal()] == null) {
                    this.getHandle().customPartHealths[p.ordinal()] = ( float ) this.getConfig(p).getDouble("shield.health", 0);

                    if (p == EnumCarPart.HELMET) {
                        this.getHandle().getAttributeInstance(GenericAttributes.maxHealth).setValue(this.getConfig(p).getDouble("shield.health", 20));
                        this.getHandle().setHealth(this.getHandle().getMaxHealth());
                    }
                }

                FileConfiguration c = this.getConfig(p);
                CustomArmorStand glue = this;

                // glue_to picks the stand that wears the part. For example, seat2 parses 2 from
                // after the fourth character and uses passengers.get(1). An out-of-range number
                // keeps this stand; a malformed one is logged and keeps it too.
                String to = c.getString("glue_to");
                if (to != null) {
                    try {
                        int glueSeat = Integer.parseInt(to.substring(4));
                        if (glueSeat > 0 && glueSeat <= this.getHandle().passengers.size()) {
                            glue = this.getHandle().passengers.get(glueSeat - 1);
                        }
                    }
                    catch (NumberFormatException | StringIndexOutOfBoundsException exc2) {
                        Main.error(to + " is not a valid format. Should be 'seatX' where X is a number.");
                    }
                }

                switch (p) {
                    case ACCESSORY_BOOTS:
                        glue.setBoots(Utils.addonItem(c, glue));
                        break;
                    case ACCESSORY_CHEST:
                        glue.setChestplate(Utils.addonItem(c, glue));
                        glue.setBodyPose(Utils.addonAngle(c));
                        break;
                    case ACCESSORY_LEGS:
                        glue.setLeggings(Utils.addonItem(c, glue));
                        glue.setLeftLegPose(Utils.addonAngle(c));
                        glue.setRightLegPose(Utils.addonAngle(c));
                        break;
                    case ACCESSORY_RIGHT_ARM:
                        glue.getEquipment().setItemInMainHand(Utils.addonItem(c, glue));
                        glue.setRightArmPose(Utils.addonAngle(c));
                        break;
                    case ACCESSORY_LEFT_ARM:
                        glue.getEquipment().setItemInOffHand(Utils.addonItem(c, glue));
                        glue.setLeftArmPose(Utils.addonAngle(c));
                        break;
                    case HELMET:
                        // The helmet always goes on this stand, not on glue, and its small flag is
                        // copied to every passenger.
                        this.setHelmet(Utils.addonItem(c, glue));
                        boolean small = c.getBoolean("appearance.small", false);
                        this.setSmall(small);
                        for (CustomArmorStand a : this.getHandle().passengers) {
                            a.setSmall(small);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Runs for every stand, main or not: index 0 is the main stand and index i is
        // passengers.get(i - 1).
        for (int i = 0; i < this.getMain().getHandle().passengers.size() + 1; i++) {
            int size = AddonManager.combine(this.getMain(), "seats.inventory.seat" + i + ".size", 0, 0, AddonManager.SUM_C).intValue();
            // A size of 0 leaves that seat's inventory as it is.
            if (size > 0) {
                if (size / 9D != 0) {
                    // Rounds up to whole rows of nine, e.g. 10 becomes 18 and 9 stays 9.
                    size = ( int ) Math.ceil(size / 9D) * 9;
                }

                ItemStack[] contents = new ItemStack[0];
                CustomArmorStand a = (i == 0 ? this.getMain() : this.getMain().getHandle().passengers.get(i - 1));

                // The old contents are carried over; a seat with no inventory yet starts from an
                // empty array.
                if (a.getHandle().inventory != null) {
                    contents = a.getHandle().inventory.getContents();
                }

                // The inventory is recreated on every reload, with & color codes in the title
                // translated.
                a.getHandle().inventory = Bukkit.createInventory(null, size, ChatColor.translateAlternateColorCodes('&', AddonManager.combine(this.getMain(), "seats.inventory.seat" + i + ".title", "", "", AddonManager.STR_C)));

                // Old items keep their slot when it still exists. Items beyond the new size go to
                // free slots, and whatever does not fit is dropped at the stand: shrinking 27
                // slots to 9 moves slot 12 into a free slot or onto the ground.
                for (int slot = 0; slot < contents.length; slot ++) {
                    if (contents[slot] != null && slot < size) a.getHandle().inventory.setItem(slot, contents[slot]);
                    else if (contents[slot] != null) for (ItemStack left : a.getHandle().inventory.addItem(contents[slot]).values()) a.getWorld().dropItem(a.getLocation(), left);
                }
            }
        }
    }

    @Override
    public FileConfiguration getCarConfig() {
        // Null when the main handle has no vehicle file.
        return this.getMain().getHandle().file == null ? null : VehicleManager.get(this.getMain().getHandle().file);
    }

    @Override
    public FileConfiguration getConfig(EnumCarPart part) {
        FileConfiguration config = this.getCarConfig();
        String s = this.getMain().getHandle().customParts[part.ordinal()];
        // A custom part file wins over the car's stock entry. When neither resolves, an empty
        // YamlConfiguration is returned, so callers get defaults instead of null.
        FileConfiguration ret = AddonManager.get(part, (s != null ? s : (config == null ? null : config.getString("stock." + this.getSlug(part)))));
        if (ret == null) return new YamlConfiguration();
        return ret;
    }

    @Override
    public int getExtraData() {
        return this.getHandle().data;
    }

    @Override
    public boolean isLocked(Entity entityTo) {
        // Locked if the entity lacks the ride permission or this stand's own locked flag is set.
        // For example, car name jeep at seat 2 needs craftmoto.ride.jeep.2. Without a car config
        // the node is craftmoto.ride, and a null entity is judged by the flag alone.
        return (entityTo != null && ! entityTo.hasPermission("craftmoto.ride" + (this.getCarConfig() != null ? ("." + this.getCarConfig().getString("name") + "." + this.getSeat()) : ""))) || this.getHandle().locked;
    }

    @Override
    public boolean isTotallyLocked(Entity entityTo) {
        // True only when the main stand and every passenger are locked for the entity.
        if (! this.getMain().isLocked(entityTo)) return false;
        for (CustomArmorStand a : this.getMain().getHandle().passengers) {
            if (! a.isLocked(entityTo)) return false;
        }
        return true;
    }

    @Override
    public boolean isTotallyUnlocked(Entity entityTo) {
        // True only when neither the main stand nor any passenger is locked for the entity.
        if (this.getMain().isLocked(entityTo)) return false;
        for (CustomArmorStand a : this.getMain().getHandle().passengers) {
            if (a.isLocked(entityTo)) return false;
        }
        return true;
    }

    @Override
    public void toggleLock(Player toggler) {
        // Flips only this stand's flag, then plays the sound and effect keyed by the new state,
        // e.g. sound.lock.toggle.to_locked.
        this.getHandle().locked = ! this.getHandle().locked;

        String sound = AddonManager.combine(this, "sound.lock.toggle.to_" + (this.getHandle().locked ? "locked" : "unlocked"), "", "", AddonManager.STR_C);
        this.getHandle().playSound(sound);
        this.getHandle().playEffect("lock.toggle.to_" + (this.getHandle().locked ? "locked" : "unlocked"));
    }

    @Override
    public Set<CustomVehicle> seats() {
        // A new set of the main's passenger stands; the main stand itself is not in it.
        Set<CustomVehicle> set = new HashSet<>();
        set.addAll(this.getMain().getHandle().passengers);
        return set;
    }

    @Override
    public void playSound(String sound) {
        // The key is resolved through AddonManager.combine with STR_C, default empty string.
        this.getHandle().playSound(AddonManager.combine(this, sound, "", "", AddonManager.STR_C));
    }

    @Override
    public boolean heal(EnumCarPart part, float amount) {
        // Healing and refuelling act on the main handle, so the result is the same from any seat.
        return this.getMain().getHandle().heal(part, amount);
    }

    @Override
    public boolean refuel(ItemStack handItem) {
        return this.getMain().getHandle().refuel(handItem);
    }

    @Override
    public String getSaveData() {
        NBTTagCompound compound = new NBTTagCompound();
        // The compound filled by c() is returned as a Mojangson string, the form
        // NMSManager.spawnVehicle(String) parses back. The result is null when c() returns false.
        if (this.getHandle().c(compound)) {
            return compound.toString();
        }
        return null;
    }

    @Override
    public Entity getDriver() {
        return (this.getHandle().bw() == null ? null : this.getHandle().bw().getBukkitEntity());
    }

    @Override
    public int getOccupiedSeats() {
        // Counts passenger stands carrying at least one entity; the main stand's own rider is not
        // counted.
        int i = 0;
        for (CustomArmorStand a : this.getMain().getHandle().passengers) {
            if (a != null && a.getPassengers().size() > 0) {
                i ++;
            }
        }
        return i;
    }

    @Override
    public boolean isMain() {
        // Reference comparison: true for a stand whose main handle is its own handle.
        return this.getHandle().main == this.getHandle();
    }

    @Override
    public int getSeat() {
        return this.getHandle().seatNumber;
    }

    @Override
    public boolean hasSeatFor(Entity entity) {
        // True when the main handle's bw() is null; otherwise true while occupied passenger seats
        // stay below seats.amount.
        return this.getMain().getHandle().bw() == null || this.getOccupiedSeats() < AddonManager.combine(this, "seats.amount", 0D, 0D, AddonManager.SUM_C).intValue();
    }
    
}
