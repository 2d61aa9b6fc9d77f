/*
 * Bukkit wrapper for an EntityVehicle armor stand that serves as one seat of a vehicle. The main
 * stand, whose handle's main is its own handle, keeps the file, owner, custom parts, part healths
 * and the passengers list of seat stands, and every stand reads that shared state through
 * getMain(). reload on the main stand spawns stands for any seats the configuration adds before
 * handing off to ArmorCommon, and it defers everything while the handle is not valid.
 * Config-derived values come from AddonManager, with a PropertySet cache that setCustomPart marks
 * stale.
 */
package net.telvatec.vehicles.nms.v1_12_R1;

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
import net.minecraft.server.v1_12_R1.NBTTagCompound;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.v1_12_R1.CraftServer;
import org.bukkit.craftbukkit.v1_12_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class CustomArmorStand extends CraftArmorStand implements CustomVehicle {

    /**
     * Every new stand starts as its own main, so isMain() is true until main is pointed elsewhere.
     * main is set before ArmorCommon.initialize runs, so getMain() already resolves to this stand
     * during that call.
     */
    public CustomArmorStand(CraftServer server, EntityVehicle entity) {
        super(server, entity);
        getHandle().main = getHandle();
        ArmorCommon.initialize(this);
    }

    /**
     * Starts true so the first cacheEntry call loads the set; within this class only setCustomPart
     * sets it back to true.
     */
    private boolean shouldRecomputeCache = true;
    private AddonManager.PropertySet cache;

    /**
     * Loads the PropertySet once per stale mark and hands back the same object until a part change
     * marks it stale again.
     */
    public AddonManager.PropertySet cacheEntry() {
        if (shouldRecomputeCache) {
            cache = AddonManager.PropertySet.load(this);
            shouldRecomputeCache = false;
        }
        return cache;
    }

    public void setDisplayOf(Player player) {
        ArmorCommon.setDisplayOf(this, player);
    }

    public Inventory getInventory() {
        return getHandle().inventory;
    }

    @Override
    public String toString() {
        return "Craftmoto";
    }

    /**
     * Despawns the whole vehicle, not just this stand: the despawning flag is set on the main's
     * handle before die() is called on it.
     */
    public void despawn() {
        getMain().getHandle().despawning = true;
        getMain().getHandle().die();
    }

    @Override
    public EntityVehicle getHandle() {
        return (EntityVehicle) super.getHandle();
    }

    public void load(CustomVehicle vehicle, int seat) {
        ArmorCommon.load(this, vehicle, seat);
    }

    /**
     * The file is stored before reload because getCarConfig reads it from the main's handle, which
     * is this handle when this stand is the main; every part is then reloaded.
     */
    public void load(String file) {
        getHandle().file = file;
        reload(EnumCarPart.values());
    }

    public CustomVehicle getMainVehicle() {
        return getHandle().main.getCustom();
    }

    public boolean hasMainVehicle() {
        return getHandle().main != null;
    }

    public CustomArmorStand getMain() {
        return (CustomArmorStand) getMainVehicle();
    }

    public Entity getBukkit() {
        return getHandle().getBukkitEntity();
    }

    public void setCustomPart(EnumCarPart part, String customPart) {
        ArmorCommon.setCustomPart(this, part, customPart);
        shouldRecomputeCache = true;
    }

    /**
     * Builds a per-seat key, e.g. seat 2 gives "seats.steers.seat2", and ORs the values found,
     * defaulting to false.
     */
    public boolean hasControlOfSteering(int seat) {
        return AddonManager.combine(this, "seats.steers.seat" + seat, false, false, AddonManager.OR_C);
    }

    public boolean isDummy() {
        return getHandle().display || AddonManager.combine(this, "seats.dummy.seat" + getSeat(), false, false, AddonManager.OR_C);
    }

    /**
     * An exact match with the installed part name wins. Otherwise, only when no part is installed,
     * customPart is compared with the car config's stock entry for this part. customPart must not
     * be null, because equals is called on it.
     */
    public boolean hasCustomPart(EnumCarPart part, String customPart) {
        String current = getMain().getHandle().customParts[part.ordinal()];
        return customPart.equals(current) ? true : (current == null && customPart.equals(getCarConfig() == null ? null : getCarConfig().getString("stock." + ArmorCommon.getSlug(part))));
    }

    public float getHealthOf(EnumCarPart part) {
        return getMain().getHandle().customPartHealths[part.ordinal()];
    }

    /**
     * Seat spawning runs only on the main stand. While its handle is not valid, the request is
     * parked in waitForValidation and ArmorCommon.reload is skipped.
     */
    public void reload(EnumCarPart... parts) {
        if (isMain()) {
            if (!getHandle().valid) {
                getHandle().waitForValidation = true;
                return;
            }
            setVisible(!Main.instance.getConfig().getBoolean("hide_stands", true));
            int targetSeats = AddonManager.combine(getMain(), "seats.amount", 0, 0, AddonManager.SUM_C).intValue();
            // Seats are only ever added here. With 3 configured seats and 1 passenger, 2 stands
            // are spawned; with fewer configured seats than passengers, extraSeats is negative and
            // nothing is removed.
            int extraSeats = targetSeats - getHandle().passengers.size();
            int start = getHandle().passengers.size();
            // Spawn a seat stand for every seat the configuration adds
            while (extraSeats > 0) {
                double[] loc = getHandle().getLocationOf(0, this, start);
                CustomArmorStand extra = (CustomArmorStand) ((CraftWorld) getWorld()).addEntity(new EntityVehicle(getHandle().world, loc[0], loc[1], loc[2]), CreatureSpawnEvent.SpawnReason.CUSTOM);
                getHandle().passengers.add(extra);
                // Each new stand joins passengers before load and gets seat number index + 1, so
                // the example above assigns seats 2 and 3.
                extra.load(this, start + 1);
                extraSeats--;
                start++;
            }
        }
        ArmorCommon.reload(this, parts);
    }

    public FileConfiguration getCarConfig() {
        return getMain().getHandle().file == null ? null : VehicleManager.get(getMain().getHandle().file);
    }

    /**
     * Uses the installed part name or, when none is installed, the car config's stock entry.
     * EMPTY_FILE is returned instead of null when AddonManager finds no config.
     */
    public FileConfiguration getConfig(EnumCarPart part) {
        FileConfiguration mainConfig = getCarConfig();
        String customPart = getMain().getHandle().customParts[part.ordinal()];
        FileConfiguration config = AddonManager.get(part, customPart != null ? customPart : (mainConfig == null ? null : mainConfig.getString("stock." + ArmorCommon.getSlug(part))));
        if (config == null) return EMPTY_FILE; // Safety
        return config;
    }

    public int getExtraData() {
        return getHandle().data;
    }

    public UUID getOwnerUUID() {
        return getMain().getHandle().owner;
    }

    public void setOwnerUUID(UUID owner) {
        getMain().getHandle().owner = owner;
    }

    public boolean isLocked(Entity entity) {
        return ArmorCommon.isLocked(this, entity, getHandle().locked);
    }

    /**
     * True only when the main and every passenger stand are locked for this entity.
     */
    public boolean isTotallyLocked(Entity entity) {
        if (!getMain().isLocked(entity))
            return false;
        for (CustomArmorStand stand : getMain().getHandle().passengers)
            if (!stand.isLocked(entity))
                return false;
        return true;
    }

    /**
     * Ops always pass. On an owned vehicle, a non-null entity passes exactly when it is the owner,
     * without looking at locks. Otherwise no stand may be locked for it.
     */
    public boolean isTotallyUnlocked(Entity entity) {
        if (entity != null && entity.isOp()) return true;
        if (getOwnerUUID() != null && entity != null) return entity.getUniqueId().equals(getOwnerUUID());
        if (getMain().isLocked(entity))
            return false;
        for (CustomArmorStand stand : getMain().getHandle().passengers)
            if (stand.isLocked(entity))
                return false;
        return true;
    }

    public void toggleLock(Player player) {
        // Flips only this stand's lock, then plays the sound and effect for the new state, e.g.
        // "sound.lock.toggle.to_locked".
        getHandle().locked = !getHandle().locked;
        EntityCommon.playSound(this, AddonManager.combine(this, "sound.lock.toggle.to_" + (getHandle().locked ? "locked" : "unlocked"), "", "", AddonManager.STR_C));
        getHandle().playEffect("lock.toggle.to_" + (getHandle().locked ? "locked" : "unlocked"));
    }

    public Set<CustomVehicle> seats() {
        // Returns a copy, so changes to the returned set leave passengers untouched.
        return new HashSet<>(getMain().getHandle().passengers);
    }

    public void playSound(String sound) {
        EntityCommon.playSound(this, AddonManager.combine(this, sound, "", "", AddonManager.STR_C));
    }

    public boolean heal(EnumCarPart part, float amount) {
        return EntityCommon.heal(getMain(), part, amount);
    }

    public boolean refuel(ItemStack stack) {
        return EntityCommon.refuel(getMain(), stack);
    }

    public String getSaveData() {
        NBTTagCompound tag = new NBTTagCompound();
        // Serializes into a fresh tag and returns null when the handle's c(tag) returns false.
        return getHandle().c(tag) ? tag.toString() : null;
    }

    public Entity getDriver() {
        return getHandle().bE() == null ? null : getHandle().bE().getBukkitEntity();
    }

    public int getOccupiedSeats() {
        int sz = 0;
        // Counts passenger stands that carry at least one entity, skipping null entries.
        for (CustomArmorStand ca : getMain().getHandle().passengers)
            if (ca != null && ca.getPassengers().size() > 0)
                sz++;

        return sz;
    }

    public boolean isMain() {
        return getHandle().main == getHandle();
    }

    public int getSeat() {
        return getHandle().seatNumber;
    }

    public boolean hasSeatFor(Entity entity) {
        // True while the main's bE() is null, otherwise while occupied seats stay below
        // seats.amount; with 4 seats configured and 4 occupied, it is false.
        return getMain().getHandle().bE() == null || getOccupiedSeats() < AddonManager.combine(this, "seats.amount", 0., 0., AddonManager.SUM_C).intValue();
    }
}
