/*
 * Static helpers that drive custom vehicle entities by reaching into the server's EntityVehicle
 * class and its NMS math, vector and world helpers through reflective handles. All handles are
 * resolved once when the class loads, and the names chosen depend on the running server version.
 * Callers pass a CustomVehicle; shared motion, orientation, fuel, docking, data and boost state is
 * mostly read and written on the main vehicle's handle, and settings come from
 * AddonManager.combine lookups. getLocationOf turns seat and port offsets into world coordinates
 * for updatePassenger, updateDocking and the dock actions. turn and turnWasd always run gravPitch
 * first and then pitch before changing yaw.
 */
package net.telvatec.vehicles.nms.reflect;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.CrackShot;
import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.GarageManager;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.Utils;
import net.telvatec.vehicles.nms.CustomVehicle;
import net.telvatec.vehicles.nms.NMSu;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.EulerAngle;

import static net.telvatec.vehicles.nms.NMSu.NUMERICAL_VERSION;
import static net.telvatec.vehicles.nms.NMSu.VERSION;

public class EntityCommon {
    /**
     * Coarse environment state of a vehicle, read from the main vehicle's generalStatus field;
     * doActions maps both underwater variants to the same "underwater" multiplier key, and pitch
     * treats IN_AIR specially.
     */
    public enum EnumStatus {
        IN_WATER,
        UNDER_WATER,
        UNDER_FLOWING_WATER,
        ON_LAND,
        IN_AIR
    }

    /**
     * Reflective view of the server-side vehicle class; every field and method handle below is
     * looked up on it, so a missing member breaks class loading for the whole helper.
     */
    private static final NMSu.RefClass entityVehicleClass = NMSu.getRefClass("{me}.EntityVehicle");
    private static final NMSu.RefField<Inventory> inventory = entityVehicleClass.getField("inventory");

    private static final NMSu.RefField<Boolean> despawning = entityVehicleClass.getField("despawning");
    private static final NMSu.RefField<Long> lastOccupiedTick = entityVehicleClass.getField("lastOccupiedTick");
    private static final NMSu.RefField<Integer> fuelBurnout = entityVehicleClass.getField("fuelBurnout");
    /**
     * Raw list of the main vehicle's passenger entities; elements are cast to ArmorStand in
     * showFuel and updatePassenger and added as CustomVehicle in refuel.
     */
    private static final NMSu.RefField<List> passengers = entityVehicleClass.getField("passengers", true);
    private static final NMSu.RefField<Float> yaw = entityVehicleClass.getField("yaw");
    private static final NMSu.RefField<Float> pitch = entityVehicleClass.getField("pitch");
    private static final NMSu.RefField<Double> motX = entityVehicleClass.getField("motX");
    private static final NMSu.RefField<Double> motY = entityVehicleClass.getField("motY");
    private static final NMSu.RefField<Double> motZ = entityVehicleClass.getField("motZ");
    /**
     * Looked up by name with five parameters, and called as x, y, z, yaw, pitch in
     * updatePassenger.
     */
    private static final NMSu.RefMethod<Void> setPosRot = entityVehicleClass.findMethodByName("setPositionRotation", 5);
    private static final NMSu.RefClass vec3dClass = NMSu.getRefClass("{nms}.Vec3D");
    private static final NMSu.RefMethod<Float> sin = NMSu.getRefClass("{nms}.MathHelper").findMethodByName("sin");
    private static final NMSu.RefMethod<Float> cos = NMSu.getRefClass("{nms}.MathHelper").findMethodByName("cos");
    /**
     * MathHelper method named "g" taking one float, used wherever a yaw or pitch difference is
     * computed before easing toward it.
     */
    private static final NMSu.RefMethod<Float> wrapDegrees = NMSu.getRefClass("{nms}.MathHelper").getMethod("g", Float.TYPE);
    private static final NMSu.RefConstructor vec3dConstr = vec3dClass.findConstructor(3);
    private static final NMSu.RefMethod rotateY = vec3dClass.getMethod("b", Float.TYPE);
    private static final NMSu.RefField<Map> dockedPorts = entityVehicleClass.getField( "dockedPorts");
    private static final NMSu.RefMethod<Void> setYawPitch = entityVehicleClass.findMethodByName("setYawPitch");
    private static final NMSu.RefField<CrackShot.Gun> gun = entityVehicleClass.getField("gun");
    private static final NMSu.RefField<String> cachedGun = entityVehicleClass.getField("cachedGun");
    private static final NMSu.RefField<Boolean> vtol = entityVehicleClass.getField("vtol");
    private static final NMSu.RefField<Integer> data = entityVehicleClass.getField("data");
    private static final NMSu.RefField<double[]> boost = entityVehicleClass.getField("boost");

    /**
     * Raw handle to the vehicle's world field; its field class supplies getEntities, and its value
     * is the target for makeSound on older servers.
     */
    private static final NMSu.RefField world = entityVehicleClass.getField("world");
    /**
     * Not final because the static block assigns it, and stays null from 1.9 on, where playSound
     * never calls it.
     */
    private static NMSu.RefMethod<Void> makeSound;

    private static final NMSu.RefField<EnumStatus> generalStatus = entityVehicleClass.getField("generalStatus");
    /**
     * Per-part health values indexed by EnumCarPart ordinal, as used in heal.
     */
    private static final NMSu.RefField<Float[]> customHealths = entityVehicleClass.getField("customPartHealths");

    static {
        // Chooses the per-version method names for the turn-blocked check and the turn target;
        // exact version strings are tested before the NUMERICAL_VERSION < 9 branch, and any
        // version not matched falls into the last branch.
        if (VERSION.equals("v1_11_R1")) {
            turnBlockedMethod = entityVehicleClass.findMethodByName("bA");
            turnTargetMethod = entityVehicleClass.findMethodByName("bw");
        } else if (VERSION.equals("v1_10_R1")) {
            turnBlockedMethod = entityVehicleClass.findMethodByName("testCase");
            turnTargetMethod = entityVehicleClass.findMethodByName("bw");
        } else if (VERSION.equals("v1_9_R2")) {
            turnBlockedMethod = entityVehicleClass.findMethodByName("by");
            turnTargetMethod = entityVehicleClass.findMethodByName("bu");
        } else if (VERSION.equals("v1_9_R1")) {
            turnBlockedMethod = entityVehicleClass.findMethodByName("bx");
            turnTargetMethod = entityVehicleClass.findMethodByName("bt");
        } else if (NUMERICAL_VERSION < 9) {
            turnBlockedMethod = entityVehicleClass.findMethodByName("passB");
            turnTargetMethod = entityVehicleClass.findMethodByName("passO");
        } else if (VERSION.equals("v1_12_R1")) {
            turnBlockedMethod = entityVehicleClass.findMethodByName("bI");
            turnTargetMethod = entityVehicleClass.findMethodByName("bE");
        } else { //1.13+
            turnBlockedMethod = entityVehicleClass.findMethodByName("bT");
            turnTargetMethod = entityVehicleClass.findMethodByName("bO");
        }
        // Before 1.9 the vector's x and z components are read from fields "a" and "c" and sound
        // goes through the world's four-argument makeSound; later versions use fields "x" and "z".
        if (NUMERICAL_VERSION < 9) {
            vecX = vec3dClass.getField("a");
            vecZ = vec3dClass.getField("c");
            makeSound = NMSu.getRefClass("{nms}.World").findMethodByName("makeSound", 4);
        } else {
            vecX = vec3dClass.getField("x");
            vecZ = vec3dClass.getField("z");
            makeSound = null;
        }
        // The height and offset methods feed getLocationOf; before 1.9 both stay null and callers
        // fall back to a height of 1.55 and an offset of 0.
        if (NUMERICAL_VERSION > 12) {
            heightMethod = entityVehicleClass.findMethodByName("aJ");
            offsetMethod = entityVehicleClass.findMethodByName("aI");
        } else if (NUMERICAL_VERSION > 11) {
            heightMethod = entityVehicleClass.findMethodByName("aG");
            offsetMethod = entityVehicleClass.findMethodByName("aF");
        } else if (NUMERICAL_VERSION > 8) {
            heightMethod = entityVehicleClass.findMethodByName("ay");
            offsetMethod = entityVehicleClass.findMethodByName("ax");
        } else {
            heightMethod = null;
            offsetMethod = null;
        }
    }

