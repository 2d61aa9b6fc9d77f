/*
 * Runs a configurable vehicle as an armor-stand entity, where one instance acts as the body and
 * others act as seat stands linked through main and passengers. Vehicle state (parts, part
 * healths, owner, locks, inventories) is saved to NBT by b(). It is read back in two stages: a()
 * stores the compound, then m() reloads the parts and calls loadLater once validation has run.
 * Each tick of the body, m() picks a terrain status, applies friction, gravity and buoyancy in
 * slowDown, moves, and handles collisions, fuel, docking, seat positions, shield regeneration and
 * effects. g() turns the rider's input into velocity on main. Damage is absorbed by shield parts
 * before it reaches the health mirrored in the HELMET slot.
 */
package net.telvatec.vehicles.nms.v1_10_R1;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.CrackShot;
import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.GarageManager;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.Tuple;
import net.telvatec.vehicles.Utils;
import net.telvatec.vehicles.api.events.AccessoryBreakEvent;
import net.telvatec.vehicles.api.events.AccessoryTakeDamageEvent;
import net.telvatec.vehicles.api.events.PlayerUseVehicleActionEvent;
import net.telvatec.vehicles.nms.CustomVehicle;
import net.telvatec.vehicles.nms.NMSu;
import net.telvatec.vehicles.nms.reflect.EntityCommon;
import net.minecraft.server.v1_10_R1.AxisAlignedBB;
import net.minecraft.server.v1_10_R1.BlockFluids;
import net.minecraft.server.v1_10_R1.BlockPosition;
import net.minecraft.server.v1_10_R1.DamageSource;
import net.minecraft.server.v1_10_R1.Entity;
import net.minecraft.server.v1_10_R1.EntityArmorStand;
import net.minecraft.server.v1_10_R1.EntityDamageSource;
import net.minecraft.server.v1_10_R1.EntityDamageSourceIndirect;
import net.minecraft.server.v1_10_R1.EntityHuman;
import net.minecraft.server.v1_10_R1.EntityLiving;
import net.minecraft.server.v1_10_R1.EntityPlayer;
import net.minecraft.server.v1_10_R1.IBlockAccess;
import net.minecraft.server.v1_10_R1.IBlockData;
import net.minecraft.server.v1_10_R1.IEntitySelector;
import net.minecraft.server.v1_10_R1.Material;
import net.minecraft.server.v1_10_R1.MathHelper;
import net.minecraft.server.v1_10_R1.NBTTagCompound;
import net.minecraft.server.v1_10_R1.NBTTagList;
import net.minecraft.server.v1_10_R1.SoundEffect;
import net.minecraft.server.v1_10_R1.SoundEffects;
import net.minecraft.server.v1_10_R1.Vec3D;
import net.minecraft.server.v1_10_R1.Vector3f;
import net.minecraft.server.v1_10_R1.World;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.v1_10_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_10_R1.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_10_R1.inventory.CraftItemStack;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Any instance, body or seat, needs a live main to keep ticking: m() and g() mark the entity dead
 * as soon as main is null or dead.
 */
public class EntityVehicle extends EntityArmorStand {

    public EntityVehicle(World world) {
        super(world);
    }

    public EntityVehicle(World world, double x, double y, double z) {
        super(world, x, y, z);
    }

    @Override
    public CraftEntity getBukkitEntity() {
        // Created once and cached in bukkitEntity, so every later call returns the same
        // CustomArmorStand wrapper.
        if (bukkitEntity == null) {
            bukkitEntity = new CustomArmorStand(world.getServer(), this);
        }
        return bukkitEntity;
    }

    public CustomArmorStand getCustom() {
        // The cast holds because getBukkitEntity above only ever creates a CustomArmorStand.
        return (CustomArmorStand)getBukkitEntity();
    }

    /**
     * Saved as "CustomFile" and restored in a(), which also sets waitForValidation so the parts
     * are reloaded on the next valid tick.
     */
    public String file;
    /**
     * Indexed by EnumCarPart ordinal; a part broken by damage is set to the empty string rather
     * than null.
     */
    public String[] customParts = new String[6];
    /**
     * Shield health per part, same indexing; the HELMET slot is kept equal to the entity's own
     * health by damageEntity and the regeneration step in m().
     */
    public Float[] customPartHealths = new Float[6];
    protected Inventory inventory;
    protected CrackShot.Gun gun;
    /**
     * Gun display name read from "GunDisplay" in a(); b() writes that key from gun.item.
     */
    private String cachedGun;
    /**
     * Both UUID halves are persisted; a non-null owner lets die() hand the vehicle to
     * GarageManager instead of killing it.
     */
    protected UUID owner;
    /**
     * Set on main by g() each tick; idle and effect playback in m() and drive sounds in g()
     * require it.
     */
    private boolean fuelled;
    /**
     * When true, forward input in g() becomes thrust along the pitch axis instead of plain forward
     * motion.
     */
    private boolean vtol;
    /**
     * Result of EntityCommon.updateDocking each tick; while false, g() applies no steering or
     * thrust.
     */
    private boolean ownControl = true;
    protected boolean locked;
    protected EntityVehicle main;
    protected int seatNumber = 0;
    /**
     * Integer.MIN_VALUE means unset, and b() then skips writing "CustomData".
     */
    protected int data = Integer.MIN_VALUE;
    /**
     * Tick (main.ticksLived) of the last fired spacebar or sprint action; Integer.MIN_VALUE means
     * never fired, so the first press always passes the cooldown check.
     */
    private int jumpDelay = Integer.MIN_VALUE, sprintDelay = Integer.MIN_VALUE;
    /**
     * display suppresses collisions, fuel, health bar and effects and makes the entity
     * invulnerable; waitForValidation defers the part reload until the entity is valid.
     */
    protected boolean despawning, waitForValidation, display;
    /**
     * Compound kept by a() until m() can apply inventories and seat locks through loadLater; null
     * once applied.
     */
    private NBTTagCompound waitForLoad;
    /**
     * Walked by EntityCommon.updateDocking through its entry iterator every tick of the body.
     */
    private Map<Integer, CustomVehicle.DockingInfo> dockedPorts = new HashMap<>();

    /**
     * Seat stands of this vehicle; b() keys their data by getSeat(), while loadLater reads list
     * index i as seat i + 1.
     */
    protected List<CustomArmorStand> passengers = new ArrayList();

    /**
     * main.ticksLived value at which fuel runs out; g() compares it with ticksLived, and solar
     * charging in m() pushes it forward.
     */
    private int fuelBurnout;
    /**
     * Average friction factor measured by getFriction when on land, used by slowDown for the
     * ON_LAND case.
     */
    private float feltFriction;
    /**
     * highestSourceY is the water surface height used for buoyancy; yMotion extends the range
     * floatPos scans upward.
     */
    private double highestSourceY, yMotion;
    /**
     * boost[0] is a speed multiplier and boost[1] the ticks it has left; g() counts it down and
     * resets the multiplier to 1 when the count reaches zero.
     */
    private double[] boost = { 1.0D, 0.0D };
    /**
     * lastStatus keeps the previous tick's status so slowDown can detect the tick the vehicle
     * drops from the air into water.
     */
    private EntityCommon.EnumStatus generalStatus,lastStatus;

