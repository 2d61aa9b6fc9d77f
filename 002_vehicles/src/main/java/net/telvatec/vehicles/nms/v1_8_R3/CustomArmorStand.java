/*
 * Wraps an EntityVehicle handle as a Bukkit armor stand that acts as one stand of a multi-seat
 * vehicle. A main stand, whose handle's main points to itself, holds the shared state: car file,
 * custom parts and their healths, owner and the list of seat stands. Seat stands reach that state
 * through getMain(), so most getters read the main stand's handle. reload on the main stand spawns
 * missing seat stands and then hands off to ArmorCommon, while properties come from
 * AddonManager.combine and a PropertySet cache that is rebuilt after setCustomPart.
 */
package net.telvatec.vehicles.nms.v1_8_R3;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.VehicleManager;
import net.telvatec.vehicles.nms.CustomVehicle;
import net.telvatec.vehicles.nms.reflect.ArmorCommon;
import net.telvatec.vehicles.nms.reflect.EntityCommon;
import net.minecraft.server.v1_8_R3.NBTTagCompound;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.bukkit.craftbukkit.v1_8_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class CustomArmorStand extends CraftArmorStand implements CustomVehicle {

    public CustomArmorStand(CraftServer server, EntityVehicle entity) {
        super(server, entity);
        // The handle's main is set to itself before ArmorCommon.initialize, so a freshly built
        // stand counts as main until something reassigns it.
        getHandle().main = getHandle();
        ArmorCommon.initialize(this);
    }

    /**
     * Starts true so the first cacheEntry call loads the set; setCustomPart sets it again so the
     * next call rebuilds it.
     */
    private boolean shouldRecomputeCache = true;
    private AddonManager.PropertySet cache;

    @Override
    public AddonManager.PropertySet cacheEntry() {
        if (shouldRecomputeCache) {
            this.cache = AddonManager.PropertySet.load(this);
            shouldRecomputeCache = false;
        }

        return cache;
    }

    @Override
    public void setDisplayOf(Player player) {
        ArmorCommon.setDisplayOf(this, player);
    }

    @Override
    public Inventory getInventory() {
        return getHandle().inventory;
    }

    @Override
    public String toString() {
        return "Craftmoto";
    }

    /**
     * Acts on the main stand whichever stand it is called on, and marks despawning before die().
     */
    @Override
    public void despawn() {
        getMain().getHandle().despawning = true;
        getMain().getHandle().die();
    }

    @Override
    public EntityVehicle getHandle() {
        return (EntityVehicle) super.getHandle();
    }

    private final Entity.Spigot spigot = new Entity.Spigot();

    public Entity.Spigot spigot() {
        return this.spigot;
    }

    @Override
    public void load(CustomVehicle vehicle, int seat) {
        ArmorCommon.load(this, vehicle, seat);
    }

    @Override
    public void load(String file) {
        // Stores the car file name, then reloads every part so the new file's stock parts and
        // seats take effect.
        getHandle().file = file;
        reload(EnumCarPart.values());
    }

    @Override
    public CustomVehicle getMainVehicle() {
        return getHandle().main.getCustom();
    }

    @Override
    public boolean hasMainVehicle() {
        return getHandle().main != null;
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
        // Builds a key such as "seats.steers.seat2" for seat 2 and ORs the addon values, so the
        // seat steers if any source sets it true; the default is false.
        return AddonManager.combine(this, "seats" + '.' + "steers" + '.' + "seat" + seat, false, false, AddonManager.OR_C);
    }

    @Override
    public boolean isDummy() {
        // A display stand counts as a dummy without checking the per-seat "seats.dummy.seatN" key.
        return getHandle().display || AddonManager.combine(this, "seats" + '.' + "dummy" + '.' + "seat" + this.getSeat(), false, false, AddonManager.OR_C);
    }

    @Override
    public boolean hasCustomPart(EnumCarPart part, String customPart) {
        // && binds tighter than ||, so this matches when the name equals the main stand's custom
        // part, or when no custom part is set and the name equals the car file's "stock.<slug>"
        // entry.
        final String current = getMain().getHandle().customParts[part.ordinal()];

        return customPart.equals(current) || current == null && customPart.equals(getCarConfig() == null ? null : getCarConfig().getString("stock" + '.' + ArmorCommon.getSlug(part)));
    }

    @Override
    public float getHealthOf(EnumCarPart part) {
        return getMain().getHandle().customPartHealths[part.ordinal()];
    }

    @Override
    public void reload(EnumCarPart... parts) {
        {
            if (isMain()) {
                // An invalid handle only records waitForValidation and returns, skipping both seat
                // spawning and ArmorCommon.reload.
                if (!getHandle().valid) {
                    getHandle().waitForValidation = true;

                    return;
                }

                setVisible(!Main.instance.getConfig().getBoolean("hide_stands", true));

                // Example: seats.amount sums to 4 and 1 seat stand exists, so remaining is 3 and
                // loop starts at 1; the new stands get seat numbers 2, 3 and 4 through loop + 1.
                int remaining = AddonManager.combine(getMain(), "seats.amount", 0, 0, AddonManager.SUM_C).intValue() - this.getHandle().passengers.size();
                int loop = getHandle().passengers.size();

                // Spawn the missing seat stands
                while (remaining > 0) {
                    double[] loc = this.getHandle().getLocationOf(0, this, loop);

                    EntityVehicle entity = new EntityVehicle(this.getHandle().world, loc[0], loc[1], loc[2]);
                    ((CraftWorld) getWorld()).getHandle().addEntity(entity, CreatureSpawnEvent.SpawnReason.CUSTOM);

                    CustomArmorStand seat = (CustomArmorStand) entity.getBukkitEntity();
                    // The seat is added to the list before load, so a later count of passengers
                    // includes it.
                    getHandle().passengers.add(seat);

                    seat.load(this, loop + 1);

                    remaining--;
                    loop++;
                }
            }

            // Runs for seat stands as well as the main stand once it is valid.
            ArmorCommon.reload(this, parts);
        }
    }

    @Override
    public FileConfiguration getCarConfig() {
        // Null when the main stand has no file, which getConfig and hasCustomPart check for.
        return getMain().getHandle().file == null ? null : VehicleManager.get(getMain().getHandle().file);
    }

    @Override
    public FileConfiguration getConfig(EnumCarPart part) {
        FileConfiguration config = getCarConfig();
        // Picks the custom part name if set, else the car file's stock entry, else null, and falls
        // back to EMPTY_FILE so callers get a non-null config.
        FileConfiguration gotten = AddonManager.get(part, getMain().getHandle().customParts[part.ordinal()] != null ? getMain().getHandle().customParts[part.ordinal()] : config == null ? null : config.getString("stock" + '.' + ArmorCommon.getSlug(part)));

        return gotten != null ? gotten : EMPTY_FILE;
    }

    @Override
    public int getExtraData() {
        return getHandle().data;
    }

    @Override
    public UUID getOwnerUUID() {
        return getMain().getHandle().owner;
    }

    @Override
    public void setOwnerUUID(UUID owner) {
        getMain().getHandle().owner = owner;
    }

    @Override
    public boolean isLocked(Entity who) {
        return ArmorCommon.isLocked(this, who, getHandle().locked);
    }

    @Override
    public boolean isTotallyLocked(Entity who) {
        // Totally locked requires the main stand and every seat stand to be locked for who.
        if (!getMain().isLocked(who))
            return false;
        for (CustomArmorStand passenger : getMain().getHandle().passengers)
            if (!passenger.isLocked(who))
                return false;

        return true;
    }

    @Override
    public boolean isTotallyUnlocked(Entity who) {
        // Operators pass first; when an owner is set and who is non-null, ownership alone decides
        // and the lock flags are not read.
        if (who != null && who.isOp()) {
            return true;
        }
        if (getOwnerUUID() != null && who != null)
            return who.getUniqueId().equals(getOwnerUUID());
        if (getMain().isLocked(who))
            return false;
        for (CustomArmorStand passenger : getMain().getHandle().passengers)
            if (passenger.isLocked(who))
                return false;

        return true;
    }

    @Override
    public void toggleLock(Player player) {
        // Flips only this stand's flag; the sound key becomes, for example,
        // "sound.lock.toggle.to_locked", and the effect uses the same path without "sound.".
        getHandle().locked = !getHandle().locked;
        EntityCommon.playSound(this, AddonManager.combine(this, "sound" + '.' + "lock" + '.' + "toggle" + '.' + "to_" + (getHandle().locked ? "locked" : "unlocked"), "", "", AddonManager.STR_C));
        getHandle().playEffect("lock" + '.' + "toggle" + '.' + "to_" + (getHandle().locked ? "locked" : "unlocked"));
    }

    @Override
    public Set<CustomVehicle> seats() {
        // Returns a new set of the seat stands, which does not include the main stand.
        return new HashSet<CustomVehicle>(getMain().getHandle().passengers);
    }

    @Override
    public void playSound(String path) {
        EntityCommon.playSound(this, AddonManager.combine(this, path, "", "", AddonManager.STR_C));
    }

    @Override
    public boolean heal(EnumCarPart part, float amount) {
        return EntityCommon.heal(getMain(), part, amount);
    }

    @Override
    public boolean refuel(ItemStack piece) {
        return EntityCommon.refuel(getMain(), piece);
    }

    @Override
    public String getSaveData() {
        NBTTagCompound nbt = new NBTTagCompound();

        // Returns the NBT text only when c(nbt) reports true; otherwise null.
        if (getHandle().c(nbt)) {
            return nbt.toString();
        }

        return null;
    }

    @Override
    public Entity getDriver() {
        // Null when the handle's bt() is null, else that entity's Bukkit wrapper.
        return getHandle().bt() == null ? null : getHandle().bt().getBukkitEntity();
    }

    /**
     * Counts the main stand's seat stands that have a passenger; null list entries are skipped.
     */
    private int getFullSeats() {
        int curr = 0;

        for (CustomArmorStand passenger : getMain().getHandle().passengers) {
            if (passenger != null && passenger.getPassenger() != null) {
                curr++;
            }
        }

        return curr;
    }

    public List<Entity> getPassengers() {
        return new ArrayList<Entity>(getMain().getHandle().passengers);
    }

    @Override
    public int getOccupiedSeats() {
        // Example: main bt() set and 2 of 3 seat stands ridden gives 1 + 2 = 3.
        return (getMain().getHandle().bt() == null ? 0 : 1) + getFullSeats();
    }

    @Override
    public boolean isMain() {
        return getHandle().main == getHandle();
    }

    @Override
    public int getSeat() {
        return getHandle().seatNumber;
    }

    @Override
    public boolean hasSeatFor(Entity entity) {
        // A seat is free when the main stand's bt() is null or fewer seat stands are ridden than
        // the summed seats.amount.
        return getMain().getHandle().bt() == null || getFullSeats() < AddonManager.combine(this, "seats.amount", 0D, 0D, AddonManager.SUM_C).intValue();
    }
}