    /**
     * These handles are built from the vehicle class and the world field's class, which are
     * declared above, so they can be initialised in declaration order.
     */
    private static final NMSu.RefMethod getBoundingBoxMethod = entityVehicleClass.findMethodByName("getBoundingBox");
    private static final NMSu.RefMethod growMethod = getBoundingBoxMethod.getReturnRefClass().findMethodByName("grow", 3);
    /**
     * The parameter count must match the call sites in doActions: three (entity, box, predicate)
     * on 1.9_R2 and later, two on 1.8 and 1.9_R1.
     */
    private static final NMSu.RefMethod<List> getEntitiesMethod = world.getFieldRefClass().findMethodByName("getEntities", NUMERICAL_VERSION > 8 && !VERSION.endsWith("9_R1") ? 3 : 2);
    private static final NMSu.RefMethod<CustomVehicle> getCustomMethod = entityVehicleClass.findMethodByName("getCustom");
    /**
     * These fields are set only by the static block above; static initializers run in textual
     * order, so giving any of them an initializer here would overwrite the value the block
     * assigned.
     */
    private static NMSu.RefField<Double> vecX;
    private static NMSu.RefField<Double> vecZ;

    private static NMSu.RefMethod<Double> heightMethod;
    private static NMSu.RefMethod<Double> offsetMethod;
    private static NMSu.RefMethod<Boolean> turnBlockedMethod;
    private static NMSu.RefMethod turnTargetMethod;