    @Override
    public void f(NBTTagCompound nbttagcompound) {
        // Reads the short keys ("vehicle", "Helmet", "Left arm" and the like) for the body only;
        // a() keeps a stand alive when it carries any of them.
        super.f(nbttagcompound);
        if (getCustom().isMain()) {
            try {
                // "vehicle" wins over everything; with neither "vehicle" nor "CustomFile" present
                // the stand still loads, passing null.
                if (nbttagcompound.hasKey("vehicle"))
                    getCustom().load(nbttagcompound.getString("vehicle"));
                else if (!nbttagcompound.hasKey("CustomFile"))
                    getCustom().load(null);
                if (nbttagcompound.hasKey("Helmet"))
                    getCustom().setCustomPart(EnumCarPart.HELMET, nbttagcompound.getString("Helmet"));
                if (nbttagcompound.hasKey("Boots"))
                    getCustom().setCustomPart(EnumCarPart.ACCESSORY_BOOTS, nbttagcompound.getString("Boots"));
                if (nbttagcompound.hasKey("Left arm"))
                    getCustom().setCustomPart(EnumCarPart.ACCESSORY_LEFT_ARM, nbttagcompound.getString("Left arm"));
                if (nbttagcompound.hasKey("Right arm"))
                    getCustom().setCustomPart(EnumCarPart.ACCESSORY_RIGHT_ARM, nbttagcompound.getString("Right arm"));
                if (nbttagcompound.hasKey("Chestplate"))
                    getCustom().setCustomPart(EnumCarPart.ACCESSORY_CHEST, nbttagcompound.getString("Chestplate"));
                if (nbttagcompound.hasKey("Leggings"))
                    getCustom().setCustomPart(EnumCarPart.ACCESSORY_LEGS, nbttagcompound.getString("Leggings"));
                // The owner is set only when both UUID halves are present, since one half alone
                // cannot rebuild the UUID.
                if (nbttagcompound.hasKey("CustomVehicleOwnerUUIDMost") && nbttagcompound.hasKey("CustomVehicleOwnerUUIDLeast"))
                    owner = new UUID(nbttagcompound.getLong("CustomVehicleOwnerUUIDMost"), nbttagcompound.getLong("CustomVehicleOwnerUUIDLeast"));
            }catch (Throwable t) {Main.error("Unable to load a vehicle from NBT data: " + t); die();}
        }
    }

    @Override
    public void b(NBTTagCompound nbttagcompound) {
        // super.b sits inside this test, so a seat stand writes nothing at all; its lock and
        // inventory are saved by the body under its seat number.
        if (getCustom().isMain()) {
            super.b(nbttagcompound);
            // Marker that a() uses to tell a saved vehicle body apart from a plain or short-key
            // stand.
            nbttagcompound.setByte("CustomVehicleMain", (byte)1);
            for (int i = 0; i < 6; i++) {
                if (customParts[i] != null)
                    nbttagcompound.setString("Custom" + EnumCarPart.nameOf(i), customParts[i]);
                if (customPartHealths[i] != null)
                    nbttagcompound.setFloat("Custom" + EnumCarPart.nameOf(i) + "Health", customPartHealths[i]);
            }
            if (file != null)
                nbttagcompound.setString("CustomFile", file);
            // Only a gun item with meta and a display name is recorded; any other gun leaves no
            // "GunDisplay" key.
            if (gun != null && gun.item != null && gun.item.hasItemMeta() && gun.item.getItemMeta().hasDisplayName())
                nbttagcompound.setString("GunDisplay", gun.item.getItemMeta().getDisplayName());
            if (data != Integer.MIN_VALUE)
                nbttagcompound.setInt("CustomData", data);
            if (owner != null) {
                nbttagcompound.setLong("CustomVehicleOwnerUUIDLeast", owner.getLeastSignificantBits());
                nbttagcompound.setLong("CustomVehicleOwnerUUIDMost", owner.getMostSignificantBits());
            }
            // The body's own lock and inventory use seat number 0, so the passenger keys, built
            // from getSeat(), sit alongside them.
            if (locked)
                nbttagcompound.setBoolean("Custom0Locked", true);
            if (inventory != null) {
                NBTTagList nbttaglist = new NBTTagList();
                // Empty slots are skipped, so the list holds only the filled stacks in slot order;
                // loadLater puts them back into slots 0, 1, 2 and so on.
                for (ItemStack itemStack : inventory.getContents()) {
                    if (itemStack != null) {
                        NBTTagCompound nbttagcompound2 = new NBTTagCompound();
                        CraftItemStack.asNMSCopy(itemStack).save(nbttagcompound2);
                        nbttaglist.add(nbttagcompound2);
                    }
                }
                nbttagcompound.set("Custom0Inventory", nbttaglist);
            }
            for (int i = 0; i < passengers.size(); i++) {
                CustomArmorStand passenger;
                if ((passenger = passengers.get(i)) != null) {
                    if (passenger.getHandle().locked)
                        nbttagcompound.setBoolean("Custom" + passenger.getSeat() + "Locked", true);
                    Inventory passengerInventory;
                    if ((passengerInventory = passenger.getInventory()) != null) {
                        NBTTagList nbttaglist = new NBTTagList();
                        for (ItemStack itemStack : passengerInventory.getContents()) {
                            if (itemStack != null) {
                                NBTTagCompound nbttagcompound2 = new NBTTagCompound();
                                CraftItemStack.asNMSCopy(itemStack).save(nbttagcompound2);
                                nbttaglist.add(nbttagcompound2);
                            }
                        }
                        // Unlike the body's inventory, a seat inventory with no items writes no
                        // key at all.
                        if (!nbttaglist.isEmpty())
                            nbttagcompound.set("Custom" + passenger.getSeat() + "Inventory", nbttaglist);
                    }
                }
            }
        }
    }

    @Override
    public void a(NBTTagCompound nbttagcompound) {
        super.a(nbttagcompound);
        // A stand saved without the vehicle marker is removed unless it carries one of the short
        // keys that f reads; otherwise it returns early with no vehicle state.
        if (!nbttagcompound.hasKey("CustomVehicleMain")) {
            if (!nbttagcompound.hasKey("vehicle") && !nbttagcompound.hasKey("Helmet") && !nbttagcompound.hasKey("Boots") &&
                    !nbttagcompound.hasKey("Left arm") && !nbttagcompound.hasKey("Right arm") && !nbttagcompound.hasKey("Chestplate") && !nbttagcompound.hasKey("Leggings"))
                die();
            return;
        }
        for (EnumCarPart value : EnumCarPart.values()) {
            if (nbttagcompound.hasKey("Custom" + value.toString())) {
                customParts[value.ordinal()] = nbttagcompound.getString("Custom" + value.toString());
                // Any loaded part or file triggers a full part reload in m() once the entity is
                // valid, before loadLater runs.
                waitForValidation = true;
            }
            if (nbttagcompound.hasKey("Custom" + value.toString() + "Health"))
                customPartHealths[value.ordinal()] = nbttagcompound.getFloat("Custom" + value.toString() + "Health");
        }
        if (nbttagcompound.hasKey("CustomFile")) {
            file = nbttagcompound.getString("CustomFile");
            waitForValidation = true;
        }
        if (nbttagcompound.hasKey("GunDisplay"))
            this.cachedGun = nbttagcompound.getString("GunDisplay");
        if (nbttagcompound.hasKey("CustomData"))
            data = nbttagcompound.getInt("CustomData");
        if (nbttagcompound.hasKey("CustomVehicleOwnerUUIDMost") && nbttagcompound.hasKey("CustomVehicleOwnerUUIDLeast"))
            owner = new UUID(nbttagcompound.getLong("CustomVehicleOwnerUUIDMost"), nbttagcompound.getLong("CustomVehicleOwnerUUIDLeast"));
        if (nbttagcompound.hasKey("Custom0Locked"))
            locked = true;
        // Inventories and seat stands may not exist yet while loading, so the whole compound is
        // kept and applied later from m().
        this.waitForLoad = nbttagcompound;
    }

