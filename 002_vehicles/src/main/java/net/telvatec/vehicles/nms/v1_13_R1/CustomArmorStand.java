/*
 * Wraps an armor-stand vehicle entity. A vehicle is one main stand plus seat stands kept in the
 * main handle's passengers list. Most vehicle-wide state, such as file, custom parts, part healths
 * and owner, is read from the main handle, even when a seat is asked. Properties are merged
 * through AddonManager and cached per stand until a part changes. Shared behaviour goes to
 * ArmorCommon and EntityCommon. Reloading the main stand spawns any missing seat stands.
 */
package net.telvatec.vehicles.nms.v1_13_R1;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.VehicleManager;
import net.telvatec.vehicles.nms.CustomVehicle;
import net.telvatec.vehicles.nms.reflect.ArmorCommon;
import net.telvatec.vehicles.nms.reflect.EntityCommon;
import net.minecraft.server.v1_13_R1.NBTTagCompound;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.v1_13_R1.CraftServer;
import org.bukkit.craftbukkit.v1_13_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_13_R1.entity.CraftArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class CustomArmorStand extends CraftArmorStand implements CustomVehicle {

    public CustomArmorStand(CraftServer server, EntityVehicle entity) {
        super(server, entity);
        // Each new stand starts as its own main. isMain tests this by identity.
        this.getHandle().main = this.getHandle();
        ArmorCommon.initialize(this);
    }

    /**
     * setCustomPart sets this flag, and cacheEntry rebuilds the PropertySet lazily on its next
     * call. The flag belongs to this stand only.
     */
    private boolean shouldRecomputeCache = true;
    private AddonManager.PropertySet cache;

    @Override
    public AddonManager.PropertySet cacheEntry() {
        if (shouldRecomputeCache) {
            this.cache = AddonManager.PropertySet.load(this);
            shouldRecomputeCache = false;
        }
        return this.cache;
    }

    @Override
    public void setDisplayOf(Player player) {
        ArmorCommon.setDisplayOf(this, player);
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
        // This acts on the main stand, so despawning any seat despawns the main. The flag is set
        // before die().
        this.getMain().getHandle().despawning = true;
        this.getMain().getHandle().die();
    }

    @Override
    public net.telvatec.vehicles.nms.v1_13_R1.EntityVehicle getHandle() {
        return ((net.telvatec.vehicles.nms.v1_13_R1.EntityVehicle) super.getHandle());
    }

    private final Spigot spigot = new Spigot();

    public Spigot spigot() {
        return spigot;
    }

    @Override
    public void load(CustomVehicle vehicle, int seat) {
        ArmorCommon.load(this, vehicle, seat);
    }

    @Override
    public void load(String file) {
        this.getHandle().file = file;
        // The file name must be stored first, because reload reads the car config through it.
        this.reload(EnumCarPart.values());
    }

    @Override
    public CustomVehicle getMainVehicle() {
        return this.getHandle().main.getCustom();
    }

    @Override
    public boolean hasMainVehicle() {
        return this.getHandle().main != null;
    }

    public CustomArmorStand getMain() {
        return (CustomArmorStand) this.getMainVehicle();
    }

    @Override
    public Entity getBukkit() {
        return this.getHandle().getBukkitEntity();
    }

    @Override
    public void setCustomPart(EnumCarPart part, String customPart) {
        ArmorCommon.setCustomPart(this, part, customPart);
        shouldRecomputeCache = true;
    }

    @Override
    public boolean hasControlOfSteering(int seat) {
        // OR-combines a per-seat key, defaulting to false. For example, seat 2 reads
        // "seats.steers.seat2".
        return AddonManager.combine(this, "seats.steers.seat" + seat, false, false, AddonManager.OR_C);
    }

    @Override
    public boolean isDummy() {
        return this.getHandle().display ||
                AddonManager.combine(this, "seats.dummy.seat" + getSeat(), false, false, AddonManager.OR_C);
    }

    @Override
    public boolean hasCustomPart(EnumCarPart part, String customPart) {
        String current = this.getMain().getHandle().customParts[part.ordinal()];
        // If a custom part is installed, it must match exactly. Otherwise the stock name from
        // "stock.<slug>" is compared. With no car config, the comparison is against null and
        // yields false. customPart must be non-null.
        return customPart.equals(current) || current == null && customPart.equals(this.getCarConfig() == null ? null : this.getCarConfig().getString("stock." + ArmorCommon.getSlug(part)));
    }

    @Override
    public float getHealthOf(EnumCarPart part) {
        return this.getMain().getHandle().customPartHealths[part.ordinal()];
    }

    @Override
    public void reload(EnumCarPart... parts) {
        // Only the main stand creates seats. An invalid handle defers the whole reload, including
        // the part reload below, by setting waitForValidation.
        if (isMain()) {
            if (!this.getHandle().valid) {
                this.getHandle().waitForValidation = true;
                return;
            }
            // Stands are hidden unless "hide_stands" is false, with a default of true.
            this.setVisible(!Main.instance.getConfig().getBoolean("hide_stands", true));
            // Check seats - dummy seat creation
            int seats = AddonManager.combine(this.getMain(), "seats.amount", 0, 0, AddonManager.SUM_C).intValue() - this.getHandle().passengers.size();
            int at_seats = this.getHandle().passengers.size();
            while (seats > 0) {
                double[] locs = this.getHandle().getLocationOf(0, this, at_seats);
                // Each seat spawns at the position getLocationOf gives for its index, with reason
                // CUSTOM.
                CustomArmorStand seat = (CustomArmorStand) ((CraftWorld) this.getWorld()).addEntity(new net.telvatec.vehicles.nms.v1_13_R1.EntityVehicle(this.getHandle().world, locs[0], locs[1], locs[2]), CreatureSpawnEvent.SpawnReason.CUSTOM);
                this.getHandle().passengers.add(seat);
                seat.load(this, at_seats + 1);
                seats--;
                at_seats++;
            }
        }

        // This runs for seat stands too, and for the main once it is valid.
        ArmorCommon.reload(this, parts);
    }

    @Override
    public FileConfiguration getCarConfig() {
        // Returns null when the main has no file set.
        return this.getMain().getHandle().file == null ? null : VehicleManager.get(this.getMain().getHandle().file);
    }

    @Override
    public FileConfiguration getConfig(EnumCarPart part) {
        FileConfiguration carConfig = this.getCarConfig();
        String customPart = this.getMain().getHandle().customParts[part.ordinal()];
        // The installed custom part name wins, and the car config's stock name is the fallback. A
        // missing config yields EMPTY_FILE, so this never returns null.
        FileConfiguration config = AddonManager.get(part, customPart != null ? customPart : (carConfig == null ? null : carConfig.getString("stock." + ArmorCommon.getSlug(part))));
        if (config == null) {
            return EMPTY_FILE;
        }
        return config;
    }

    @Override
    public int getExtraData() {
        return this.getHandle().data;
    }

    @Override
    public UUID getOwnerUUID() {
        return this.getMain().getHandle().owner;
    }

    @Override
    public void setOwnerUUID(UUID uuid) {
        this.getMain().getHandle().owner = uuid;
    }

    @Override
    public boolean isLocked(Entity entity) {
        // Uses this stand's own locked flag, so each seat locks on its own.
        return ArmorCommon.isLocked(this, entity, this.getHandle().locked);
    }

    @Override
    public boolean isTotallyLocked(Entity entity) {
        // True only when the main stand and every seat stand are locked for the entity.
        if (!this.getMain().isLocked(entity)) {
            return false;
        }
        for (CustomArmorStand stand : this.getMain().getHandle().passengers) {
            if (!stand.isLocked(entity)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isTotallyUnlocked(Entity entity) {
        // Operators always pass. When an owner is set and an entity is given, ownership alone
        // decides. Otherwise the main stand and every seat stand must be unlocked.
        if (entity != null && entity.isOp()) {
            return true;
        }
        if (this.getOwnerUUID() != null && entity != null) {
            return entity.getUniqueId().equals(this.getOwnerUUID());
        }
        if (this.getMain().isLocked(entity)) {
            return false;
        }
        for (CustomArmorStand stand : this.getMain().getHandle().passengers) {
            if (stand.isLocked(entity)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void toggleLock(Player player) {
        // Flips only this stand's flag. The sound key and effect then follow the new state, with
        // "" as the sound default.
        this.getHandle().locked = !this.getHandle().locked;
        EntityCommon.playSound(this, AddonManager.combine(this, "sound.lock.toggle.to_" + (this.getHandle().locked ? "locked": "unlocked"), "", "", AddonManager.STR_C));
        this.getHandle().playEffect("lock.toggle.to_" + (this.getHandle().locked ? "locked": "unlocked"));
    }

    @Override
    public Set<CustomVehicle> seats() {
        // Returns a new set of the main's seat stands, which does not include the main itself.
        return new HashSet<CustomVehicle>(this.getMain().getHandle().passengers);
    }

    @Override
    public void playSound(String name) {
        EntityCommon.playSound(this, AddonManager.combine(this, name, "", "", AddonManager.STR_C));
    }

    @Override
    public boolean heal(EnumCarPart part, float amount) {
        return EntityCommon.heal(this.getMain(), part, amount);
    }

    @Override
    public boolean refuel(ItemStack fuel) {
        return EntityCommon.refuel(this.getMain(), fuel);
    }

    @Override
    public String getSaveData() {
        NBTTagCompound tag = new NBTTagCompound();
        // Returns the NBT text only when the handle's c(tag) reports true, and null otherwise.
        if (this.getHandle().c(tag)) {
            return tag.toString();
        }
        return null;
    }

    @Override
    public Entity getDriver() {
        return this.getHandle().bO() == null ? null : this.getHandle().bO().getBukkitEntity();
    }

    @Override
    public int getOccupiedSeats() {
        int passengers = 0;
        // Counts seat stands carrying at least one passenger. A rider of the main stand itself is
        // not counted.
        for (CustomArmorStand seat : this.getMain().getHandle().passengers) {
            if (seat != null && seat.getPassengers().size() > 0) {
                passengers++;
            }
        }
        return passengers;
    }

    @Override
    public boolean isMain() {
        return this.getHandle().main == this.getHandle();
    }

    @Override
    public int getSeat() {
        return this.getHandle().seatNumber;
    }

    @Override
    public boolean hasSeatFor(Entity entity) {
        // True when the main handle's bO() is null, or when occupied seats are fewer than the
        // summed "seats.amount".
        return this.getMain().getHandle().bO() == null || this.getOccupiedSeats() < AddonManager.combine(this, "seats.amount", 0., 0., AddonManager.SUM_C).intValue();
    }
}