    /**
     * Applies the underwater seat effects to a non-sneaking player.
     *
     * @return true if the seat allows staying underwater
     */
    public static boolean p(final CustomVehicle customVeh, final LivingEntity passenger, final NMSu.RefField field) {
        // All three seat settings are looked up under the vehicle's current seat number, so a
        // passenger counts as protected only while seated where "seats.underwater.allowed.seatN"
        // is set and not sneaking.
        if (passenger instanceof Player && AddonManager.combine(customVeh, "seats.underwater.allowed.seat" + customVeh.getSeat(), false, false, AddonManager.OR_C)
                && !((Player)passenger).isSneaking()) {
            if (AddonManager.combine(customVeh, "seats.underwater.breathing.seat" + customVeh.getSeat(), false, false, AddonManager.OR_C)) {
                // Refilled on every call rather than added to, so breath stays topped up for as
                // long as the caller keeps invoking this.
                passenger.setRemainingAir(300);
            }
            if (AddonManager.combine(customVeh, "seats.underwater.night_vision.seat" + customVeh.getSeat(), false, false, AddonManager.OR_C)) {
                // The effect lasts only two ticks, so night vision persists only while this keeps
                // being called each tick.
                passenger.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 2, 1, false, false), true);
            }
            // When a field handle is given, the passenger's field is pointed at this vehicle's
            // handle; a null field skips that step.
            if (field != null) {
                field.of(passenger).set(customVeh.getHandle());
            }
            return true;
        }
        return false;
    }

    /**
     * Builds the items to drop: part upgrade items only when the main vehicle is despawning and
     * this is the main vehicle, followed by this vehicle's inventory contents.
     */
    public static List<ItemStack> getDrops(final CustomVehicle customVeh) {
        List<ItemStack> drops = new ArrayList<>();
        // A non-main part of a despawning vehicle returns an empty list right away, so its own
        // inventory is neither dropped nor cleared.
        if (customVeh.hasMainVehicle() && despawning.of(customVeh.getMainVehicle().getHandle()).get()) {
            if (customVeh.isMain()) {
                for (EnumCarPart part : EnumCarPart.values()) {
                    // Before 1.9 the left-arm accessory part is skipped and contributes no upgrade
                    // item.
                    if (NUMERICAL_VERSION < 9 && (part == EnumCarPart.ACCESSORY_LEFT_ARM)) {
                        continue;
                    }
                    ItemStack item = customVeh.getConfig(part).getItemStack("upgrade.item");
                    if (item != null) drops.add(item);
                }
            } else {
                return drops;
            }
        }
        // With no inventory the contents are an empty array, so only upgrade items are returned.
        ItemStack[] contents = inventory.of(customVeh.getHandle()).get() != null ?
                inventory.of(customVeh.getHandle()).get().getContents() : new ItemStack[] {};
        // The inventory is cleared after its contents are copied out, so calling this twice for
        // one vehicle does not drop the same items twice.
        if (inventory.of(customVeh.getHandle()).get() != null) inventory.of(customVeh.getHandle()).get().clear();
        drops.addAll(Arrays.asList(contents));
        return drops;
    }

    /**
     * Returns true only when the vehicle was removed or handed to the garage; every other path
     * returns false and the vehicle stays.
     */
    public static boolean doUnoccupied(final CustomVehicle customVeh, final boolean unoccupiedOn) {
        if (AddonManager.combine(customVeh, "unoccupied_timer.enabled", false, false, AddonManager.OR_C)) {
            // While any seat is occupied, or when the caller passes false, the else branch stamps
            // the current tick, which restarts the idle countdown.
            if (customVeh.getOccupiedSeats() == 0 && unoccupiedOn) {
                // Idle time in seconds is the tick difference divided by 20; for example 2000
                // ticks lived and a last occupied tick of 800 give 60, which triggers when the
                // configured time is 30.
                if (((customVeh.getBukkit().getTicksLived() - lastOccupiedTick.of(customVeh.getHandle()).get()) / 20L) > AddonManager
                        .combine(customVeh, "unoccupied_timer.time", 0, 0, AddonManager.SUM_C).longValue()) {
                    String unoccupiedStyle = AddonManager.combine(customVeh, "unoccupied_timer.style", "", "", AddonManager.STR_C);
                    // Garage storage needs an owner; without one, the "garage" style does nothing
                    // and the vehicle stays until another style applies.
                    if ("garage".equalsIgnoreCase(unoccupiedStyle) && customVeh.getOwnerUUID() != null) {
                        // Removal happens only in the store callback, after GarageManager reports
                        // completion, instead of right away.
                        GarageManager.store(customVeh.getOwnerUUID(), "", customVeh, new GarageManager.GarageCallback() {
                            @Override
                            public void call() {
                                customVeh.getBukkit().remove();
                            }
                        });
                        return true;
                    } else if ("destroy".equalsIgnoreCase(unoccupiedStyle)) {
                        customVeh.getBukkit().remove();
                        return true;
                    }
                }
            } else {
                // Cast to long to match the field type, since getTicksLived returns an int.
                lastOccupiedTick.of(customVeh.getHandle()).set( (long) customVeh.getBukkit().getTicksLived());
            }
        }
        return false;
    }

    /**
     * Adds fuel while the vehicle stands over a configured gas station block.
     */
    public static void fuelUpdate(final CustomVehicle customVeh) {
        //prerequisites: gas station specified && block at the configured offset is similar to it
        ItemStack matcherItem = AddonManager.combine(customVeh, "fuel.gas_station.block", null, null, AddonManager.ITM_C);
        Location loc = customVeh.getBukkit().getLocation();
        // The block checked sits in the vehicle's column, shifted vertically by the configured
        // offset, and must be similar to the configured station item.
        if (matcherItem != null && matcherItem.isSimilar(loc.getWorld().getBlockAt(loc.getBlockX(), (int) (loc.getBlockY()
                + AddonManager.combine(customVeh, "fuel.gas_station.offset", 0, 0, AddonManager.SUM_C).doubleValue()), loc.getBlockZ()).getState().getData()
                .toItemStack())) {
            int burnTime = AddonManager.combine(customVeh, "fuel.burn_time", 0, 0, AddonManager.SUM_C).intValue();
            // The refuel step is the rate as a percentage of burn time, rounded up; a burn time of
            // 1200 and a rate of 5 give 60 ticks per call.
            int refuelValue = (int) Math.ceil(burnTime * AddonManager.combine(customVeh, "fuel.gas_station.rate", 0, 0, AddonManager.SUM_C).doubleValue() / 100.0);
            // The new burnout tick is the old one plus the step, capped at the current tick plus
            // one full burn time so the tank can never exceed full.
            fuelBurnout.of(customVeh.getMainVehicle().getHandle()).set(Math.min(customVeh.getMainVehicle().getBukkit().getTicksLived() + burnTime,
                    fuelBurnout.of(customVeh.getMainVehicle().getHandle()).get() + refuelValue));
            // The fuel bar is shown only on versions above 1.10, which is where showFuel's action
            // bar output is used.
            if (NUMERICAL_VERSION > 10) {
                showFuel(customVeh, true);
            }
        }
    }

    /**
     * Renders a 20-character fuel gauge to the action bar of the riders, either immediately when
     * ignorePeriod is true or every configured period of ticks.
     */
    public static void showFuel(final CustomVehicle customVeh, final boolean ignorePeriod) {
        if (ignorePeriod || (AddonManager.combine(customVeh, "fuel.show_status.enabled", false, false, AddonManager.OR_C)
                && customVeh.getBukkit().getTicksLived() % AddonManager
                .combine(customVeh, "fuel.show_status.period", 0, 0, AddonManager.SUM_C).intValue() == 0)) {
            int burnTime = AddonManager.combine(customVeh, "fuel.burn_time", 0, 0, AddonManager.SUM_C).intValue();
            String character = AddonManager.combine(customVeh, "fuel.show_status.character", "", "", AddonManager.STR_C);
            // An empty configured character falls back to ":" so the gauge is never blank.
            if (character.isEmpty()) {
                character = ":";
            }
            final StringBuilder fuelDisplayFirst = new StringBuilder("[" + ChatColor.GREEN + "");
            // The green count is the remaining ticks until burnout, clamped to 0..burnTime, as a
            // share of 20; with a burn time of 1000 and 250 ticks left that is 5 green and 15 red
            // characters, and with a burn time of 0 the NaN result casts to 0.
            int amountBurnt = (int) ((double) Math.min(burnTime, Math.max(0, fuelBurnout.of(customVeh.getMainVehicle().getHandle()).get()
                    - customVeh.getMainVehicle().getBukkit().getTicksLived())) / burnTime * 20);
            // Green and red always add up to 20 characters.
            int remainingFuel = 20 - amountBurnt;
            for (; amountBurnt > 0; amountBurnt--) {
                fuelDisplayFirst.append(character);
            }
            fuelDisplayFirst.append(ChatColor.RED);
            for (; remainingFuel > 0; remainingFuel--) {
                fuelDisplayFirst.append(character);
            }
            fuelDisplayFirst.append(ChatColor.RESET).append("]");
            // The rider of this vehicle gets the bar first, then every rider of the main vehicle's
            // passenger stands, so a rider can receive it twice.
            if (((ArmorStand) customVeh).getPassenger() instanceof Player) {
                NMSu.Convenience.sendActionBar(((Player) ((ArmorStand) customVeh).getPassenger()), fuelDisplayFirst.toString());
            }
            for (ArmorStand driver : (List<ArmorStand>) passengers.of(customVeh.getMainVehicle().getHandle()).get()) {
                if (driver.getPassenger() instanceof Player) {
                    NMSu.Convenience.sendActionBar((Player) driver.getPassenger(), fuelDisplayFirst.toString());
                }
            }
        }
    }

    /**
     * Shows health as a bar of Unicode block characters in the vehicle's custom name; non-finite
     * input such as NaN leaves the name unchanged.
     */
    public static void healthUpdate(final CustomVehicle customVeh, final float percentHealth) {
        if (Float.isFinite(percentHealth)) {
            StringBuilder healthOutput = new StringBuilder();
            float remainingP = percentHealth;
            // Greedy fill from the widest block down to the narrowest, one block per remaining
            // step; for 0.33, three full blocks leave about 0.03, which adds one narrow block, and
            // the rest under 0.0125 is dropped.
            while (remainingP > 0.1) {
                healthOutput.append("\u2588");
                remainingP -= 0.1;
            }
            while (remainingP > 0.0875) {
                healthOutput.append("\u2589");
                remainingP -= 0.0875;
            }
            while (remainingP > 0.075) {
                healthOutput.append("\u258a");
                remainingP -= 0.075;
            }
            while (remainingP > 0.0625) {
                healthOutput.append("\u258b");
                remainingP -= 0.0625;
            }
            while (remainingP > 0.05) {
                healthOutput.append("\u258c");
                remainingP -= 0.05;
            }
            while (remainingP > 0.0375) {
                healthOutput.append("\u258d");
                remainingP -= 0.0375;
            }
            while (remainingP > 0.025) {
                healthOutput.append("\u258e");
                remainingP -= 0.025;
            }
            while (remainingP > 0.0125) {
                healthOutput.append("\u258f");
                remainingP -= 0.0125;
            }
            // Colour depends on the original percentage, not the remainder: 0.33 falls in the 0.2
            // to 0.4 band and is shown in red.
            ChatColor color = percentHealth >= 0.8 ? ChatColor.DARK_GREEN : percentHealth >= 0.6 ? ChatColor.GREEN : percentHealth >= 0.4 ? ChatColor.YELLOW
                    : (percentHealth >= 0.2 ? ChatColor.RED : ChatColor.DARK_RED);
            customVeh.getBukkit().setCustomName(color + healthOutput.toString());
            customVeh.getBukkit().setCustomNameVisible(true);
        }
    }

    /**
     * Computes the world position of seat or port number index, returning x, y, z; seatOrPortBool
     * 0 selects seat offsets under "seats.offset.seatN", any other value selects
     * "docking_ports.offset.portN".
     */
    public static double[] getLocationOf(final CustomVehicle customVeh, final int seatOrPortBool, final int index, final double heightOffset, final double xyzOffset) {
        // When the main vehicle is dead, its height offset is replaced by 0.01 so parts settle
        // near the ground; the per-entity offset is always added.
        float adjustElev = (float) ((customVeh.getMainVehicle().getBukkit().isDead() ? 0.01f : heightOffset) + xyzOffset);
        // Seats are configured one-based, so seat index 0 reads seat1, while ports use the index
        // as given.
        final int number = seatOrPortBool == 0 ? index + 1 : index;
        float xOff = AddonManager.combine(customVeh, (seatOrPortBool == 0 ? "seats" : "docking_ports") + ".offset." + (seatOrPortBool == 0 ? "seat" : "port") + number + ".x", 0.0, 0.0, AddonManager.SUM_C).floatValue();
        float zOff = AddonManager.combine(customVeh, (seatOrPortBool == 0 ? "seats" : "docking_ports") + ".offset." + (seatOrPortBool == 0 ? "seat" : "port") + number + ".z", 0.0, 0.0, AddonManager.SUM_C).floatValue();
        adjustElev += AddonManager.combine(customVeh, (seatOrPortBool == 0 ? "seats" : "docking_ports") + ".offset." + (seatOrPortBool == 0 ? "seat" : "port") + number + ".y", 0.0, 0.0, AddonManager.SUM_C)
                .floatValue();

        float yaw = EntityCommon.yaw.of(customVeh.getMainVehicle().getHandle()).get();
        float pitch = EntityCommon.pitch.of(customVeh.getMainVehicle().getHandle()).get();

        // The x offset is rotated by the yaw in radians minus a quarter turn and the z offset by
        // the yaw alone, so both follow the main vehicle's facing; 0.017453292 converts degrees to
        // radians.
        Object partialAdjustForPitch = rotateY.of(vec3dConstr.create(xOff, 0, 0)).call(-yaw * 0.017453292F - (float) Math.PI / 2F);
        Object partialAdjustForWheels = rotateY.of(vec3dConstr.create(zOff, 0, 0)).call(-yaw * 0.017453292F);
        // Elevation is scaled by one minus the sine of pitch, so a pitched vehicle lowers its
        // seats and ports.
        float elevSinTheta = sin.call(pitch * 0.017453292F);
        float moveAngelSin = sin.call(yaw * 0.017453292F);
        float pitchSin = sin.call(yaw * 0.017453292F - (float) Math.PI / 2F);
        double xAdjust = moveAngelSin * (vecX.of(partialAdjustForPitch).get() + vecX.of(partialAdjustForWheels).get());
        double zAdjust = pitchSin * (vecZ.of(partialAdjustForPitch).get() + vecZ.of(partialAdjustForWheels).get());
        // The two adjustments are used only to decide whether that pitch scaling applies: if
        // either is positive the pitch correction is dropped and the full elevation is used.
        if (xAdjust > 0 || zAdjust > 0) {
            elevSinTheta = 0;
        }

        Location loc = customVeh.getMainVehicle().getBukkit().getLocation();
        // The rotated x and z offsets are added to the main vehicle's location, and the
        // pitch-scaled elevation to its y.
        return new double[] { loc.getX() + vecX.of(partialAdjustForPitch).get() + vecX.of(partialAdjustForWheels).get(), loc.getY() + adjustElev * (1.0f - elevSinTheta),
                loc.getZ() + vecZ.of(partialAdjustForPitch).get() + vecZ.of(partialAdjustForWheels).get() };
    }

    /**
     * Pins a part or seat entity to its seat position on the main vehicle each tick, applies the
     * rider's look clamps, and poses tracking accessories from the rider's look change.
     */
    public static void updatePassenger(final CustomVehicle customVeh, final CustomVehicle passenger, final int seat) {
        if (passenger == null) {
            return;
        }
        // Motion is zeroed before positioning so the seat entity does not drift away from the spot
        // set below.
        motX.of(passenger.getHandle()).set(0.0);
        motY.of(passenger.getHandle()).set(0.0);
        motZ.of(passenger.getHandle()).set(0.0);
        // A negative seat means "find it": the index of this passenger in the main vehicle's
        // passenger list is used, giving -1 if it is absent.
        final int finalSeat = seat >= 0 ? seat : passengers.of(customVeh.getMainVehicle().getHandle()).get().indexOf(passenger);
        // Height comes from the vehicle and the vertical offset from the passenger entity, with
        // fixed fallbacks of 1.55 and 0 before 1.9.
        double[] seatLoc = getLocationOf(customVeh, 0, finalSeat,
                heightMethod == null ? 1.55f : heightMethod.of(customVeh.getHandle()).call(),
                offsetMethod == null ? 0 : offsetMethod.of(passenger.getHandle()).call());
        // When neither pitch mode is enabled, any leftover pitch is reset to 0 so seats are placed
        // level.
        if (EntityCommon.pitch.of(customVeh.getMainVehicle().getHandle()).get() != 0
                && !AddonManager.combine(customVeh, "move.turn.pitch.enabled", false, false, AddonManager.OR_C)
                && !AddonManager.combine(customVeh, "move.turn.pitch.enabled_gravity", false, false, AddonManager.OR_C)) {
            EntityCommon.pitch.of(customVeh.getMainVehicle().getHandle()).set(0f);
        }
        float yaw = EntityCommon.yaw.of(customVeh.getMainVehicle().getHandle()).get(), pitch = EntityCommon.pitch.of(customVeh.getMainVehicle().getHandle()).get();
        setPosRot.of(passenger.getHandle()).call(seatLoc[0], seatLoc[1], seatLoc[2], yaw, pitch);

        Entity driver = passenger.getDriver();
        if (driver != null) {
            float originalPitch = driver.getLocation().getPitch();
            float originalYaw = driver.getLocation().getYaw();
            boolean teleport = false;
            // Look clamps apply only to riders of seats without steering control; a clamp of 0 in
            // config disables that side.
            if (!passenger.hasControlOfSteering(passenger.getSeat())) {
                float clampLeft = Math.abs(AddonManager.combine(passenger, "seats.clamp.seat" + passenger.getSeat() + ".yaw.left", 0, 0, AddonManager.SUM_C).floatValue());
                float clampRight = Math.abs(AddonManager.combine(passenger, "seats.clamp.seat" + passenger.getSeat() + ".yaw.right", 0, 0, AddonManager.SUM_C).floatValue());
                float clampDown = Math.abs(AddonManager.combine(passenger, "seats.clamp.seat" + passenger.getSeat() + ".pitch.down", 0, 0, AddonManager.SUM_C).floatValue());
                float clampUp = Math.abs(AddonManager.combine(passenger, "seats.clamp.seat" + passenger.getSeat() + ".pitch.up", 0, 0, AddonManager.SUM_C).floatValue());
                Location tmp = driver.getLocation().clone();
                // Clamping works on the difference between vehicle and rider; vehicle yaw 90,
                // rider yaw 40 and a left clamp of 30 give 50 > 30, so the rider is turned to yaw
                // 60.
                if (clampLeft > 0 && yaw - originalYaw > clampLeft) {
                    tmp.setYaw(yaw - clampLeft);
                    teleport = true;
                } else if (clampRight > 0 && originalYaw - yaw > clampRight) {
                    tmp.setYaw(yaw + clampRight);
                    teleport = true;
                }
                if (clampDown > 0 && originalPitch - pitch > clampDown) {
                    tmp.setPitch(pitch + clampDown);
                    teleport = true;
                } else if (clampUp > 0 && pitch - originalPitch > clampUp) {
                    tmp.setPitch(pitch - clampUp);
                    teleport = true;
                }
                // Teleporting the rider is followed by setting them back as this seat's passenger,
                // keeping them mounted.
                if (teleport) {
                    driver.teleport(tmp, PlayerTeleportEvent.TeleportCause.PLUGIN);
                    passenger.getBukkit().setPassenger(driver);
                }
            }
            // Pitch and yaw changes in radians, taken from the rider's look before any clamp
            // teleport, so a clamped rider still drives the pose by the unclamped difference.
            double[] rotationChangeVectors = { Utils.toRad(pitch - originalPitch), Utils.toRad(yaw - originalYaw) };
            EnumCarPart[] potentialParts;
            // The left-arm accessory is only considered from 1.9 on, matching the version guard in
            // the switch below.
            if (NUMERICAL_VERSION >= 9) {
                potentialParts = new EnumCarPart[] { EnumCarPart.ACCESSORY_CHEST, EnumCarPart.ACCESSORY_LEGS, EnumCarPart.ACCESSORY_LEFT_ARM,
                        EnumCarPart.ACCESSORY_RIGHT_ARM };
            } else {
                potentialParts = new EnumCarPart[] { EnumCarPart.ACCESSORY_CHEST, EnumCarPart.ACCESSORY_LEGS, EnumCarPart.ACCESSORY_RIGHT_ARM };
            }
            //handle tracking on whatever accessory applies
            for (EnumCarPart partType : potentialParts) {
                String track = passenger.getConfig(partType).getString("tracks.seat");
                if (track != null) {
                    try {
                        // "tracks.seat" is expected as "seat" plus a number; characters from
                        // position 4 are parsed, so "seat2" makes only a rider in seat 2 drive
                        // this accessory.
                        if (passenger.getSeat() == Integer.parseInt(track.substring(4))) {
                            String tracksX = passenger.getConfig(partType).getString("tracks.yaw", "");
                            String tracksY = passenger.getConfig(partType).getString("tracks.pitch", "");
                            if (tracksX.isEmpty() && tracksY.isEmpty()) { //we're not tracking anything! Warn
                                Main.error("Specifying the tracks property but not tracking any axes!");
                                continue;
                            }
                            // Each output axis sums the rider's yaw change if "tracks.yaw" names
                            // it and the pitch change if "tracks.pitch" names it; "-x" is tested
                            // before "x" because "x" is also found inside "-x", and the minus sign
                            // inverts the change.
                            double radYaw = (tracksX.contains("-x") ? -rotationChangeVectors[1] : tracksX.contains("x") ? rotationChangeVectors[1] : 0)
                                    + (tracksY.contains("-x") ? -rotationChangeVectors[0] : tracksY.contains("x") ? rotationChangeVectors[0] : 0);
                            double radPitch = (tracksX.contains("-y") ? -rotationChangeVectors[1] : tracksX.contains("y") ? rotationChangeVectors[1] : 0)
                                    + (tracksY.contains("-y") ? -rotationChangeVectors[0] : tracksY.contains("y") ? rotationChangeVectors[0] : 0);
                            double radRoll = (tracksX.contains("-z") ? -rotationChangeVectors[1] : tracksX.contains("z") ? rotationChangeVectors[1] : 0)
                                    + (tracksY.contains("-z") ? -rotationChangeVectors[0] : tracksY.contains("z") ? rotationChangeVectors[0] : 0);
                            EulerAngle end = new EulerAngle(radYaw, radPitch, radRoll);
                            ArmorStand accessorySel = (ArmorStand) customVeh;
                            String gluing = passenger.getConfig(partType).getString("glue_to");
                            // "glue_to" redirects the pose to another passenger stand, given as
                            // "seatN"; only indexes from 1 to one below the passenger count are
                            // accepted, otherwise this stand is posed.
                            if (gluing != null) {
                                try {
                                    int gluingTo = Integer.parseInt(gluing.substring(4));
                                    if (gluingTo > 0 && gluingTo < passengers.of(customVeh.getMainVehicle().getHandle()).get().size()) {
                                        accessorySel = (ArmorStand) passengers.of(customVeh.getMainVehicle().getHandle()).get().get(gluingTo);
                                    }
                                } catch (NumberFormatException ex) {
                                    Main.error(gluing + " is not a valid format. Should be 'seatX' where X is a number.");
                                }
                            }
                            switch (partType) {
                                case ACCESSORY_CHEST: accessorySel.setBodyPose(end);
                                    break;
                                case ACCESSORY_LEGS:
                                    accessorySel.setLeftLegPose(end);
                                    accessorySel.setRightLegPose(end);
                                    break;
                                case ACCESSORY_LEFT_ARM:
                                    if (NUMERICAL_VERSION >= 9)
                                    accessorySel.setLeftArmPose(end);
                                    break;
                                case ACCESSORY_RIGHT_ARM:
                                    accessorySel.setRightArmPose(end);
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the block, not only a bad seat number, is reported with
                        // this format message and the accessory is skipped.
                        Main.error(track + " is not a valid format. Should be 'seatX' where X is a number.");
                    }//no seat specified or invalid seat specified
                }
            }
        }
    }

    /**
     * configVal is a "~"-separated string of sound name, category, volume and pitch; an empty
     * string plays nothing.
     */
    public static void playSound(ArmorStand customVeh, String configVal) {
        if (!configVal.isEmpty()) {
            float volume = 1f;
            float pitch = 1f;
            try {
                // Volume and pitch are parsed from the third and fourth parts; if either is
                // missing or not a number, whichever was not parsed stays 1.
                volume = Float.parseFloat(configVal.split("~")[2]);
                pitch = Float.parseFloat(configVal.split("~")[3]);
            } catch (Exception e) {
                //use default
            }
            // Names are first tried as Bukkit Sound constants; an unknown name falls back to
            // playing it as a raw sound name, with the mechanism chosen per version.
            if (NUMERICAL_VERSION < 9) {
                try {
                    Sound sound = Sound.valueOf(configVal.contains("~") ? configVal.split("~")[0] : configVal);
                    customVeh.getWorld().playSound(customVeh.getLocation(), sound, volume, pitch);
                } catch (IllegalArgumentException ex) {
                    // Before 1.9 the raw name goes through the world's makeSound found at class
                    // load, with the vehicle's handle as the source entity.
                    makeSound.of(world.of(((CustomVehicle)customVeh).getHandle()).get()).call(((CustomVehicle)customVeh).getHandle(), configVal.split("~")[0], volume, pitch);
                }
            } else if (NUMERICAL_VERSION < 11) {
                try {
                    Sound sound = Sound.valueOf(configVal.contains("~") ? configVal.split("~")[0] : configVal);
                    customVeh.getWorld().playSound(customVeh.getLocation(), sound, volume, pitch);
                } catch (IllegalArgumentException e2) {
                    customVeh.getWorld().playSound(customVeh.getLocation(), configVal.split("~")[0], volume, pitch);
                }
            } else {
                // Sound categories exist from 1.11; without "~" or with an unknown category,
                // PLAYERS is used.
                SoundCategory category = SoundCategory.PLAYERS;
                try {
                    category = SoundCategory.valueOf(configVal.contains("~") ? configVal.split("~")[1] : "PLAYERS");
                } catch (IllegalArgumentException e1) {
                    //use players
                }
                try {
                    Sound sound = Sound.valueOf(configVal.contains("~") ? configVal.split("~")[0] : configVal);
                    customVeh.getWorld().playSound(customVeh.getLocation(), sound, category, volume, pitch);
                } catch (IllegalArgumentException ev) {
                    customVeh.getWorld().playSound(customVeh.getLocation(), configVal.split("~")[0], category, volume, pitch);
                }
            }
        }
    }

    /**
     * @return false if a valid docking entry is not controlled by this vehicle, true once all entries have been processed.
     */
    public static boolean updateDocking(final CustomVehicle customVeh, final Iterator<Map.Entry<Integer, CustomVehicle.DockingInfo>> dockedPorts) {
        // Walks this vehicle's docked ports; entries whose partner is gone, dead, at zero health
        // or no longer lists the matching port are removed, and processing stops with false at the
        // first live entry this vehicle does not control.
        while (dockedPorts.hasNext()) {
            Map.Entry<Integer, CustomVehicle.DockingInfo> entry = dockedPorts.next();
            if (entry.getValue().getVehicleDockedTo() != null && !entry.getValue().getVehicleDockedTo().getBukkit().isDead()
                    && !(((ArmorStand) entry.getValue().getVehicleDockedTo().getBukkit()).getHealth() <= 0)
                    && EntityCommon.dockedPorts.of(entry.getValue().getVehicleDockedTo().getHandle()).get().containsKey(entry.getValue().getPortDockedTo())) {
                // Only the controlling side moves the partner, so each linked pair is driven from
                // one end.
                if (entry.getValue().isControlling()) {
                    if (AddonManager.combine(customVeh, "docking_ports.flexible.port" + entry.getKey(), false, false, AddonManager.OR_C)) {
                        double moveX = motX.of(customVeh.getHandle()).get();
                        double moveY = motY.of(customVeh.getHandle()).get();
                        double moveZ = motZ.of(customVeh.getHandle()).get();
                        // A flexible port turns the partner only while squared speed exceeds 0.01,
                        // easing its yaw toward ours by the wrapped difference divided by max(1, 2
                        // / rotU); rotU 0.5 closes a quarter of the gap per call.
                        if (moveX * moveX + moveY * moveY + moveZ * moveZ > 0.01) {
                            double rotU = moveX * moveX + moveZ * moveZ;
                            rotU *= Math.min(1, AddonManager.combine(customVeh, "move.turn.sensitivity", 0.0, 0.0, AddonManager.SUM_C).doubleValue());
                            float diffYaw = wrapDegrees.call(yaw.of(customVeh.getHandle()).get() - yaw.of(entry.getValue().getVehicleDockedTo().getHandle()).get());
                            yaw.of(entry.getValue().getVehicleDockedTo().getHandle()).set(yaw.of(entry.getValue().getVehicleDockedTo().getHandle()).get()
                                    + diffYaw / (float) Math.max(1, 2 / rotU));
                            setYawPitch.of(entry.getValue().getVehicleDockedTo().getHandle()).call(yaw.of(entry.getValue().getVehicleDockedTo().getHandle()).get(), pitch.of(entry.getValue().getVehicleDockedTo().getHandle()).get());
                        }
                    } else {
                        // A rigid port copies this vehicle's yaw and pitch onto the partner at
                        // once.
                        setYawPitch.of(entry.getValue().getVehicleDockedTo().getHandle()).call(yaw.of(customVeh.getHandle()).get(), pitch.of(customVeh.getHandle()).get());
                    }
                    // Port positions are computed for both sides and then made relative to each
                    // vehicle's own location before being handed to the docking info's teleport.
                    double[] ourDockLoc = getLocationOf(customVeh, 1, entry.getKey(), heightMethod == null ? 1.55f : heightMethod.of(customVeh.getHandle()).call(),
                            offsetMethod == null ? 0 : offsetMethod.of(customVeh.getHandle()).call());
                    double[] theirDockLoc = getLocationOf(entry.getValue().getVehicleDockedTo(), 1, entry.getValue().getPortDockedTo(), heightMethod == null ? 1.55f :
                            heightMethod.of(entry.getValue().getVehicleDockedTo().getHandle()).call(),
                            offsetMethod == null ? 0 : offsetMethod.of(entry.getValue().getVehicleDockedTo().getHandle()).call());
                    Location ourLoc = customVeh.getBukkit().getLocation();
                    Location theirLoc = entry.getValue().getVehicleDockedTo().getBukkit().getLocation();
                    for (int i = 0; i < 3; i++) {
                        ourDockLoc[i] -= i == 0 ? ourLoc.getX() : i == 1 ? ourLoc.getY() : ourLoc.getZ();
                        theirDockLoc[i] -= i == 0 ? theirLoc.getX() : i == 1 ? theirLoc.getY() : theirLoc.getZ();
                    }
                    // When teleport returns true, the entry is removed from this vehicle's map
                    // through the iterator.
                    if (entry.getValue().teleport(customVeh, entry.getValue(), ourDockLoc, theirDockLoc)) {
                        dockedPorts.remove();
                    }
                } else {
                    return false;
                }
            } else {
                dockedPorts.remove();
            }
        }
        return true;
    }

    /**
     * Dispatches a seat action name to its effect: inventory, fly or sink, shoot, horn, data
     * cycling, vtol toggle, boost, and dock, undock or toggle_dock; unknown names do nothing.
     */
    public static void doActions(final CustomVehicle customVeh, final Player passenger, final String action, final String seatstr) {
        if ("inventory".equals(action)) {
            if (inventory.of(customVeh.getHandle()).get() != null) {
                passenger.openInventory(inventory.of(customVeh.getHandle()).get());
            }
        } else if ("fly".equals(action) || "sink".equals(action)) {
            // Sink reverses the configured vertical acceleration, and the result is then scaled by
            // the multiplier for the main vehicle's current status.
            final double velocity = "sink".equals(action) ? -1 : 1;
            double ac = AddonManager.combine(customVeh, "move.vertical.max_acceleration", 0.0, 0.0, AddonManager.SUM_C).doubleValue()
                    * velocity;
            String status;
            switch (generalStatus.of(customVeh.getMainVehicle().getHandle()).get()) {
                case IN_AIR:
                    status = "in_air";
                    break;
                case ON_LAND:
                    status = "on_land";
                    break;
                case IN_WATER:
                    status = "in_water";
                    break;
                default:
                    status = "underwater";
            }
            ac *= AddonManager.combine(customVeh, "move.fly_multipliers." + status, 1.0, 1.0, AddonManager.MULT_C).doubleValue();
            float yaw = EntityCommon.yaw.of(customVeh.getHandle()).get();
            float pitch = EntityCommon.pitch.of(customVeh.getHandle()).get();
            // Acceleration is split by pitch: cos(pitch) goes to vertical motion and sin(pitch)
            // forward along yaw, so at pitch 0 the push is purely vertical.
            float j = cos.call(yaw * 0.017453292F);
            float k = sin.call(-yaw * 0.017453292F);
            float l = cos.call(pitch * 0.017453292F);
            float m = sin.call(pitch * 0.017453292F);
            motY.of(customVeh.getMainVehicle().getHandle()).set(EntityCommon.motY.of(customVeh.getMainVehicle().getHandle()).get() + l * ac);
            motX.of(customVeh.getMainVehicle().getHandle())
                    .set(EntityCommon.motX.of(customVeh.getMainVehicle().getHandle()).get() + k * m * ac);
            motZ.of(customVeh.getMainVehicle().getHandle())
                    .set(EntityCommon.motZ.of(customVeh.getMainVehicle().getHandle()).get() + j * m * ac);
        } else if ("shoot".equals(action)) {
            if (Main.crackshot != null) {
                // No click setting or "right" uses a right click; any other value uses a left
                // click.
                String shootClick = AddonManager.combine(customVeh, "seats.gun.seat" + customVeh.getSeat() + ".click", "", "", AddonManager.STR_C);
                // When the vehicle holds no gun object, one is built from this seat's config for
                // this shot, using the stored cached name as the item's display name if there is
                // one.
                CrackShot.Gun gun = EntityCommon.gun.of(customVeh.getHandle()).get();
                if (gun == null) {
                    gun = new CrackShot.Gun();
                    gun.name = AddonManager.combine(customVeh, "seats.gun.seat" + customVeh.getSeat() + ".gun", "", "", AddonManager.STR_C);
                    if (!gun.name.isEmpty()) {
                        gun.item = Main.crackshot.loadGun(gun.name);
                        if (cachedGun.of(customVeh.getHandle()).get() != null) {
                            ItemMeta meta = gun.item.getItemMeta();
                            //noinspection deprecation
                            meta.setDisplayName(cachedGun.of(customVeh.getHandle()).get());
                            gun.item.setItemMeta(meta);
                        }
                        gun.infinite = AddonManager.combine(customVeh, "seats.gun.seat" + customVeh.getSeat() + ".infinite_ammo", false, false, AddonManager.OR_C);
                        gun.sneak = AddonManager.combine(customVeh, "seats.gun.seat" + customVeh.getSeat() + ".sneak", false, false, AddonManager.OR_C);
                    }
                }
                // An empty gun name, such as when the seat has no gun configured, ends the action
                // without shooting.
                if (gun.name.isEmpty()) {
                    return;
                }
                // The shot is fired through CrackShot with a synthetic interact event that has no
                // item, block or face.
                Main.crackshot.doShoot(new PlayerInteractEvent(passenger, shootClick.isEmpty() || shootClick.equalsIgnoreCase("right") ?
                        Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR, null, null, null), gun);
            }
        } else if ("horn".equals(action)) {
            playSound((ArmorStand) customVeh, AddonManager.combine(customVeh, "sound.horn", "", "", AddonManager.STR_C));
        } else if ("data".equals(action)) {
            // Cycles the main vehicle's data value through the seat's configured list and then
            // reloads every part so the new value takes effect.
            List<Integer> cycle = (List<Integer>) AddonManager.combine(customVeh, "seats." + seatstr + ".seat" + customVeh.getSeat() + ".cycle", new ArrayList<>(),
                    new ArrayList<>(), AddonManager.LIST_C);
            if (!cycle.isEmpty()) {
                // Integer.MIN_VALUE marks an unset value and counts as index 0, so the first press
                // moves to the second entry; with cycle [3, 5, 7], data 5 becomes 7, data 7 wraps
                // to 3, and a value not in the list is left unchanged.
                int i = data.of(customVeh.getMainVehicle().getHandle()).get() == Integer.MIN_VALUE ? 0 : cycle
                        .indexOf(data.of(customVeh.getMainVehicle().getHandle()).get());
                if (i >= 0 && i < cycle.size() - 1) {
                    data.of(customVeh.getMainVehicle().getHandle()).set(cycle.get(i + 1));
                } else if (i == cycle.size() - 1) {
                    data.of(customVeh.getMainVehicle().getHandle()).set(cycle.get(0)); //loop back
                }
                customVeh.getMainVehicle().reload(EnumCarPart.values());
            }
        } else if ("vtol".equals(action)) {
            // Flips the main vehicle's vtol flag on each use.
            vtol.of(customVeh.getMainVehicle().getHandle()).set(!vtol.of(customVeh.getMainVehicle().getHandle()).get());
        } else if ("boost".equals(action)) {
            // The boost array holds a multiplier in slot 0 and a duration in slot 1, both taken
            // from this seat's config.
            double[] tmp = boost.of(customVeh.getMainVehicle().getHandle()).get();
            tmp[0] = AddonManager.combine(customVeh, "seats." + seatstr + ".seat" + customVeh.getSeat() + ".boost", 1, 1, AddonManager.MULT_C)
                    .doubleValue();
            tmp[1] = AddonManager.combine(customVeh, "seats." + seatstr + ".seat" + customVeh.getSeat() + ".boost_duration", 0, 0, AddonManager.SUM_C)
                    .intValue();
            boost.of(customVeh.getMainVehicle().getHandle()).set(tmp);
        } else if ("dock".equals(action) || "undock".equals(action) || "toggle_dock".equals(action)) {
            List<String> portList = (List<String>) AddonManager.combine(customVeh, "seats." + seatstr + ".seat" + customVeh.getSeat() + ".ports", new ArrayList<>(),
                            new ArrayList<>(), AddonManager.LIST_C);
            boolean undone = false;
            boolean dock = "dock".equals(action);
            boolean toggle = "toggle_dock".equals(action);
            // Global setting deciding which side controls the link: this vehicle gets the value
            // and the partner gets its opposite.
            final boolean dockingMaster = Main.instance.getConfig().getBoolean("dock_as_controller", false);
            allparts: for (String portConfig: portList) {
                try {
                    int port = Integer.parseInt(portConfig.substring(4));
                    // Dock only considers ports not yet linked, undock only linked ones, and
                    // toggle considers every listed port.
                    if (toggle || (dock && !dockedPorts.of(customVeh.getMainVehicle().getHandle()).get().containsKey(port)) || (!dock && dockedPorts.of(customVeh.getMainVehicle().getHandle()).get().containsKey(port))) {
                        double[] ourLoc = getLocationOf(customVeh, 1, port, heightMethod == null ? 1.55f : heightMethod.of(customVeh.getHandle()).call(), offsetMethod == null ? 0
                                : offsetMethod.of(customVeh.getHandle()).call());
                        double[] ports = new double[3];
                        for (int axis = 0; axis < 3; axis++) {
                            ports[axis] = AddonManager.combine(customVeh, "docking_ports.range." + portConfig + "." + (axis == 0 ? "x" : axis == 1 ? "y" : "z"), 0, 0, AddonManager.SUM_C).doubleValue();
                        }
                        List list;
                        // The search box is this vehicle's bounding box grown by 5, 2, 5; newer
                        // versions filter to other main vehicles with a predicate, while older
                        // ones apply the same test in the loop below.
                        if (NUMERICAL_VERSION > 8 && !VERSION.endsWith("9_R1")) {
                            list = getEntitiesMethod.of(world.of(customVeh.getHandle()).get()).call(customVeh.getMainVehicle().getHandle(), growMethod.of(getBoundingBoxMethod.of(customVeh.getHandle()).call()).call(5, 2, 5),
                                    (Predicate<Object>) o -> entityVehicleClass.isInstance(o) && o != customVeh.getHandle()
                                            && getCustomMethod.of(o).call().isMain());
                        } else {
                            list = getEntitiesMethod.of(world.of(customVeh.getHandle()).get()).call(customVeh.getMainVehicle().getHandle(),
                                    growMethod.of(getBoundingBoxMethod.of(customVeh.getHandle()).call()).call(5, 2, 5));
                        }
                        for (Object customVeh2 : list) {
                            // On 1.10+ and 1.9_R2 the predicate has already filtered the list, so
                            // the check is skipped.
                            if (NUMERICAL_VERSION > 9 || VERSION.endsWith("9_R2") || (entityVehicleClass.isInstance(customVeh2) && customVeh2 != customVeh.getHandle()
                                    && getCustomMethod.of(customVeh2).call().isMain())) {
                                CustomVehicle old = getCustomMethod.of(customVeh2).call();
                                // The partner's candidate ports are read from the same seat key
                                // path, using this vehicle's seat number.
                                for (String portConfig2 : (List<String>) AddonManager
                                        .combine(old, "seats." + seatstr + ".seat" + customVeh.getSeat() + ".ports", new ArrayList<>(),
                                                new ArrayList<>(), AddonManager.LIST_C)) {

                                    try {
                                        int port2 = Integer.parseInt(portConfig2.substring(4));
                                        double[] actualLoc2 = getLocationOf(old, 1, port2,
                                                heightMethod == null ? 1.55f : heightMethod.of(old.getHandle()).call(),
                                                offsetMethod == null ? 0 : offsetMethod.of(old.getHandle()).call());
                                        // Squared per-axis distances between the two ports; the
                                        // configured ranges are compared against these squared
                                        // values, so a range of 4 allows a gap of 2 blocks on that
                                        // axis.
                                        double[] actualLocTmp = new double[] { Math.pow(ourLoc[0] - actualLoc2[0], 2), Math.pow(ourLoc[1] - actualLoc2[1], 2),
                                                Math.pow(ourLoc[2] - actualLoc2[2], 2) };
                                        if (actualLocTmp[0] <= ports[0] && actualLocTmp[1] <= ports[1] && actualLocTmp[2] <= ports[2]) {
                                            double[] ports2 = new double[3];
                                            for (int axis = 0; axis < 3; axis++) {
                                                ports2[axis] = AddonManager
                                                        .combine(old, "docking_ports.range." + portConfig2 + "." + (axis == 0 ? "x" : axis == 1 ? "y" : "z"), 0,
                                                                0, AddonManager.SUM_C).doubleValue();
                                            }
                                            // Both vehicles' ranges must accept the gap, and port
                                            // types must be equal, with missing types read as 0.
                                            if (actualLocTmp[0] <= ports2[0] && actualLocTmp[1] <= ports2[1] && actualLocTmp[2] <= ports2[2]) {
                                                //port types must match
                                                if (AddonManager
                                                        .combine(customVeh, "docking_ports.type.port" + port, 0, 0, AddonManager.SUM_C).intValue() == AddonManager
                                                                .combine(old, "docking_ports.type.port" + port2, 0, 0, AddonManager.SUM_C).intValue()) {
                                                    // Docking writes an entry on each side pointing at
                                                    // the other's port, so updateDocking on either
                                                    // vehicle can find its partner.
                                                    if ((dock || toggle) && !dockedPorts.of(old.getMainVehicle().getHandle()).get().containsKey(port2)) {
                                                        dockedPorts.of(customVeh.getMainVehicle().getHandle()).get().put(port, new CustomVehicle.DockingInfo(old, port2, dockingMaster));
                                                        dockedPorts.of(old.getMainVehicle().getHandle()).get()
                                                                .put(port2, new CustomVehicle.DockingInfo(customVeh.getMainVehicle(), port, !dockingMaster));
                                                        undone = true;
                                                        break;
                                                    } else {
                                                        // Plain dock skips already linked partner ports;
                                                        // undock and toggle remove both entries only when
                                                        // the partner port is linked.
                                                        if (dock || !dockedPorts.of(old.getMainVehicle().getHandle()).get().containsKey(port2)) {
                                                            continue;
                                                        }
                                                        dockedPorts.of(customVeh.getMainVehicle().getHandle()).get().remove(port);
                                                        dockedPorts.of(old.getMainVehicle().getHandle()).get().remove(port2);
                                                        undone = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        Main.error("Docking port " + portConfig + " isn't specified properly! Should look like portX.");
                                    }
                                }
                                if (undone) {
                                    break;
                                }
                            }
                        }
                        // A successful link or unlink stops the search across all listed ports.
                        if (undone) {
                            break allparts;
                        }
                    }
                } catch (Exception e) {
                    Main.error("Docking port " + portConfig + " isn't specified properly! Should look like portX.");
                }
            }
        }
    }

    /**
     * Steers the main vehicle toward where the turn target faces, after applying gravity pitch and
     * then regular pitch.
     */
    public static void turn(final CustomVehicle customVeh) {
        gravPitch(customVeh);
        // The per-version blocked check can skip steering for this tick, while gravity pitch above
        // still applies.
        if (!turnBlockedMethod.of(customVeh.getHandle()).call()) {
            Object driver = turnTargetMethod.of(customVeh.getHandle()).call();
            double moveX = motX.of(customVeh.getMainVehicle().getHandle()).get();
            double moveZ = motZ.of(customVeh.getMainVehicle().getHandle()).get();
            // rotU is squared horizontal speed scaled by the sensitivity, which is capped at 1;
            // faster vehicles turn more per call.
            double rotU = moveX * moveX + moveZ * moveZ;
            rotU *= Math.min(1, AddonManager.combine(customVeh, "move.turn.sensitivity", 0.0, 0.0, AddonManager.SUM_C).doubleValue());
            pitch(customVeh, pitch.of(driver).get(), rotU);

            // The yaw difference includes the configured yaw offset and is wrapped before easing.
            final float diffYaw = wrapDegrees.call(yaw.of(driver).get()
                    + AddonManager.combine(customVeh, "move.turn.yaw_offset", 0.0, 0.0, AddonManager.SUM_C).floatValue()
                    - yaw.of(customVeh.getMainVehicle().getHandle()).get());
            // Dividing by max(1, 1 / rotU) eases the turn: rotU 0.25 closes a quarter of the gap,
            // and a stationary vehicle gives 1/0 = Infinity, so it does not turn.
            yaw.of(customVeh.getMainVehicle().getHandle())
                    .set(yaw.of(customVeh.getMainVehicle().getHandle()).get() + diffYaw / (float) Math.max(1, 1 / rotU));
            setYawPitch.of(customVeh.getMainVehicle().getHandle()).call(yaw.of(customVeh.getMainVehicle().getHandle()).get(), pitch.of(customVeh.getMainVehicle().getHandle()).get());
            // A part other than the main vehicle is also given the main vehicle's yaw and pitch so
            // both stay aligned.
            if (!customVeh.isMain()) { //only sync this if it's not the main vehicle
                setYawPitch.of(customVeh.getHandle()).call(yaw.of(customVeh.getMainVehicle().getHandle()).get(), pitch.of(customVeh.getMainVehicle().getHandle()).get());
            }
        }
    }

    /**
     * Key-driven variant of turn: pitch behaves the same, but yaw changes by the given direction
     * in degrees instead of following the target.
     */
    public static void turnWasd(final CustomVehicle customVeh, final double direction) {
        gravPitch(customVeh);
        if (!turnBlockedMethod.of(customVeh.getHandle()).call()) {
            Object driver = turnTargetMethod.of(customVeh.getHandle()).call();
            double moveX = motX.of(customVeh.getMainVehicle().getHandle()).get();
            double moveZ = motZ.of(customVeh.getMainVehicle().getHandle()).get();
            double rotU = moveX * moveX + moveZ * moveZ;
            rotU *= Math.min(1, AddonManager.combine(customVeh, "move.turn.sensitivity", 0.0, 0.0, AddonManager.SUM_C).doubleValue());
            pitch(customVeh, pitch.of(driver).get(), rotU);

            // The direction is added unscaled, so turn rate here does not depend on speed.
            yaw.of(customVeh.getMainVehicle().getHandle())
                    .set(yaw.of(customVeh.getMainVehicle().getHandle()).get() + (float) direction);
            setYawPitch.of(customVeh.getMainVehicle().getHandle()).call(yaw.of(customVeh.getMainVehicle().getHandle()).get(), pitch.of(customVeh.getMainVehicle().getHandle()).get());
            if (!customVeh.isMain()) { //only sync this if it's not the main vehicle
                setYawPitch.of(customVeh.getHandle()).call(yaw.of(customVeh.getMainVehicle().getHandle()).get(), pitch.of(customVeh.getMainVehicle().getHandle()).get());
            }
        }
    }

    /**
     * While falling, with gravity pitch enabled, noses the main vehicle toward the configured
     * gravity pitch setpoint.
     */
    private static void gravPitch(final CustomVehicle customVeh) {
        double moveY = motY.of(customVeh.getMainVehicle().getHandle()).get();
        if (moveY < 0 && AddonManager.combine(customVeh, "move.turn.pitch.enabled_gravity", false, false, AddonManager.OR_C)) {
            float currentPitch = EntityCommon.pitch.of(customVeh.getMainVehicle().getHandle()).get();
            final float setpoint = AddonManager.combine(customVeh, "move.turn.pitch.clamp.gravity", 0.0, 0.0, AddonManager.SUM_C).floatValue();
            // Only raises pitch: a pitch already at or above the setpoint is left alone.
            if (currentPitch < setpoint) {
                // The step grows with the square of vertical speed; pitch 0, setpoint 30, vertical
                // motion -0.5 and cutoff 1 give a step of 7.5 degrees.
                currentPitch += wrapDegrees.call(setpoint - currentPitch) * moveY * moveY
                        / AddonManager.combine(customVeh, "move.turn.pitch.gravity_cutoff", 0.0, 0.0, AddonManager.SUM_C).floatValue();
                EntityCommon.pitch.of(customVeh.getMainVehicle().getHandle()).set(currentPitch);
                ((ArmorStand) customVeh.getMainVehicle()).setHeadPose(new EulerAngle(Math.toRadians(currentPitch), 0, 0));
                setYawPitch.of(customVeh.getMainVehicle().getHandle()).call(yaw.of(customVeh.getMainVehicle().getHandle()).get(), currentPitch);
                if (!customVeh.isMain()) {
                    setYawPitch.of(customVeh.getHandle()).call(yaw.of(customVeh.getMainVehicle().getHandle()).get(), currentPitch);
                }
            }
        }
    }

    /**
     * Eases the main vehicle's pitch toward the intended pitch, or back toward level, using the
     * same speed factor as yaw.
     */
    private static void pitch(final CustomVehicle customVeh, final float intendedPitch, final double rotU) {
        boolean pitchEnabled = AddonManager.combine(customVeh, "move.turn.pitch.enabled", false, false, AddonManager.OR_C);
        float currentPitch = EntityCommon.pitch.of(customVeh.getMainVehicle().getHandle()).get();
        // Without pitch enabled, a nonzero pitch is still levelled out unless the vehicle is in
        // the air.
        if (pitchEnabled || (currentPitch != 0 && generalStatus.of(customVeh.getMainVehicle().getHandle()).get() != EnumStatus.IN_AIR)) {
            // With pitch enabled the target is the intended pitch plus the configured offset,
            // wrapped; otherwise the target is 0; either way the step is divided by max(1, 1 /
            // rotU).
            currentPitch += (pitchEnabled ? wrapDegrees.call(intendedPitch
                    + AddonManager.combine(customVeh, "move.turn.pitch.offset", 0.0, 0.0, AddonManager.SUM_C).doubleValue() - currentPitch) : -currentPitch)
                    / Math.max(1, 1 / rotU);
            // Lower and upper clamps apply only when pitch is enabled; levelling is never clamped.
            currentPitch = !pitchEnabled ? currentPitch
                    : Math.min(
                    Math.max(currentPitch,
                            AddonManager.combine(customVeh, "move.turn.pitch.clamp.lower", 0.0, 0.0, AddonManager.SUM_C).floatValue()),
                    AddonManager.combine(customVeh, "move.turn.pitch.clamp.upper", 0.0, 0.0, AddonManager.SUM_C).floatValue()); //clamp pitch in limits
            // The new pitch is stored in the field, mirrored into the armor stand's head pose in
            // radians, and pushed through setYawPitch.
            EntityCommon.pitch.of(customVeh.getMainVehicle().getHandle()).set(currentPitch);
            ((ArmorStand) customVeh.getMainVehicle()).setHeadPose(new EulerAngle(Math.toRadians(currentPitch), 0, 0));
            setYawPitch.of(customVeh.getMainVehicle().getHandle()).call(yaw.of(customVeh.getMainVehicle().getHandle()).get(), currentPitch);
            if (!customVeh.isMain()) {
                setYawPitch.of(customVeh.getHandle()).call(yaw.of(customVeh.getMainVehicle().getHandle()).get(), currentPitch);
            }
        }
    }

    /**
     * Adds health to one part's shield, capped at the part's "shield.health"; returns false
     * without change when already at or above it.
     */
    public static boolean heal(final CustomVehicle customVeh, final EnumCarPart part, final float healAmount) {
        int index = part.ordinal();
        FileConfiguration tmpCfg = customVeh.getConfig(part);
        Float[] healths = customHealths.of(customVeh.getHandle()).get();
        // A part without a configured shield health uses 0 and can never be healed.
        if (healths[index] < tmpCfg.getDouble("shield.health", 0)) {
            // Health 40, heal 25 and a maximum of 50 store 50.
            healths[index] = healths[index] + healAmount;
            healths[index] = Math.min(healths[index], (float) tmpCfg.getDouble("shield.health"));
            // The helmet part's shield health is also copied to the armor stand's own health while
            // it is alive.
            if (!((ArmorStand) customVeh).isDead() && ((ArmorStand) customVeh).getHealth() > 0 && index == EnumCarPart.HELMET.ordinal()) {
                ((ArmorStand) customVeh).setHealth(healths[index]);
            }
            customHealths.of(customVeh.getHandle()).set(healths);
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return true if a vehicle in the group has an inventory but none of them holds enough fuel.
     */
    public static boolean refuel(final CustomVehicle customVeh, final ItemStack item) {
        // Stays false unless some vehicle in the group has an inventory; no configured fuel item
        // also returns false.
        boolean hasInventory = false;
        ItemStack refuelV = AddonManager.combine(customVeh, "fuel.item", null, null, AddonManager.ITM_C);
        if (refuelV != null) {
            // A held stack that is similar and at least as large as the fuel item pays for the
            // refuel by losing that amount.
            if (item != null && item.isSimilar(refuelV) && item.getAmount() >= refuelV.getAmount()) {
                item.setAmount(item.getAmount() - refuelV.getAmount());
                // Refuelling sets burnout to a full burn time from now rather than adding to what
                // is left.
                fuelBurnout.of(customVeh.getMainVehicle().getHandle()).set(customVeh.getMainVehicle().getBukkit().getTicksLived()
                        + AddonManager.combine(customVeh, "fuel.burn_time", 0, 0, AddonManager.SUM_C).intValue());
            } else {
                //try to remove from passenger inventories
                List<CustomVehicle> groups = new ArrayList<>();
                // The main vehicle's inventory is tried first, then each passenger's, in list
                // order.
                groups.add(customVeh.getMainVehicle());
                groups.addAll(passengers.of(customVeh.getMainVehicle().getHandle()).get());
                for (CustomVehicle group : groups) {
                    Inventory passengerInv = inventory.of(group.getHandle()).get();
                    if (passengerInv != null) {
                        hasInventory = true;
                        // The first inventory holding enough fuel items pays; removeItem takes the
                        // fuel stack's full amount.
                        if (passengerInv.containsAtLeast(refuelV, refuelV.getAmount())) {
                            passengerInv.removeItem(refuelV);
                            fuelBurnout.of(customVeh.getMainVehicle().getHandle()).set(customVeh.getMainVehicle().getBukkit().getTicksLived()
                                    + AddonManager.combine(customVeh, "fuel.burn_time", 0, 0, AddonManager.SUM_C).intValue());
                            return false;
                        }
                    }
                }
            }
        }
        // Reached when no inventory could pay: true if at least one inventory was found, false if
        // the group has none.
        return hasInventory;
    }
}