    private void loadLater() {
        // List type 10 is the NBT compound tag; entries go into consecutive slots starting at 0 in
        // saved order.
        if (waitForLoad.hasKey("Custom0Inventory") && inventory != null) {
            NBTTagList nbttaglist = waitForLoad.getList("Custom0Inventory", 10);
            for (int j = 0; j < nbttaglist.size(); j++)
                inventory.setItem(j, CraftItemStack.asBukkitCopy(net.minecraft.server.v1_10_R1.ItemStack.createStack(nbttaglist.get(j))));
        }
        for (int i = 0; i < passengers.size(); i++) {
            CustomArmorStand passenger = passengers.get(i);
            if (passenger != null) {
                // Assumes passengers.get(i) is seat i + 1, matching keys written from getSeat() in
                // b().
                if (waitForLoad.hasKey("Custom" + (i + 1) + "Locked"))
                    passenger.getHandle().locked = true;
                Inventory passengerInventory = passenger.getInventory();
                if (waitForLoad.hasKey("Custom" + (i + 1) + "Inventory") && passengerInventory != null) {
                    NBTTagList nbttaglist = waitForLoad.getList("Custom" + (i + 1) + "Inventory", 10);
                    for (int i2 = 0; i2 < nbttaglist.size(); i2++)
                        passengerInventory.setItem(i2, CraftItemStack.asBukkitCopy(net.minecraft.server.v1_10_R1.ItemStack.createStack(nbttaglist.get(i2))));
                }
            }
        }
        // Cleared so the load runs only once; m() calls this only while the field is non-null.
        waitForLoad = null;
    }

    @Nullable
    protected SoundEffect bV() {
        return SoundEffects.cO;
    }

    /**
     * Also played through a(bW(), ch(), ci()) when a shield part breaks and when the vehicle dies
     * in damageEntity.
     */
    @Nullable
    protected SoundEffect bW() {
        return SoundEffects.cN;
    }

    @Override
    public boolean isInvulnerable(DamageSource damagesource) {
        // Display stands and seat stands are always invulnerable; damageEntity then forwards a
        // seat's damage to main.
        if (!display && getCustom().isMain()) {
            if ((damagesource instanceof EntityDamageSourceIndirect || damagesource instanceof EntityDamageSource) && damagesource.getEntity() != null) {
                Tuple vehicle;
                // Damage from an entity that belongs to this same vehicle (its getVehicle tuple
                // resolves to this body) is ignored, so a vehicle cannot hurt itself.
                if ((vehicle = Main.nms.getVehicle(damagesource.getEntity().getBukkitEntity())) != null && getBukkitEntity().equals(((CustomVehicle) vehicle.b).getMainVehicle().getBukkit()))
                    return true;
            }
            // Beyond the base check, any part or addon setting "invulnerable.<source p()>" to true
            // makes this source harmless, combined with OR.
            return super.isInvulnerable(damagesource) || AddonManager.combine(getCustom(), "invulnerable." + damagesource.p(), false, false, AddonManager.OR_C);
        }
        return true;
    }

    public boolean hasPassenger(org.bukkit.entity.Entity entity) {
        // Checks the riders of main's seat stands, not this stand's, so a rider on any seat of the
        // same vehicle counts.
        for (CustomArmorStand passenger : main.passengers) {
            if (passenger != null && passenger.getHandle().bw() != null && passenger.getHandle().bw().getBukkitEntity().equals(entity))
                return true;
        }
        return false;
    }

    @Override
    public boolean damageEntity(DamageSource damagesource, float damage) {
        // A seat stand pushed into blocks would take suffocation damage every tick, so STUCK
        // damage is dropped for seats.
        if (damagesource == DamageSource.STUCK && !getCustom().isMain())
            return false;
        if (isInvulnerable(damagesource)) {
            // Seat stands are invulnerable and pass the hit on to the body, so the body holds all
            // health and shields.
            if (!getCustom().isMain() && main != null)
                main.damageEntity(damagesource, damage);
            return false;
        }
        if (main != null && !world.isClientSide && !dead) {
            // Projectiles or other indirect hits whose source entity sits in or rides this vehicle
            // do no damage.
            if (damagesource instanceof EntityDamageSourceIndirect && damagesource.getEntity() != null &&
                    (main.passengers.contains(damagesource.getEntity()) || hasPassenger(damagesource.getEntity().getBukkitEntity())))
                return false;
            boolean isCreative = ((damagesource.getEntity() instanceof EntityHuman) && ((EntityHuman)damagesource.getEntity()).abilities.canInstantlyBuild);
            // Creative players skip the shield step and kill the vehicle outright below;
            // noDamageTicks > 0 also skips damage for this hit.
            if (!isCreative && noDamageTicks <= 0) {
                Set<EnumCarPart> toTest = new HashSet<>();
                // HELMET is left out because its slot mirrors the body's health; any other part
                // shields when it has health left and "shield.from.<source>" is not set to false.
                for (EnumCarPart part : EnumCarPart.values()) {
                    if (part == EnumCarPart.HELMET)
                        continue;
                    if (getCustom().getConfig(part).getBoolean("shield.from." + damagesource.p(), true) && customPartHealths[part.ordinal()] > 0)
                        toTest.add(part);
                }
                float divide = toTest.size();
                boolean damaged = false, broken = false;
                // The share per part is the damage still left divided by the parts still standing,
                // capped by the part's health. For example, 12 damage over three parts with 10, 2
                // and 10 health: 4 is absorbed, then 2 (that part breaks and divide drops to 2),
                // then 3. That leaves 3 for the body. HashSet order decides which part goes first.
                for (EnumCarPart part : toTest) {
                    float deflect = Math.min(damage / divide, customPartHealths[part.ordinal()]);
                    AccessoryTakeDamageEvent event = new AccessoryTakeDamageEvent(main.getCustom(), part, (int)divide, deflect, damage);
                    Bukkit.getPluginManager().callEvent(event);
                    if (!event.isCancelled()) {
                        // Listeners may change or cancel the absorbed amount; a cancelled event
                        // leaves both the part and the damage untouched.
                        float reduce = event.getDeflectedDamage();
                        customPartHealths[part.ordinal()] -= reduce;
                        // Remaining damage never goes below zero even if a listener returns more
                        // than was dealt.
                        damage -= Math.min(reduce, damage);
                        if (customPartHealths[part.ordinal()] <= 0) {
                            broken = true;
                            a(bW(), ch(), ci());
                            AccessoryBreakEvent accessoryBreakEvent = new AccessoryBreakEvent(main.getCustom(), part);
                            Bukkit.getPluginManager().callEvent(accessoryBreakEvent);
                            String str;
                            if ((str = getCustom().getConfig(part).getString("broken")) != null) {
                                for (org.bukkit.entity.Entity passenger : getCustom().getPassengers()) {
                                    if (passenger != null && passenger.getPassenger() instanceof Player) {
                                        // {name} is filled from the part's "name" setting, and the
                                        // message is sent only to players riding a seat stand of
                                        // this vehicle.
                                        str = str.replaceAll("\\{name\\}", getCustom().getConfig(part).getString("name", "Craftmoto add-on"));
                                        passenger.getPassenger().sendMessage(ChatColor.translateAlternateColorCodes('&', str));
                                    }
                                }
                            }
                            // The part is cleared and divide is lowered, so the parts after it
                            // split the rest among fewer shields.
                            getCustom().setCustomPart(part, "");
                            divide--;
                            continue;
                        }
                        damaged = true;
                    }
                }
                if (damaged)
                    world.broadcastEntityEffect(this, (byte)30);
                if (broken)
                    world.broadcastEntityEffect(this, (byte)29);
                // Only damage no shield absorbed reaches health, and the HELMET slot is synced so
                // regeneration in m() starts from the new value.
                setHealth(getHealth() - damage);
                customPartHealths[EnumCarPart.HELMET.ordinal()] = getHealth();
                lastDamage = damage;
                // Opens the invulnerability window tested above, so repeated hits within it are
                // ignored.
                noDamageTicks = maxNoDamageTicks;
            }
            // Death plays the bW sound and runs the full die path, which may store the vehicle in
            // the garage instead.
            if (isCreative || getHealth() <= 0.0F) {
                a(bW(), ch(), ci());
                die(damagesource);
            }else{
                world.broadcastEntityEffect(this, (byte)32);
                world.broadcastEntityEffect(this, (byte)2);
                c(damagesource);
            }
            return true;
        }
        return true;
    }

    @Override
    public void die(DamageSource damagesource) {
        // An owned, live body without "despawnTest" metadata is first offered to GarageManager; if
        // store returns true, death stops here and the callback marks the entity dead later.
        if (main != null && getCustom().isMain() && owner != null && !dead && !getBukkitEntity().hasMetadata("despawnTest") &&
                GarageManager.store(owner, "death", getCustom(), new GarageManager.GarageCallback() {
                    public void call() {
                        dead = true;
                    }
                }))
            return;
        // Reached by seat stands, unowned vehicles and failed garage stores; the death event
        // carries the drops from EntityCommon.getDrops.
        CraftEventFactory.callEntityDeathEvent(this, EntityCommon.getDrops(getCustom()));
        for (CustomArmorStand passenger : passengers) {
            if (passenger != null) {
                // Every seat stand is given zero health and killed with the same source, or with
                // none when this was a plain die().
                passenger.getHandle().setHealth(0);
                if (damagesource == null)
                    passenger.getHandle().die();
                else
                    passenger.getHandle().die(damagesource);
            }
        }
        passengers.clear();
        // Unlinking main makes any remaining reference to this stand stop in m() and g().
        main = null;
        if (damagesource == null)
            super.die();
        else
            super.die(damagesource);
    }

    @Override
    public void die() {
        // Sends the plain die() through the same garage check and seat cleanup as a damage death.
        die((DamageSource)null);
    }

    /**
     * Reflective handle to Entity's "au" field, handed to EntityCommon.p when a living entity in
     * water touches this stand.
     */
    private static final NMSu.RefField vehicleField = NMSu.getRefClass(Entity.class).getField("au");
    long lastOccupiedTick;

    @Override
    public void p(Entity entity) {
        // When the entity is living, in water, and EntityCommon.p returns true, the base handling
        // is skipped.
        if ((entity instanceof EntityLiving) && entity.a(Material.WATER) &&
                EntityCommon.p(getCustom(), (LivingEntity)entity.getBukkitEntity(), vehicleField))
            return;
        super.p(entity);
    }

    public String getName() {
        // A custom name wins; otherwise the car config's "name" is used, defaulting to "Vehicle",
        // and null comes back when there is no car config.
        if (hasCustomName())
            return getCustomName();
        return getCustom().getCarConfig() == null ? null : getCustom().getCarConfig().getString("name", "Vehicle");
    }

    @Override
    public void m(){
        // Every return path below must close this profiler section with methodProfiler.b().
        world.methodProfiler.a("entityCraftmotoTick");
        if (main == null || main.dead) {
            dead = true;
            world.methodProfiler.b();
            return;
        }
        // Velocity before this tick's movement, compared afterwards to detect crossed speed
        // thresholds.
        double motX = this.motX, motY = this.motY, motZ = this.motZ;
        // The part reload waits until the entity is valid, and loadLater waits until that reload
        // has happened, so inventories exist before items are put back.
        if (waitForValidation && getCustom().isMain() && valid) {
            getCustom().reload(EnumCarPart.values());
            waitForValidation = false;
        }
        if (waitForLoad != null && !waitForValidation)
            loadLater();
        if (getCustom().isMain()) {
            // Lets EntityCommon end the tick early for a body with no rider, before any status or
            // movement work.
            if (EntityCommon.doUnoccupied(getCustom(), bw() == null)) {
                world.methodProfiler.b();
                return;
            }
            // getStatus must run before slowDown, since slowDown reads both the new status and the
            // previous one.
            lastStatus = generalStatus;
            generalStatus=getStatus();
            super.m();
            slowDown();
            move(this.motX, this.motY, this.motZ);
            if (main == null) { // it died while moving: the fall or a collision killed it
                world.methodProfiler.b();
                return;
            }
            // Compares squared speed before and after the move; crossing a threshold reloads all
            // parts so speed-dependent settings take effect.
            if (Utils.crossesSpeedThresholds(getCustom(), motX * motX + motY * motY + motZ * motZ,
                    this.motX * this.motX + this.motY * this.motY + this.motZ * this.motZ))
                getCustom().reload(EnumCarPart.values());
        }else {
            super.m();
        }
        checkBlockCollisions();
        if (!display) {
            // The box is widened by 0.2 on each horizontal side and shrunk by 0.01 vertically, so
            // only entities beside the stand, not resting on it, are touched.
            for (Entity entity : world.getEntities(this, getBoundingBox().grow(0.20000000298023224D, -0.009999999776482582D, 0.20000000298023224D), IEntitySelector.a(this))) {
                // Skips main, this stand's rider, the seat stands of this vehicle, and anything
                // riding any of its seats.
                if (main != null && !main.equals(entity) && !entity.equals(bw()) && (!(entity instanceof EntityVehicle) || !main.passengers.contains(((EntityVehicle)entity).getCustom())) && !hasPassenger(entity.getBukkitEntity())) {
                    // An empty seat may pick up the entity when "seats.pickup_players.seat<N>" or
                    // "seats.pickup_mobs.seat<N>" is set.
                    if (bw() == null && AddonManager.combine(getCustom(), "seats.pickup_" + (entity.getBukkitEntity() instanceof Player ? "players" : "mobs") + ".seat" + getCustom().getSeat(), false, false, AddonManager.OR_C)) {
                        getBukkitEntity().setPassenger(entity.getBukkitEntity());
                        continue;
                    }
                    // Ramming damage needs main's squared speed above 0.16, that is more than 0.4
                    // blocks per tick, and is credited to main's rider when there is one.
                    if (main.motX * main.motX + main.motY * main.motY + main.motZ * main.motZ > 0.16D) {
                        float damage = AddonManager.combine(getCustom(), "damage", 1, 0, AddonManager.SUM_C).floatValue();
                        if (main.bw() instanceof EntityPlayer) {
                            entity.damageEntity(DamageSource.playerAttack((EntityHuman) main.bw()), damage);
                        } else if (main.bw() instanceof EntityLiving) {
                            entity.damageEntity(DamageSource.mobAttack((EntityLiving) main.bw()), damage);
                        } else {
                            entity.damageEntity(DamageSource.GENERIC, damage);
                        }
                    }
                    if (main != null && AddonManager.combine(getCustom(), "move.collide_with_mobs", false, false, AddonManager.OR_C)) {
                        main.collide(entity);
                    }
                }
            }
            EntityCommon.fuelUpdate(getCustom());
        }
        if (bw() instanceof EntityPlayer) {
            doJumpFunctions((EntityPlayer)bw());
            doSprintFunctions((EntityPlayer)bw());
            // bf is the value g() uses as strafe input; a positive value fires the left action
            // (side 0), a negative one the right action (side 1).
            if (((EntityPlayer)bw()).bf != 0) doASFunctions((EntityPlayer)bw(), ((EntityPlayer)bw()).bf > 0 ? 0 : 1);
        }
        if (getCustom().isMain()) {
            // While the light level at the stand reaches the configured level, fuel gains
            // ceil(burn_time * rate / 100) ticks, capped at one full burn_time ahead. For example,
            // burn_time 1200 and rate 5 give 60 ticks of gain per tick.
            if (AddonManager.combine(getCustom(), "fuel.solar_panels.enabled", false, false, AddonManager.OR_C) && getWorld().getLightLevel(new BlockPosition(locX, locY, locZ)) >= AddonManager.combine(getCustom(), "fuel.solar_panels.light", 0, 0, AddonManager.SUM_C).intValue()) {
                int burnTime = AddonManager.combine(getCustom(), "fuel.burn_time", 0, 0, AddonManager.SUM_C).intValue(),
                        gainTime = (int) Math.ceil((double) burnTime * AddonManager.combine(getCustom(), "fuel.solar_panels.rate", 0, 0, AddonManager.SUM_C).doubleValue() / 100.0D);
                main.fuelBurnout = Math.min(main.ticksLived + burnTime, main.fuelBurnout + gainTime);
            }
            // Docking decides whether the driver keeps control; g() reads main.ownControl before
            // applying any input.
            ownControl = EntityCommon.updateDocking(getCustom(), dockedPorts.entrySet().iterator());
            for (CustomArmorStand passenger : passengers)
                updatePassenger(passenger);
            float partsHealth = 0.0F, maxPartsHealth = 0.0F;
            // Each part regenerates by "shield.regen_speed" per tick up to "shield.health"; for
            // HELMET the regenerated value also becomes entity health while alive.
            for (int i = 0; i < customPartHealths.length; i++) {
                FileConfiguration config = getCustom().getConfig(EnumCarPart.fromOrdinal(i));
                maxPartsHealth = (float)(maxPartsHealth + config.getDouble("shield.health", 0.0D));
                if (customPartHealths[i] < config.getDouble("shield.health", 0.0D)) {
                    customPartHealths[i] = customPartHealths[i] + (float)config.getDouble("shield.regen_speed", 0.0D);
                    customPartHealths[i] = Math.min(customPartHealths[i], (float)config.getDouble("shield.health"));
                    if (!dead && getHealth() > 0.0F && i == EnumCarPart.HELMET.ordinal())
                        setHealth(customPartHealths[i]);
                }
                partsHealth += customPartHealths[i];
            }
            // The health bar shows the share of total shield health left, for example 20 of 40
            // gives 0.5; it is skipped when no part defines shield health.
            if (!display && maxPartsHealth > 0.0F && AddonManager.combine(getCustom(), "appearance.show_health", false, false, AddonManager.OR_C))
                EntityCommon.healthUpdate(getCustom(), partsHealth / maxPartsHealth);
            if (!display) {
                for (EnumCarPart part : EnumCarPart.values()) {
                    FileConfiguration config = getCustom().getConfig(part);
                    // Math.max(1, frequency) keeps the modulo from dividing by zero; idle sound
                    // plays only when main's squared speed is under 0.01.
                    if (fuelled && config.isSet("sound.idle.sound") && ticksLived % Math.max(1, config.getInt("sound.idle.frequency", 20)) == 0 && main.motX * main.motX + main.motY * main.motY + main.motZ * main.motZ < 0.01D)
                        EntityCommon.playSound(getCustom(), config.getString("sound.idle.sound"));
                    if (fuelled && config.isSet("effect.type") && ticksLived % Math.max(1, config.getInt("effect.frequency", 20)) == 0)
                        playEffect("", config);
                    // Hurt effects start once health is above zero and at or below
                    // "effect.hurt.health_cutoff".
                    if (config.isSet("effect.hurt.type") && getHealth() > 0 && getHealth() <= config.getDouble("effect.hurt.health_cutoff") &&
                            ticksLived % Math.max(1, config.getInt("effect.hurt.frequency", 20)) == 0) {
                        try {
                            Particle p = Particle.valueOf(config.getString("effect.hurt.type"));
                            double oX = config.getDouble("effect.hurt.offset.x", 0.0D), oZ = config.getDouble("effect.hurt.offset.z", 0.0D),
                                    oY = config.getDouble("effect.hurt.offset.y", 0.0D);
                            // The x and z offsets are rotated into the stand's facing, using
                            // degrees-to-radians and a quarter turn; the y offset is scaled by 1
                            // minus the sine of pitch, and that pitch term is dropped when either
                            // sine test is positive.
                            Vec3D axis = (new Vec3D(oX, 0.0D, 0.0D)).b(-yaw * 0.017453292F - 1.5707964F);
                            Vec3D axis2 = (new Vec3D(oZ, 0.0D, 0.0D)).b(-yaw * 0.017453292F);
                            float pitchValue = MathHelper.sin(pitch * 0.017453292F);
                            if ((MathHelper.sin(yaw * 0.017453292F) * (axis.x + axis2.x) > 0.0D || MathHelper.sin(yaw * 0.017453292F - 1.5707964F) * (axis.z + axis2.z) > 0.0D))
                                pitchValue = 0.0F;
                            // Particle count grows as health falls. For example, multiplier 20 at
                            // health 4 gives 5 particles; counts of 1000 or more, or below 1,
                            // spawn nothing.
                            int amount = (int) (config.getDouble("effect.hurt.amount_multiplier") / getHealth());
                            if (amount < 1000 && amount > 0) {
                                try {
                                    getBukkitEntity().getWorld().spawnParticle(p, locX + axis.x + axis2.x, locY + (oY * (1.0F - pitchValue)), locZ + axis.z + axis2.z, amount, 0.0D, 0.0D, 0.0D, config.getDouble("effect.hurt.extra", 0.2D), config.get("effect.hurt.data"));
                                } catch (Exception ignored) {
                                    getBukkitEntity().getWorld().spawnParticle(p, locX + axis.x + axis2.x, locY + (oY * (1.0F - pitchValue)), locZ + axis.z + axis2.z, amount, 0.0D, 0.0D, 0.0D, config.getDouble("effect.hurt.extra", 0.2D));
                                }
                            }
                        }catch (IllegalArgumentException ignored) {}
                    }
                }
            }
        }
        world.methodProfiler.b();
    }

    protected boolean q(Entity entity) {
        // Returns true only while bw() finds no rider on this stand.
        return bw() == null;
    }

    public void updatePassenger(CustomArmorStand passenger) {
        // Delegates with seat -1, leaving the seat choice to EntityCommon.updatePassenger.
        updatePassenger(passenger, -1);
    }

    public double[] getLocationOf(int seat, CustomArmorStand passenger, int index) {
        // Returns three zeros when the stand is detached from main.
        return main == null ? new double[3] : EntityCommon.getLocationOf(getCustom(), seat, index, main.ay(), passenger.getHandle().ax());
    }

    public void updatePassenger(CustomArmorStand passenger, int seat) {
        EntityCommon.updatePassenger(getCustom(), passenger, seat);
    }

    /**
     * Tracks whether jump is still held, so a negative spacebar cooldown fires once per press.
     */
    private boolean jumpPressed = false;
    private void doSprintFunctions(EntityPlayer passenger) {
        if (!passenger.isSprinting())
            return;
        // old lets a cancelled event undo the cooldown timestamp, so a cancelled action does not
        // use up the cooldown.
        int old = sprintDelay;
        int delay = AddonManager.combine(getCustom(), "seats.control.seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
        // With cooldown 40 and a last use at tick 100, ticks up to 139 are skipped and tick 140
        // fires. A negative cooldown allows only the first use ever.
        if (sprintDelay != Integer.MIN_VALUE && (delay < 0 || main.ticksLived - sprintDelay < delay))
            return;
        sprintDelay = main.ticksLived;
        String action = AddonManager.combine(getCustom(), "seats.control.seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
        PlayerUseVehicleActionEvent.EnumVehicleAction vehicleAction;
        // Only action strings that map to an EnumVehicleAction raise the cancellable event; other
        // strings go straight to doActions.
        if ((vehicleAction = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(action)) != null) {
            PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent(passenger.getBukkitEntity(), getCustom(), vehicleAction);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                sprintDelay = old;
                return;
            }
        }
        EntityCommon.doActions(getCustom(), passenger.getBukkitEntity(), action, "control");
    }

    /**
     * Last-fired tick for the left (0) and right (1) strafe actions, each with its own cooldown.
     */
    private int[] ASDelay = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };

    private void doASFunctions(EntityPlayer passenger, int side) {
        // Side actions, like the control action, fire only while the rider is sprinting and
        // strafing.
        if (!passenger.isSprinting())
            return;
        int old = ASDelay[side];
        int delay = AddonManager.combine(getCustom(), "seats." + (side == 0 ? "left" : "right") + ".seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
        if (ASDelay[side] != Integer.MIN_VALUE && (delay < 0 || main.ticksLived - ASDelay[side] < delay))
            return;
        ASDelay[side] = main.ticksLived;
        String action = AddonManager.combine(getCustom(), "seats." + (side == 0 ? "left" : "right") + ".seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
        PlayerUseVehicleActionEvent.EnumVehicleAction vehicleAction;
        if ((vehicleAction = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(action)) != null) {
            PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent(passenger.getBukkitEntity(), getCustom(), vehicleAction);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                ASDelay[side] = old;
                return;
            }
        }
        EntityCommon.doActions(getCustom(), passenger.getBukkitEntity(), action, side == 0 ? "left" : "right");
    }

    private void doJumpFunctions(EntityPlayer passenger) {
        boolean old = this.jumpPressed;
        int oldDelay = jumpDelay;
        try {
            // The jump flag is read through Main.nms.jump(); if reading it throws, the tick is
            // skipped, and releasing jump clears jumpPressed.
            if (!(Main.nms.jump()).getBoolean(passenger)) {
                if (this.jumpPressed)
                    this.jumpPressed = false;
                return;
            }
        }catch (Exception ignored) {
            return;
        }
        int delay = AddonManager.combine(getCustom(), "seats.spacebar.seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
        // A non-negative cooldown repeats the action every delay ticks while jump is held; a
        // negative one fires again only after jump has been released and pressed again.
        if (jumpDelay != Integer.MIN_VALUE && (delay < 0 || main.ticksLived - jumpDelay < delay) && (delay >= 0 || this.jumpPressed))
            return;
        jumpDelay = main.ticksLived;
        this.jumpPressed = true;
        String action = AddonManager.combine(getCustom(), "seats.spacebar.seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
        PlayerUseVehicleActionEvent.EnumVehicleAction vehicleAction;
        if ((vehicleAction = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(action)) != null) {
            PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent(passenger.getBukkitEntity(), getCustom(), vehicleAction);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                // A cancelled action restores both the held flag and the timestamp, so the next
                // tick can try again.
                this.jumpPressed = old;
                jumpDelay = oldDelay;
                return;
            }
        }
        EntityCommon.doActions(getCustom(), passenger.getBukkitEntity(), action, "spacebar");
    }

    protected void playEffect(String prefix, ConfigurationSection... section) {
        // A non-empty prefix selects nested keys such as "effect.<prefix>.type"; an empty one
        // reads "effect.type".
        if (!prefix.isEmpty())
            prefix += ".";
        try {
            // With no section, every value is combined across the vehicle's parts and addons; with
            // a section, only section[0] is read.
            Particle e = Particle.valueOf(section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "type", "", "", AddonManager.STR_C) : section[0].getString("effect." + prefix + "type"));
            double oX = section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "offset.x", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "offset.x", 0.0D),
                    oZ = section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "offset.z", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "offset.z", 0.0D),
                    oY = section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "offset.y", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "offset.y", 0.0D);
            // Same offset rotation and pitch handling as the hurt effect in m().
            Vec3D axis = (new Vec3D(oX, 0.0D, 0.0D)).b(-yaw * 0.017453292F - 1.5707964F);
            Vec3D axis2 = (new Vec3D(oZ, 0.0D, 0.0D)).b(-yaw * 0.017453292F);
            float pitchValue = MathHelper.sin(pitch * 0.017453292F);
            if ((MathHelper.sin(yaw * 0.017453292F) * (axis.x + axis2.x) > 0.0D || MathHelper.sin(yaw * 0.017453292F - 1.5707964F) * (axis.z + axis2.z) > 0.0D))
                pitchValue = 0.0F;
            try {
                getBukkitEntity().getWorld().spawnParticle(e, locX + axis.x + axis2.x, locY + (oY * (1.0F - pitchValue)), locZ + axis.z + axis2.z, section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "amount", 0, 0, AddonManager.SUM_C).intValue() : section[0].getInt("effect." + prefix + "amount"), 0.0D, 0.0D, 0.0D, section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "extra", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "extra", 0.2D), section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "data", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].get("effect." + prefix + "data"));
            } catch (Exception ignored) {
                getBukkitEntity().getWorld().spawnParticle(e, locX + axis.x + axis2.x, locY + (oY * (1.0F - pitchValue)), locZ + axis.z + axis2.z, section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "amount", 0, 0, AddonManager.SUM_C).intValue() : section[0].getInt("effect." + prefix + "amount"), 0.0D, 0.0D, 0.0D, section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "extra", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "extra", 0.2D));
            }
        }catch (IllegalArgumentException ignored) {}

    }

    public boolean testCase() {
        Entity rider = bw();
        // True on the server when there is no rider or the rider is not a human.
        return (!world.isClientSide && !(rider instanceof EntityHuman));
    }

    public void g(float strafe, float forward) {
        // Input is read from the rider's bg (forward) and bf (strafe) rather than from the strafe
        // and forward arguments.
        if (main == null || main.dead) {
            dead = true;
            return;
        }
        // When fuel has run out and EntityCommon.refuel returns true, the vehicle is marked
        // unfuelled and no input is applied this tick.
        if (main.fuelBurnout <= main.ticksLived && EntityCommon.refuel(getCustom(), null)) {
            main.fuelled = false;
            return;
        }
        main.fuelled = true;
        // Drive sounds play only while the body's squared speed is at least 0.01, the opposite of
        // the idle sound test in m().
        if (getCustom().isMain() && motX * motX + motY * motY + motZ * motZ >= 0.01D) {
            for (EnumCarPart part : EnumCarPart.values()) {
                FileConfiguration config = getCustom().getConfig(part);
                if (fuelled && config.isSet("sound.drive.sound") && ticksLived % Math.max(1, config.getInt("sound.drive.frequency", 20)) == 0)
                    EntityCommon.playSound(getCustom(), config.getString("sound.drive.sound"));
            }
        }
        if (bw() != null && bw() instanceof EntityLiving) {
            // A seat without steering rights, or a vehicle that has lost control through docking,
            // takes no input from its rider.
            if (!main.ownControl || !getCustom().hasControlOfSteering(getCustom().getSeat()))
                return;
            boolean wasd = AddonManager.combine(getCustom(), "move.strafe.as_wasd", false, false, AddonManager.OR_C);
            // In normal mode the heading is turned each tick here; in WASD mode strafe input turns
            // the vehicle further down instead.
            if (!wasd)
                EntityCommon.turn(getCustom());
            // The "move.climb" value is written to main's P field each tick.
            main.P = (float) (AddonManager.combine(getCustom(), "move.climb", 0.0D, 0.0D, AddonManager.SUM_C)).doubleValue();
            EntityLiving rider = (EntityLiving) bw();
            float f = MathHelper.cos(main.yaw * 0.017453292F);
            int movementModifier = AddonManager.combine(getCustom(), "move.normal.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
            int climbModifier = AddonManager.combine(getCustom(), "move.vertical.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
            double buff = AddonManager.combine(getCustom(), "move.normal.max_acceleration", 0.0D, 0.0D, AddonManager.SUM_C).doubleValue();
            double stb = AddonManager.combine(getCustom(), "move.strafe.max_acceleration", 0.0D, 0.0D, AddonManager.SUM_C).doubleValue();
            // The boosted multiplier still applies on the tick the counter is found at zero, so
            // boost {2, 3} doubles acceleration for four ticks before resetting to 1.
            buff *= main.boost[0];
            stb *= main.boost[0];
            if (main.boost[1] > 0.0D) {
                main.boost[1] = main.boost[1] - 1.0D;
            } else {
                main.boost[0] = 1.0D;
            }
            // Negative forward input (reversing) is scaled by "move.multipliers.backwards".
            if (rider.bg < 0.0F)
                buff *= AddonManager.combine(getCustom(), "move.multipliers.backwards", 1.0D, 1.0D, AddonManager.MULT_C).doubleValue();
            String multiplier = "";
            // The status set by m() selects which "move.multipliers.*" key scales both forward and
            // strafe acceleration.
            switch (main.generalStatus) {
                case IN_AIR:
                    multiplier = "in_air";
                    break;
                case IN_WATER:
                    multiplier = "in_water";
                    break;
                case ON_LAND:
                    multiplier = "on_land";
                    break;
                case UNDER_FLOWING_WATER:
                case UNDER_WATER:
                    multiplier = "underwater";
                    break;
            }
            buff *= AddonManager.combine(getCustom(), "move.multipliers." + multiplier, 1.0D, 1.0D, AddonManager.MULT_C).doubleValue();
            stb *= AddonManager.combine(getCustom(), "move.multipliers." + multiplier, 1.0D, 1.0D, AddonManager.MULT_C).doubleValue();
            float f2 = MathHelper.sin(main.pitch * 0.017453292F);
            float f3 = MathHelper.sin(-yaw * 0.017453292F);
            double d0;
            if (!main.vtol) {
                // Thrust follows main's yaw and pitch. For example, yaw 0, pitch 0, input 1 and
                // acceleration 0.1 add 0.1 to motZ; at yaw 90 the same input adds about -0.1 to
                // motX instead.
                main.motX = main.motX + (movementModifier * MathHelper.sin(-main.yaw * 0.017453292F)) * rider.bg * buff;
                main.motY = main.motY - climbModifier * f2 * rider.bg * buff;
                main.motZ = main.motZ + movementModifier * f * rider.bg * buff;
            } else if (rider.bg != 0.0F) {
                // Vertical acceleration takes the sign of the forward input and is scaled by
                // "move.fly_multipliers.<status>". Pitch tips it: at pitch 0 all of it goes into
                // motY, and steeper pitch moves it into X and Z.
                d0 = Math.copySign(AddonManager.combine(getCustom(), "move.vertical.max_acceleration", 0.0D, 0.0D, AddonManager.SUM_C).doubleValue(), rider.bg);
                d0 *= AddonManager.combine(getCustom(), "move.fly_multipliers." + multiplier, 1.0D, 1.0D, AddonManager.MULT_C).doubleValue();
                float pitchCos = MathHelper.cos(pitch * 0.017453292F);
                main.motY = main.motY + pitchCos * d0;
                main.motX = main.motX + f3 * f2 * d0;
                main.motZ = main.motZ + f * f2 * d0;
            }
            if (AddonManager.combine(getCustom(), "move.strafe.enabled", false, false, AddonManager.OR_C)) {
                int dir = AddonManager.combine(getCustom(), "move.strafe.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
                if (!wasd) {
                    // Strafe pushes at right angles to the heading; at yaw 0 a strafe input of 1
                    // with acceleration 0.05 adds 0.05 to motX.
                    main.motZ = main.motZ - dir * f3 * rider.bf * stb;
                    main.motY = main.motY - climbModifier * f2 * rider.bf * stb;
                    main.motX = main.motX + dir * f * rider.bf * stb;
                } else {
                    EntityCommon.turnWasd(getCustom(), dir * stb * rider.bf);
                }
            }
        }
    }

    private EntityCommon.EnumStatus getStatus() {
        // Priority is underwater first, then floating at the surface, then ground contact, then
        // air; when submerged, the buoyancy target is set to the box top.
        EntityCommon.EnumStatus status = getPositionStatus();
        if (status != null) {
            highestSourceY = getBoundingBox().e;
            return status;
        }
        if (shouldFloatUp())
            return EntityCommon.EnumStatus.IN_WATER;
        // When no block touches the box bottom, getFriction divides 0 by 0 and returns NaN, which
        // fails the > 0 test, so the status falls through to IN_AIR.
        float friction = getFriction();
        if (friction > 0.0F) {
            feltFriction = friction;
            return EntityCommon.EnumStatus.ON_LAND;
        }
        return EntityCommon.EnumStatus.IN_AIR;
    }

    private static float getFluidHeight(IBlockData blockData, IBlockAccess blockAccess, BlockPosition blockPosition) {
        int amount = blockData.get(BlockFluids.LEVEL);
        // A source or full-level water block with water directly above counts as completely full;
        // otherwise the filled share is 1 minus BlockFluids.e of the level.
        if ((amount & 0x7) == 0 && blockAccess.getType(blockPosition.up()).getMaterial() == Material.WATER)
            return 1.0F;
        return 1.0F - BlockFluids.e(amount);
    }

    // Height of the first layer above the bounding box top that is not fully filled with water
    private float floatPos() {
        AxisAlignedBB toCheck = getBoundingBox();
        // Scans upward from the layer holding the box top, and yMotion extends the range; with
        // yMotion 0 and an integer top the range is empty, and the result is maxY + 1.
        int minX = MathHelper.floor(toCheck.a);
        int maxX = MathHelper.f(toCheck.d);
        int minY = MathHelper.floor(toCheck.e);
        int maxY = MathHelper.f(toCheck.e - yMotion);
        int minZ = MathHelper.floor(toCheck.c);
        int maxZ = MathHelper.f(toCheck.f);
        BlockPosition.PooledBlockPosition pooledBlockPositionHelper = BlockPosition.PooledBlockPosition.s();
        try {
            for (int y = minY; y < maxY; y++) {
                float amount = 0.0F;
                for (int x = minX; x < maxX; x++) {
                    for (int z = minZ; z < maxZ; z++) {
                        pooledBlockPositionHelper.f(x, y, z);
                        IBlockData blockData = this.world.getType(pooledBlockPositionHelper);
                        if (blockData.getMaterial() == Material.WATER)
                            amount = Math.max(amount, getFluidHeight(blockData, this.world, pooledBlockPositionHelper));
                        // This break leaves only the z loop; the x loop continues, though amount
                        // already reached 1 keeps the layer counted as full.
                        if (amount >= 1.0F)
                            break;
                    }
                }
                if (amount < 1.0F)
                    return pooledBlockPositionHelper.getY() + amount;
            }
            return maxY + 1;
        }finally{
            pooledBlockPositionHelper.t();
        }
    }

    private float getFriction() {
        AxisAlignedBB toCheck = getBoundingBox();
        // A box 0.001 thick just under the bottom face, so only blocks the vehicle rests on report
        // collisions.
        AxisAlignedBB testBB = new AxisAlignedBB(toCheck.a, toCheck.b - 0.001D, toCheck.c, toCheck.d, toCheck.b, toCheck.f);
        int minX = MathHelper.floor(toCheck.a) - 1;
        int maxX = MathHelper.f(toCheck.d) + 1;
        int minY = MathHelper.floor(toCheck.b) - 1;
        int maxY = MathHelper.f(toCheck.e) + 1;
        int minZ = MathHelper.floor(toCheck.c) - 1;
        int maxZ = MathHelper.f(toCheck.f) + 1;
        List<AxisAlignedBB> list = Lists.newArrayList();
        float totalFriction = 0.0F;
        int count = 0;
        BlockPosition.PooledBlockPosition pooledBlockPositionHelper = BlockPosition.PooledBlockPosition.s();
        try {
            for (int x = minX; x < maxX; x++) {
                for (int z = minZ; z < maxZ; z++) {
                    // The scan is widened by one block; corner columns are skipped, and edge
                    // columns skip their top and bottom layers.
                    int edges = ((x == minX || x == maxX - 1) ? 1 : 0) + ((z == minZ || z == maxZ - 1) ? 1 : 0);
                    if (edges != 2)
                        for (int y = minY; y < maxY; y++) {
                            if (edges > 0 && (y == minY || y == maxY - 1))
                                continue;
                            pooledBlockPositionHelper.f(x, y, z);
                            IBlockData blockData = this.world.getType(pooledBlockPositionHelper);
                            blockData.a(this.world, pooledBlockPositionHelper, testBB, list, this);
                            // A block whose collision boxes reach into the thin test box adds its
                            // friction factor. For example, two touching blocks with 0.6 and 0.98
                            // average to 0.79.
                            if (!list.isEmpty()) {
                                totalFriction += blockData.getBlock().frictionFactor;
                                count++;
                            }
                            list.clear();
                        }
                }
            }
        }finally{
            pooledBlockPositionHelper.t();
        }
        return totalFriction / count;
    }

    private boolean shouldFloatUp() {
        AxisAlignedBB toCheck = getBoundingBox();
        int minX = MathHelper.floor(toCheck.a);
        int maxX = MathHelper.f(toCheck.d);
        int minY = MathHelper.floor(toCheck.b);
        int maxY = MathHelper.f(toCheck.b + 0.001D);
        int minZ = MathHelper.floor(toCheck.c);
        int maxZ = MathHelper.f(toCheck.f);
        boolean inWater = false;
        // Reset before the scan so only water found at the bottom layer sets the surface height
        // that slowDown uses for buoyancy.
        highestSourceY = Double.MIN_VALUE;
        BlockPosition.PooledBlockPosition pooledBlockPositionHelper = BlockPosition.PooledBlockPosition.s();
        try {
            for (int x = minX; x < maxX; x++) {
                for (int y = minY; y < maxY; y++) {
                    for (int z = minZ; z < maxZ; z++) {
                        pooledBlockPositionHelper.f(x, y, z);
                        IBlockData blockData = this.world.getType(pooledBlockPositionHelper);
                        if (blockData.getMaterial() == Material.WATER) {
                            float waterHeight = pooledBlockPositionHelper.getY() + getFluidHeight(blockData, this.world, pooledBlockPositionHelper);
                            highestSourceY = Math.max(waterHeight, highestSourceY);
                            // For example, a bottom at 63.2 over a water block at 63 with height
                            // 0.875 gives surface 63.875, so the vehicle counts as floating.
                            inWater |= (toCheck.b < waterHeight);
                        }
                    }
                }
            }
        }finally{
            pooledBlockPositionHelper.t();
        }
        return inWater;
    }

    @Nullable
    private EntityCommon.EnumStatus getPositionStatus() {
        AxisAlignedBB toCheck = getBoundingBox();
        // Tests the point 0.001 above the box top, so the vehicle counts as submerged only when
        // water rises past its top face.
        double y = toCheck.e + 0.001D;
        int minX = MathHelper.floor(toCheck.a);
        int maxX = MathHelper.f(toCheck.d);
        int minY = MathHelper.floor(toCheck.e);
        int maxY = MathHelper.f(y);
        int minZ = MathHelper.floor(toCheck.c);
        int maxZ = MathHelper.f(toCheck.f);
        boolean inWater = false;
        BlockPosition.PooledBlockPosition pooledBlockPositionHelper = BlockPosition.PooledBlockPosition.s();
        try {
            for (int x = minX; x < maxX; x++) {
                for (int y2 = minY; y2 < maxY; y2++) {
                    for (int z = minZ; z < maxZ; z++) {
                        pooledBlockPositionHelper.f(x, y2, z);
                        IBlockData blockData = this.world.getType(pooledBlockPositionHelper);
                        if (blockData.getMaterial() == Material.WATER && y < pooledBlockPositionHelper.getY() + getFluidHeight(blockData, this.world, pooledBlockPositionHelper))
                            if (blockData.get(BlockFluids.LEVEL) != 0) {
                                return EntityCommon.EnumStatus.UNDER_FLOWING_WATER;
                            }else
                                inWater = true;
                    }
                }
            }
            return inWater ? EntityCommon.EnumStatus.UNDER_WATER : null;
        }finally{
            pooledBlockPositionHelper.t();
        }
    }

    private double gravity() {
        // Added to motY each tick by slowDown; the default is -0.04 unless a custom value is
        // enabled.
        if(AddonManager.combine(getCustom(), "move.gravity.use_custom", false, false, AddonManager.OR_C)){
            return AddonManager.combine(getCustom(), "move.gravity.custom", 0.0D, 0.0D, AddonManager.SUM_C).doubleValue();
        }else{
            return -0.04f;
        }
    }

    public boolean isNoGravity() {
        // True only when a custom gravity of exactly 0 is configured, since the default is never
        // 0.
        return gravity() == 0.0f;
    }

    private void slowDown() {
        double g=gravity(), floatUp = 0.0D;
        // Distance between the water surface and the box bottom at which the vehicle floats; it
        // also scales buoyancy in the IN_WATER case.
        float offset = (float)(AddonManager.combine(getCustom(), "move.float.offset", 1.25F, 0.0F, AddonManager.SUM_C)).doubleValue();
        float currentFriction = 0.05F;
        // On the tick the vehicle drops from the air into any water state, it is snapped so its
        // bottom sits offset below the surface found by floatPos. Its vertical motion is zeroed
        // and it is treated as floating, so it neither sinks nor bounces.
        if ((lastStatus == EntityCommon.EnumStatus.IN_AIR) && (generalStatus != EntityCommon.EnumStatus.IN_AIR && generalStatus != EntityCommon.EnumStatus.ON_LAND)) {
            highestSourceY = getBoundingBox().b + offset;
            setPosition(locX, floatPos() - offset + 0.101D, locZ);
            motY = 0.0D;
            yMotion = 0.0D;
            generalStatus = EntityCommon.EnumStatus.IN_WATER;
        }else{
            // Each status picks the factor that horizontal velocity is multiplied by this tick;
            // for example, 0.9 leaves about 35 percent of the speed after ten ticks without input.
            switch (generalStatus) {
                case IN_AIR:
                    currentFriction = (float)(AddonManager.combine(getCustom(), "move.friction.in_air", 0.0D, 0.0D, AddonManager.SUM_C)).doubleValue();
                    break;
                case IN_WATER:
                    if (AddonManager.combine(getCustom(), "move.float.enabled", false, false, AddonManager.OR_C))
                        floatUp = (highestSourceY - getBoundingBox().b) / offset;
                    currentFriction = (float)(AddonManager.combine(getCustom(), "move.friction.in_water", 0.0D, 0.0D, AddonManager.SUM_C)).doubleValue();
                    break;
                case ON_LAND:
                    currentFriction = feltFriction;
                    if (bw() instanceof EntityHuman)
                        feltFriction /= 2.0F;
                    break;
                case UNDER_FLOWING_WATER:
                    // Flowing water replaces gravity with a slight downward pull, so the current
                    // rather than gravity moves the vehicle.
                    g=-0.0007D;
                    currentFriction = (float)(AddonManager.combine(getCustom(), "move.friction.underwater", 0.0D, 0.0D, AddonManager.SUM_C)).doubleValue();
                    break;
                case UNDER_WATER:
                    if (AddonManager.combine(getCustom(), "move.float.enabled", false, false, AddonManager.OR_C))
                        floatUp = 0.01D;
                    currentFriction = (float)(AddonManager.combine(getCustom(), "move.friction.underwater", 0.0D, 0.0D, AddonManager.SUM_C)).doubleValue();
                    break;
            }
            this.motX *= currentFriction;
            this.motZ *= currentFriction;
            this.motY += g;

            // Buoyancy is damped by 0.75, and pitch eases toward level by a share that depends on
            // motY. At motY 0.5 pitch halves, at 0.01 it drops by 1 percent, and with a negative
            // motY it is set to 0 at once.
            if (floatUp > 0.0D) {
                this.motY += floatUp * 0.06153846016296973D;
                this.motY *= 0.75D;
                this.pitch = (float) (this.pitch + -this.pitch / Math.max(1.0D, 1.0D / this.motY));
                setHeadPose(new Vector3f(pitch, 0.0f, 0.0f));
                setYawPitch(yaw, pitch);
            }
        }
    }

    // First passenger, or null when unoccupied
    @Nullable
    public Entity bw() {
        // Rider checks throughout this class (input, steering, collisions, pickup) use only this
        // first entry, so any later passengers on a stand are ignored.
        List list = bx();
        return list.isEmpty() ? null : (Entity)list.get(0);
    }
}
