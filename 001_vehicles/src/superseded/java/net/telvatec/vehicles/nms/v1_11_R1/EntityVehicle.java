/*
 * Armor-stand entity that acts either as the main body of a configurable vehicle or as one of its
 * seats. The main instance holds the part names, part shield healths, fuel deadline, data value
 * and the list of seat entities. Each tick A_ runs on every instance: the main sorts its
 * surroundings into an EnumStatus, applies friction and gravity in slowDown and moves, then each
 * instance handles collisions, gas-station refuelling and spacebar actions, and the main
 * repositions its seats and regenerates health. Steering arrives through g, which checks fuel and
 * lets only a seat with steering control turn and push the main. Loading reads part and file data
 * at once but keeps the tag in waitForLoad, so seat locks and inventories are restored by
 * loadLater on a later tick.
 */
package net.telvatec.vehicles.nms.v1_11_R1;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.Tuple;
import net.telvatec.vehicles.Utils;
import net.telvatec.vehicles.api.events.PlayerUseVehicleActionEvent;
import net.telvatec.vehicles.nms.CustomVehicle;
import net.telvatec.vehicles.nms.NMSu;
import net.minecraft.server.v1_11_R1.AxisAlignedBB;
import net.minecraft.server.v1_11_R1.BlockFluids;
import net.minecraft.server.v1_11_R1.BlockPosition;
import net.minecraft.server.v1_11_R1.DamageSource;
import net.minecraft.server.v1_11_R1.Entity;
import net.minecraft.server.v1_11_R1.EntityArmorStand;
import net.minecraft.server.v1_11_R1.EntityDamageSource;
import net.minecraft.server.v1_11_R1.EntityDamageSourceIndirect;
import net.minecraft.server.v1_11_R1.EntityHuman;
import net.minecraft.server.v1_11_R1.EntityLiving;
import net.minecraft.server.v1_11_R1.EntityPlayer;
import net.minecraft.server.v1_11_R1.EnumMoveType;
import net.minecraft.server.v1_11_R1.IBlockData;
import net.minecraft.server.v1_11_R1.IEntitySelector;
import net.minecraft.server.v1_11_R1.Material;
import net.minecraft.server.v1_11_R1.MathHelper;
import net.minecraft.server.v1_11_R1.MobEffect;
import net.minecraft.server.v1_11_R1.MobEffects;
import net.minecraft.server.v1_11_R1.NBTTagCompound;
import net.minecraft.server.v1_11_R1.NBTTagList;
import net.minecraft.server.v1_11_R1.SoundEffect;
import net.minecraft.server.v1_11_R1.SoundEffects;
import net.minecraft.server.v1_11_R1.Vec3D;
import net.minecraft.server.v1_11_R1.Vector3f;
import net.minecraft.server.v1_11_R1.World;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.v1_11_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_11_R1.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_11_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

/**
 * Most behaviour reads settings through AddonManager.combine over the vehicle's configs, or from
 * the per-part FileConfiguration returned by getCustom().getConfig.
 */
public class EntityVehicle extends EntityArmorStand {
    
    /**
     * Config file name, saved under "CustomFile" and handed to getCustom().load when read back.
     */
    public String file;
    /**
     * Part names indexed by EnumCarPart ordinal; null means no value was set, and damageEntity
     * writes "" through setCustomPart when a part's shield breaks.
     */
    public String[] customParts = new String[6];
    /**
     * Shield health per part, same indexing as customParts; the HELMET slot mirrors the entity's
     * own health in damageEntity and during regeneration. Entries are unboxed in arithmetic, so a
     * slot read there must hold a value.
     */
    public Float[] customPartHealths = new Float[6];
    
    protected Inventory inventory;
    /**
     * Written on the main by g on each steering call; gates the drive sound and drive particles in
     * A_.
     */
    private boolean fuelled;
    protected boolean locked;
    /**
     * The vehicle's main entity, which may be this instance itself (turn compares main != this);
     * once null, A_ and g mark this instance dead.
     */
    protected EntityVehicle main;
    protected int seatNumber = 0;
    /**
     * Integer.MIN_VALUE marks "unset": b skips it, and the "data" spacebar action treats it as
     * index 0 of the cycle.
     */
    protected int data = Integer.MIN_VALUE;
    /**
     * Main's ticksLived at the last accepted spacebar press; Integer.MIN_VALUE means no press has
     * been accepted yet.
     */
    private int jumpDelay = Integer.MIN_VALUE;
    /**
     * Read from the main in getDrops to decide whether upgrade items are dropped.
     */
    protected boolean despawning;
    /**
     * While true, A_ holds back loadLater; once the entity is valid the main reloads all parts and
     * clears the flag.
     */
    protected boolean waitForValidation;
    private NBTTagCompound waitForLoad; //Loaded tag whose seat data is applied on a later tick
    /**
     * Seat entities owned by the main; list index i corresponds to "seat" i+1 in config keys and
     * to "Custom" i+1 in loadLater. Entries may be null, so loops check before use.
     */
    protected List<CustomArmorStand> passengers = new ArrayList<>();
    /**
     * Main's ticksLived value at which fuel runs out; g compares it with ticksLived and the gas
     * station and refuel push it forward.
     */
    private int fuelBurnout;
    private float frictionModifier;
    /**
     * Average block friction under the vehicle, refreshed by getStatus whenever it finds friction
     * above zero.
     */
    private float feltFriction;
    /**
     * Water height used by slowDown to compute buoyancy; reset by shouldFloatUp and overwritten by
     * getStatus and slowDown.
     */
    private double highestSourceY;
    /**
     * Subtracted in floatPos when choosing how far down to scan; zeroed when the vehicle lands in
     * water.
     */
    private double yMotion;
    /**
     * Surroundings of the current tick; lastStatus keeps the previous tick's value so slowDown can
     * detect a fall from air into water.
     */
    private EnumStatus generalStatus;
    private EnumStatus lastStatus;

    /**
     * Creates the CustomArmorStand wrapper on first use; getCustom casts the result, so the
     * wrapper must stay of that type.
     */
    @Override
    public CraftEntity getBukkitEntity() {
        if (bukkitEntity == null)
            bukkitEntity = new CustomArmorStand(world.getServer(), this);
        return bukkitEntity;
    }

    public CustomArmorStand getCustom() {
        return (CustomArmorStand) getBukkitEntity();
    }

    public EntityVehicle(World world) {
        super(world);
    }

    public EntityVehicle(World world, double x, double y, double z) {
        super(world, x, y, z);
    }
    
    /**
     * Only the main writes custom keys (and calls super.b); seats write nothing, since their locks
     * and inventories are stored in the main's tag under their seat number.
     */
    @Override
    public void b(NBTTagCompound nbttagcompound) {
        if (getCustom().isMain()) {
            super.b(nbttagcompound);
            // Keys have the form "Custom" + part name and "Custom" + part name + "Health"; null
            // slots are left out rather than written as empty.
            for (int i = 0; i < customParts.length; i++) {
                if (customParts[i] != null)
                    nbttagcompound.setString("Custom" + EnumCarPart.nameOf(i), customParts[i]);
                if (customPartHealths[i] != null)
                    nbttagcompound.setFloat("Custom" + EnumCarPart.nameOf(i) + "Health", customPartHealths[i]);
            }
            if (file != null)
                nbttagcompound.setString("CustomFile", file);
            if (data != Integer.MIN_VALUE)
                nbttagcompound.setInt("CustomData", data);
            // Only a true lock is written; a missing key reads back as unlocked.
            if (locked) {
                nbttagcompound.setBoolean("Custom0Locked", true);
            }
            // Empty slots are skipped, so the saved list is compacted; the key is written even
            // when the list ends up empty.
            if (inventory != null) {
                NBTTagList list = new NBTTagList();
                for (ItemStack it : inventory.getContents()) {
                    if (it == null) continue;
                    NBTTagCompound comp = new NBTTagCompound();
                    CraftItemStack.asNMSCopy(it).save(comp);
                    list.add(comp);
                }
                nbttagcompound.set("Custom0Inventory", list);
            }
            // Each seat's lock and inventory go under "Custom" + its seat number; a seat inventory
            // is written only when it has at least one item.
            for (int i = 0; i < passengers.size(); i++) {
                CustomArmorStand e;
                if ((e = passengers.get(i)) != null) {
                    if (e.getHandle().locked)
                        nbttagcompound.setBoolean("Custom" + e.getSeat() + "Locked", true);
                    Inventory inv;
                    if ((inv = e.getInventory()) != null) {
                        NBTTagList list = new NBTTagList();
                        for (ItemStack it : inv.getContents()) {
                            if (it == null) continue;
                            NBTTagCompound comp = new NBTTagCompound();
                            CraftItemStack.asNMSCopy(it).save(comp);
                            list.add(comp);
                        }
                        if (!list.isEmpty()) {
                            nbttagcompound.set("Custom" + e.getSeat() + "Inventory", list);
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public void a(NBTTagCompound nbttagcompound) {
        // super.a runs for every instance; the custom keys below are read only by the main.
        super.a(nbttagcompound);
        if (!getCustom().isMain())
            return;
        List<EnumCarPart> changed = new ArrayList<>();
        // Parts found in the tag are gathered first so getCustom().reload runs once with all
        // changed parts instead of once per part.
        for (EnumCarPart p : EnumCarPart.values()) {
            if (nbttagcompound.hasKey("Custom" + p.toString())) {
                customParts[p.ordinal()] = nbttagcompound.getString("Custom" + p.toString());
                changed.add(p);
            }
            if (nbttagcompound.hasKey("Custom" + p.toString() + "Health")) {
                customPartHealths[p.ordinal()] = nbttagcompound.getFloat("Custom" + p.toString() + "Health");
            }
        }
        if (!changed.isEmpty()) {
            getCustom().reload(changed.toArray(new EnumCarPart[0]));
        }
        if (nbttagcompound.hasKey("CustomFile")) {
            getCustom().load(nbttagcompound.getString("CustomFile"));
        }
        if (nbttagcompound.hasKey("CustomData")) {
            data = nbttagcompound.getInt("CustomData");
        }
        // Only ever switches the lock on; a tag without the key leaves the current value
        // unchanged.
        if (nbttagcompound.hasKey("Custom0Locked")) {
            locked = true;
        }
        // Seats and inventories are applied later in loadLater, which A_ calls once
        // waitForValidation is false.
        waitForLoad = nbttagcompound;
    }
    
    /**
     * Seat at passengers index i reads keys "Custom" + (i+1). Items go into slots 0, 1, 2 in list
     * order, so a chest saved with items in slots 0 and 5 comes back with them in slots 0 and 1.
     */
    private void loadLater() {
        if (waitForLoad.hasKey("Custom0Inventory") && inventory != null) {
            NBTTagList list = waitForLoad.getList("Custom0Inventory", 10);
            for (int j = 0; j < list.size(); j++) {
                inventory.setItem(j, CraftItemStack.asBukkitCopy(new net.minecraft.server.v1_11_R1.ItemStack(list.get(j))));
            }
        }
        for (int i = 0; i < passengers.size(); i++) {
            CustomArmorStand e = passengers.get(i);
            if (e != null) {
                if (waitForLoad.hasKey("Custom" + (i + 1) + "Locked")) {
                    e.getHandle().locked = true;
                }
                Inventory inv = e.getInventory();
                if (waitForLoad.hasKey("Custom" + (i + 1) + "Inventory") && inv != null) {
                    NBTTagList list = waitForLoad.getList("Custom" + (i + 1) + "Inventory", 10);
                    for (int j = 0; j < list.size(); j++) {
                        inv.setItem(j, CraftItemStack.asBukkitCopy(new net.minecraft.server.v1_11_R1.ItemStack(list.get(j))));
                    }
                }
            }
        }
        // Cleared so A_ applies the saved seat data once.
        waitForLoad = null;
    }

    @Nullable
    protected SoundEffect bW() {
        return SoundEffects.cY;
    }

    @Nullable
    protected SoundEffect bX() {
        return SoundEffects.cX;
    }
    
    @Override
    public boolean isInvulnerable(DamageSource source) {
        // Seats report invulnerable to everything; damageEntity then forwards the hit to the main.
        if (!getCustom().isMain())
            return true;
        // Damage from an entity that belongs to this same vehicle, as reported by
        // Main.nms.getVehicle, is ignored.
        if ((source instanceof EntityDamageSourceIndirect || source instanceof EntityDamageSource) && source.getEntity() != null) {
            Tuple<Integer, CustomVehicle> vehicle = Main.nms.getVehicle(source.getEntity().getBukkitEntity());
            if (vehicle != null && getBukkitEntity().equals(vehicle.b.getMainVehicle().getBukkit())) {
                return true;
            }
        }
        // Otherwise invulnerable if the base class says so or if the configs enable
        // "invulnerable." + source.p() under the OR_C combiner.
        return super.isInvulnerable(source) || AddonManager.combine(getCustom(), "invulnerable." + source.p(), false, false, AddonManager.OR_C);
    }
    
    /**
     * Scans the main's seats for one whose rider (bw()) has the given Bukkit entity; returns false
     * when none matches.
     */
    public boolean hasPassenger(org.bukkit.entity.Entity entityFor) {
        for (CustomArmorStand a : main.passengers)
            if (a != null && a.getHandle().bw() != null && a.getHandle().bw().getBukkitEntity().equals(entityFor))
                return true;
        return false;
    }
    
    @Override
    public boolean damageEntity(DamageSource source, float damage) {
        // Seats ignore STUCK damage entirely instead of passing it on to the main.
        if (source == DamageSource.STUCK && !getCustom().isMain())
            return false;
        if (isInvulnerable(source)) {
            // A seat hands any blocked hit to the main, so hitting a seat damages the whole
            // vehicle; the seat itself still reports no damage.
            if (!getCustom().isMain() && main != null) {
                main.damageEntity(source, damage);
            }
            return false;
        }
        if (this.world.isClientSide || this.dead) {
            return true;
        }
        // Indirect damage caused by one of the vehicle's own seats or riders is ignored.
        if (source instanceof EntityDamageSourceIndirect && source.getEntity() != null && (main.passengers.contains(source.getEntity()) || hasPassenger(source.getEntity().getBukkitEntity()))) {
            return false;
        } else {
            // A creative-style attacker (canInstantlyBuild) destroys the vehicle outright,
            // skipping the shield logic.
            boolean instantDeath = (source.getEntity() instanceof EntityHuman && ((EntityHuman) source.getEntity()).abilities.canInstantlyBuild);

            // While noDamageTicks is above zero the hit changes no health, but the effect, death
            // check and return below still run.
            if (!instantDeath && this.noDamageTicks <= 0) {
                // Shielding parts are all non-HELMET parts whose "shield.from.<type>" setting is
                // true (default true) and whose shield health is above zero.
                Set<EnumCarPart> shieldParts = new HashSet<>();
                for (EnumCarPart p : EnumCarPart.values()) {
                    if (p != EnumCarPart.HELMET) {
                        if (getCustom().getConfig(p).getBoolean("shield.from." + source.p(), true) && customPartHealths[p.ordinal()] > 0)
                            shieldParts.add(p);
                    }
                }
                // Damage is split among shields, each taking at most its own health. Example with
                // 12 damage and shields of 10, 2, 10 in that iteration order: first deflects 4
                // (leaves 6, damage 8); second deflects 2 of 8/3 and breaks (damage 6, divisor 2);
                // third deflects 3 (damage 3). The remaining 3 hits the vehicle. HashSet order
                // decides which shield goes first.
                float amt = shieldParts.size();
                boolean partBroke = false;
                boolean partDamaged = false;
                for (EnumCarPart p : shieldParts) {
                    float deflect = Math.min(damage / amt, customPartHealths[p.ordinal()]);
                    customPartHealths[p.ordinal()] -= deflect;
                    damage -= Math.min(deflect, damage);
                    // A broken shield clears its part name and plays bX's sound, and the divisor
                    // drops so later shields share more of what is left.
                    if (customPartHealths[p.ordinal()] <= 0) {
                        getCustom().setCustomPart(p, "");
                        partBroke = true;
                        this.a(this.bX(), this.ci(), this.cj());
                        amt--;
                    } else {
                        partDamaged = true;
                    }
                }
                if (partBroke) {
                    this.world.broadcastEntityEffect(this, (byte) 30);
                }
                if (partDamaged) {
                    this.world.broadcastEntityEffect(this, (byte) 29);
                }
                // Leftover damage comes off entity health, and the HELMET shield slot is synced to
                // the new health; with no shielding parts, all damage lands here.
                this.setHealth(this.getHealth() - damage);
                customPartHealths[EnumCarPart.HELMET.ordinal()] = this.getHealth();
                this.lastDamage = damage;
                this.noDamageTicks = this.maxNoDamageTicks;
            }

            // Death plays bX's sound before die; survivors get entity effects 32 and 2 and the
            // c(source) call instead.
            if (instantDeath || this.getHealth() <= 0.0F) {
                this.a(this.bX(), this.ci(), this.cj());
                this.die(source);
            } else {
                this.world.broadcastEntityEffect(this, (byte) 32);
                this.world.broadcastEntityEffect(this, (byte) 2);

                this.c(source);
            }

            return true;
        }
    }
    
    @Override
    public void die(DamageSource source) {
        // The death event is raised before seats are killed and main is cleared, so getDrops can
        // still read main.despawning.
        CraftEventFactory.callEntityDeathEvent(this, getDrops());
        for (CustomArmorStand a : passengers) {
            if (a != null) {
                a.getHandle().setHealth(0.0F);
                a.getHandle().die(source);
            }
        }
        passengers.clear();
        // Clearing main makes any later A_ or g call on this instance mark it dead.
        main = null;
        super.die(source);
    }
    
    @Override
    public void die() {
        CraftEventFactory.callEntityDeathEvent(this, getDrops());
        for (CustomArmorStand a : passengers) {
            if (a != null) {
                a.getHandle().setHealth(0.0F);
                a.getHandle().die();
            }
        }
        passengers.clear();
        main = null;
        super.die();
    }
    
    /**
     * Reflective handle to Entity's "au" field, looked up once when the class loads; p writes
     * through it.
     */
    private static final NMSu.RefField vehicleField = NMSu.getRefClass(Entity.class).getField("au");
    @Override
    public void p(Entity passenger) { //Keeps a non-sneaking human seated underwater if the seat allows it
        // The base handling runs unless the passenger is a human in water, not sneaking, and the
        // seat allows "underwater.allowed.seat" + seat number.
        if (!(passenger instanceof EntityHuman && passenger.a(Material.WATER) && AddonManager.combine(getCustom(), "underwater.allowed.seat" + getCustom().getSeat(), false, false, AddonManager.OR_C) && !((EntityHuman)passenger).isSneaking())) {
            super.p(passenger);
        } else {
            // Breathing and night vision are per-seat options and are reapplied on every call
            // while the rider stays under water.
            if (AddonManager.combine(getCustom(), "underwater.breathing.seat" + getCustom().getSeat(), false, false, AddonManager.OR_C))
                passenger.setAirTicks(300);
            if (AddonManager.combine(getCustom(), "underwater.night_vision.seat" + getCustom().getSeat(), false, false, AddonManager.OR_C))
                ((EntityLiving)passenger).addEffect(new MobEffect(MobEffects.NIGHT_VISION, 2, 1, false, false));
            // Sets the passenger's au field to this vehicle directly rather than calling super.p.
            vehicleField.of(passenger).set(this);
        }
    }
    
    private List<ItemStack> getDrops() {
        List<ItemStack> list = new ArrayList<>();
        // Upgrade items are added only while the main is despawning; a despawning seat returns an
        // empty list before its own inventory is read.
        if (main != null && main.despawning) {
            if (!getCustom().isMain()) return list;
            for (EnumCarPart p : EnumCarPart.values()) {
                ItemStack i = getCustom().getConfig(p).getItemStack("upgrade.item");
                if (i != null) {
                    list.add(i);
                }
            }
        }
        // The inventory is cleared after its contents are copied, so items leave only through the
        // returned list; empty slots stay in the list as the array holds them.
        ItemStack[] items = inventory != null ? inventory.getContents() : new ItemStack[0];
        if (inventory != null) inventory.clear();
        list.addAll(Arrays.asList(items));
        return list;
    }
    
    /**
     * A custom name wins, so once "appearance.show_health" writes the health bar as custom name,
     * this returns the bar; otherwise the car config's "name", or "Vehicle".
     */
    public String getName() {
        if (hasCustomName())
            return getCustomName();
        return getCustom().getCarConfig() == null ? "Vehicle" : getCustom().getCarConfig().getString("name", "Vehicle");
    }
    
    @Override
    public void A_() {
        this.world.methodProfiler.a("entityCraftmotoTick");
        // An instance without a main marks itself dead and skips the rest of the tick, closing the
        // profiler section first.
        if (main == null) {
            this.dead = true;
            this.world.methodProfiler.b();
            return;
        }
        // The full part reload waits until the entity is valid, and loadLater waits for that
        // reload, so inventories exist before saved items go into them.
        if (waitForValidation && getCustom().isMain() && valid) {
            getCustom().reload(EnumCarPart.values());
            waitForValidation = false;
        }
        if (waitForLoad != null && !waitForValidation)
            loadLater();
        // Only the main records status, applies slowDown and moves; seats run the base tick and
        // are placed later by the main's updatePassenger calls.
        if (getCustom().isMain()) {
            lastStatus = generalStatus;
            generalStatus = getStatus();
            super.A_();
            this.slowDown();
            this.move(EnumMoveType.SELF, this.motX, this.motY, this.motZ);
            if (main == null) { // it died while moving: the fall or a collision killed it
                this.world.methodProfiler.b();
                return;
            }
        } else {
            super.A_();
        }
        this.checkBlockCollisions();
        // Entities overlapping a box widened by 0.2 horizontally and narrowed by 0.01 vertically
        // count as collisions.
        List<Entity> entities = this.world.getEntities(this, this.getBoundingBox().grow(0.20000000298023224D, -0.009999999776482582D, 0.20000000298023224D), IEntitySelector.a(this));
        
        for (Entity entity : entities) {
            // Skips the main, this instance's own rider, other seats of the same vehicle and
            // anything riding the vehicle.
            if (main == null || main.equals(entity) || entity.equals(bw()) || (entity instanceof EntityVehicle && main.passengers.contains(((EntityVehicle) entity).getCustom())) || hasPassenger(entity.getBukkitEntity()))
                continue;
            // An empty seat with "seats.pickup_mobs.seat" + seat number set takes the colliding
            // entity as rider instead of colliding.
            if (bw() == null && AddonManager.combine(getCustom(), "seats.pickup_mobs.seat" + getCustom().getSeat(), false, false, AddonManager.OR_C)) {
                getBukkitEntity().addPassenger(entity.getBukkitEntity());
                continue;
            }
            // Ramming damage needs main speed squared above 0.16 (speed above 0.4); for example
            // motX 0.3 and motZ 0.3 give 0.18 and deal damage. A player driver on the main is
            // credited as the attacker, otherwise the main itself.
            if (main.motX * main.motX + main.motY * main.motY + main.motZ * main.motZ > 0.16) {
                float dmg = AddonManager.combine(getCustom(), "damage", 1, 0, AddonManager.SUM_C).floatValue();
                if (main.bw() instanceof EntityPlayer) {
                    entity.damageEntity(DamageSource.playerAttack((EntityHuman) main.bw()), dmg);
                } else {
                    entity.damageEntity(DamageSource.mobAttack(main), dmg);
                }
            }
            main.collide(entity);
        }
        //PHYSICS END
        //FUEL START
        ItemStack block = world.getWorld().getBlockAt((int) locX, (int) (locY + AddonManager.combine(getCustom(), "fuel.gas_station.offset", 0, 0, AddonManager.SUM_C).doubleValue()), (int) locZ).getState().getData().toItemStack();
        if (block.isSimilar(AddonManager.combine(getCustom(), "fuel.gas_station.block", null, null, AddonManager.ITM_C))) {
            int max = AddonManager.combine(getCustom(), "fuel.burn_time", 0, 0, AddonManager.SUM_C).intValue();
            // Each tick on the station adds ceil(burn_time * rate / 100) ticks, capped at a full
            // tank. Example: burn_time 200, rate 5, ticksLived 1000, fuelBurnout 1050 gives
            // restore 10 and min(1200, 1060) = 1060.
            int restore = (int) Math.ceil(max * AddonManager.combine(getCustom(), "fuel.gas_station.rate", 0, 0, AddonManager.SUM_C).doubleValue() / 100);
            main.fuelBurnout = Math.min(main.ticksLived + max, main.fuelBurnout + restore);
            
            String fuel = "[" + ChatColor.GREEN + "";
            // The bar has 20 marks, green for the remaining share of burn_time and red for the
            // rest; 60 ticks left of 200 gives 6 green and 14 red.
            int percent = (int) ((((double)Math.max(0, main.fuelBurnout - main.ticksLived)) / max) * 20);
            int notPercent = 20 - percent;
            for (; percent > 0; percent--) {
                fuel += ":";
            }
            fuel += ChatColor.RED + "";
            for (; notPercent > 0; notPercent--) {
                fuel += ":";
            }
            fuel += ChatColor.RESET + "]";

            // The bar is sent to this instance's rider and to the rider of each entry in its own
            // passengers list.
            if ((getCustom().getPassenger() instanceof Player)) {
                NMSu.Convenience.sendActionBar((Player) getCustom().getPassenger(), fuel);
            }
            for (CustomArmorStand a : passengers) {
                if (a.getPassenger() instanceof Player) {
                    NMSu.Convenience.sendActionBar((Player) a.getPassenger(), fuel);
                }
            }
        }
        //FUEL END
        if (bw() instanceof EntityPlayer) {
            doJumpFunctions((EntityPlayer) bw());
        }
        // Seats are repositioned after the main has moved this tick, so they follow its new
        // position and rotation.
        if (getCustom().isMain()) {
            for (CustomArmorStand e : passengers)
                updatePassenger(e);
            float health = 0, maxHealth = 0;
            // Every part below its "shield.health" regains "shield.regen_speed" per tick, capped
            // at the maximum; the HELMET slot also restores entity health while alive. maxHealth
            // sums every part's maximum for the bar below.
            for (int ind = 0; ind < customPartHealths.length; ind++) {
                FileConfiguration config = getCustom().getConfig(EnumCarPart.fromOrdinal(ind));
                maxHealth += config.getDouble("shield.health", 0);
                if (customPartHealths[ind] < config.getDouble("shield.health", 0)) {
                    customPartHealths[ind] += (float) config.getDouble("shield.regen_speed", 0);
                    customPartHealths[ind] = Math.min(customPartHealths[ind], (float) config.getDouble("shield.health"));
                    if (!dead && getHealth() > 0 && ind == EnumCarPart.HELMET.ordinal()) {
                        setHealth(customPartHealths[ind]);
                    }
                }
                health += customPartHealths[ind];
            }
            // Builds a bar from full blocks of 0.1 each, then at most a few narrower blocks for
            // the remainder. Example: 0.57 gives five full blocks, leaving about 0.07, which
            // passes only the 0.0625 step and adds one block; the colour for 0.57 is yellow.
            if (AddonManager.combine(getCustom(), "appearance.show_health", false, false, AddonManager.OR_C)) {
                float scale = health / maxHealth;
                StringBuilder name = new StringBuilder();

                while (scale > 0.1) {
                    name.append("\u2588");
                    scale -= 0.1;
                }
                while (scale > 0.0875) {
                    name.append("\u2589");
                    scale -= 0.0875;
                }
                while (scale > 0.075) {
                    name.append("\u258A");
                    scale -= 0.075;
                }
                while (scale > 0.0625) {
                    name.append("\u258B");
                    scale -= 0.0625;
                }
                while (scale > 0.05) {
                    name.append("\u258C");
                    scale -= 0.05;
                }
                while (scale > 0.0375) {
                    name.append("\u258D");
                    scale -= 0.0375;
                }
                while (scale > 0.025) {
                    name.append("\u258E");
                    scale -= 0.025;
                }
                while (scale > 0.0125) {
                    name.append("\u258F");
                    scale -= 0.0125;
                }

                scale = health / maxHealth;
                setCustomName((scale >= 0.8 ? ChatColor.DARK_GREEN : (scale >= 0.6 ? ChatColor.GREEN : (scale >= 0.4 ? ChatColor.YELLOW : (scale >= 0.2 ? ChatColor.RED : ChatColor.DARK_RED)))) + name.toString());
                setCustomNameVisible(true);
            }
            for (EnumCarPart part : EnumCarPart.values()) {
                FileConfiguration c = getCustom().getConfig(part);
                // Drive sound and drive particles play only while fuelled, every "frequency" ticks
                // (default 20, at least 1 to keep the modulo defined).
                if (fuelled && c.isSet("sound.drive.sound"))
                    if (ticksLived % Math.max(1, c.getInt("sound.drive.frequency", 20)) == 0)
                        playSound(c.getString("sound.drive.sound"));
                if (fuelled && c.isSet("effect.type"))
                    if (ticksLived % Math.max(1, c.getInt("effect.frequency", 20)) == 0)
                        playEffect("", c);
                // Hurt particles appear once health is at or below the part's
                // "effect.hurt.health_cutoff".
                if (c.isSet("effect.hurt.type") && getHealth() <= c.getDouble("effect.hurt.health_cutoff")) {
                    if (ticksLived % Math.max(1, c.getInt("effect.hurt.frequency", 20)) == 0) {
                        try {
                            Particle effect;
                            if ((effect = Particle.valueOf(c.getString("effect.hurt.type"))) != null) {
                                double x = 0, y = 0, z = 0;
                                x = c.getDouble("effect.hurt.offset.x", 0D);
                                z = c.getDouble("effect.hurt.offset.z", 0D);
                                y = c.getDouble("effect.hurt.offset.y", 0D);
                                // The x and z offsets are passed to Vec3D.b with angles from the
                                // yaw in radians, the x offset shifted a further quarter turn; the
                                // vertical offset is scaled by 1 − sin(pitch) unless the tests
                                // below zero that factor.
                                Vec3D v = (new Vec3D(x, 0, 0)).b(-yaw * 0.017453292F - 1.5707964F);
                                Vec3D v2 = (new Vec3D(z, 0, 0)).b(-yaw * 0.017453292F);
                                float p = MathHelper.sin(pitch * 0.017453292F);
                                if (MathHelper.sin(yaw * 0.017453292F) * (v.x + v2.x) > 0 || MathHelper.sin(yaw * 0.017453292F - 1.5707964F) * (v.z + v2.z) > 0) {
                                    p = 0;
                                }
                                try {
                                    // Count is amount_multiplier divided by health, so lower
                                    // health gives more particles: multiplier 20 at health 5 gives
                                    // 4. If the call with the configured data object throws, it is
                                    // repeated without data.
                                    getBukkitEntity().getWorld().spawnParticle(effect, locX + v.x + v2.x, locY + y * (1 - p), locZ + v.z + v2.z, (int) (c.getDouble("effect.hurt.amount_multiplier") / getHealth()), 0, 0, 0, c.getDouble("effect.hurt.extra", 0.2D), c.get("effect.hurt.data"));
                                } catch (Exception exc) {
                                    getBukkitEntity().getWorld().spawnParticle(effect, locX + v.x + v2.x, locY + y * (1 - p), locZ + v.z + v2.z, (int) (c.getDouble("effect.hurt.amount_multiplier") / getHealth()), 0, 0, 0, c.getDouble("effect.hurt.extra", 0.2D));
                                }
                            }
                        } catch (IllegalArgumentException e) {}
                    }
                }
            }
        }
        this.world.methodProfiler.b();
    }

    /**
     * Accepts only while this instance has no rider, i.e. bw() returns null.
     */
    protected boolean q(Entity e) {
        return this.bw() == null;
    }
    
    /**
     * Finds the seat's index in the main's list itself; see the two-argument form.
     */
    public void updatePassenger(CustomArmorStand seat) {
        updatePassenger(seat, -1);
    }
    
    /**
     * Seat index i reads "seats.offset.seat" + (i+1); the base height is the main's ay() (0.01
     * once the main is dead) plus the seat's ax().
     */
    public double[] getLocationOfSeat(CustomArmorStand owner, int i) {
        Entity entity = owner.getHandle();
        float x = 0, z = 0, y = (float) ((main.dead ? 0.01F : main.ay()) + entity.ax());
        x = AddonManager.combine(main.getCustom(), "seats.offset.seat" + (i+1) + ".x", 0D, 0D, AddonManager.SUM_C).floatValue();
        z = AddonManager.combine(main.getCustom(), "seats.offset.seat" + (i+1) + ".z", 0D, 0D, AddonManager.SUM_C).floatValue();
        y += AddonManager.combine(main.getCustom(), "seats.offset.seat" + (i+1) + ".y", 0D, 0D, AddonManager.SUM_C).floatValue();
        // Offsets are worked out the same way as particle positions: x and z go through Vec3D.b
        // with yaw-based angles, and the height offset is scaled by 1 − sin(pitch) unless the sign
        // tests zero the factor.
        Vec3D v = (new Vec3D(x, 0, 0)).b(-main.yaw * 0.017453292F - 1.5707964F);
        Vec3D v2 = (new Vec3D(z, 0, 0)).b(-main.yaw * 0.017453292F);
        float p = MathHelper.sin(main.pitch * 0.017453292F);
        if (MathHelper.sin(main.yaw * 0.017453292F) * (v.x + v2.x) > 0 || MathHelper.sin(main.yaw * 0.017453292F - 1.5707964F) * (v.z + v2.z) > 0) {
            p = 0;
        }
        return ( new double[] {main.locX + v.x + v2.x, main.locY + y * (1 - p), main.locZ + v.z + v2.z});
    }
    
    public void updatePassenger(CustomArmorStand seat, int i) {
        if (seat == null) return;
        Entity entity = seat.getHandle();
        // Seat motion is zeroed every tick so the seat moves only through setPositionRotation.
        entity.motX = 0;
        entity.motY = 0;
        entity.motZ = 0;
        // A negative index means "look it up"; callers passing a known index skip the indexOf
        // scan.
        if (i < 0) {
            i = main.passengers.indexOf(seat);
        }
        double[] loc = getLocationOfSeat(seat, i);
        entity.setPositionRotation(loc[0], loc[1], loc[2], main.yaw, main.pitch);
        org.bukkit.entity.Entity rider = seat.getDriver();
        if (rider != null) {
            //Clamps the rider pitch/yaw
            float riderPitch = rider.getLocation().getPitch();
            float riderYaw = rider.getLocation().getYaw();
            // Riders without steering control have their view clamped to configured angles around
            // the main's heading; a limit of 0 disables that side. Example: main yaw 90, left
            // limit 45, rider yaw 30 gives a difference of 60, so the rider is set to yaw 45.
            if (!seat.hasControlOfSteering(seat.getSeat())) {
                float yawLeft = Math.abs(AddonManager.combine(seat, "seats.clamp.seat" + seat.getSeat() + ".yaw.left", 0, 0, AddonManager.SUM_C).floatValue());
                float yawRight = Math.abs(AddonManager.combine(seat, "seats.clamp.seat" + seat.getSeat() + ".yaw.right", 0, 0, AddonManager.SUM_C).floatValue());
                float pitchDown = Math.abs(AddonManager.combine(seat, "seats.clamp.seat" + seat.getSeat() + ".pitch.down", 0, 0, AddonManager.SUM_C).floatValue());
                float pitchUp = Math.abs(AddonManager.combine(seat, "seats.clamp.seat" + seat.getSeat() + ".pitch.up", 0, 0, AddonManager.SUM_C).floatValue());
                Location l = rider.getLocation().clone();
                boolean teleport = false;
                if (yawLeft > 0 && main.yaw - riderYaw > yawLeft) {
                    l.setYaw(main.yaw - yawLeft);
                    teleport = true;
                } else if (yawRight > 0 && riderYaw - main.yaw > yawRight) {
                    l.setYaw(main.yaw + yawRight);
                    teleport = true;
                }
                if (pitchDown > 0 && riderPitch - main.pitch > pitchDown) {
                    l.setPitch(main.pitch + pitchDown);
                    teleport = true;
                } else if (pitchUp > 0 && main.pitch - riderPitch > pitchUp) {
                    l.setPitch(main.pitch - pitchUp);
                    teleport = true;
                }
                // After a clamp the rider is teleported with the corrected view and set as
                // passenger of the seat again.
                if (teleport) {
                    rider.teleport(l, PlayerTeleportEvent.TeleportCause.PLUGIN);
                    entity.getBukkitEntity().setPassenger(rider);
                }
            }
            // Pitch and yaw differences between the vehicle and its rider, in radians, drive the
            // accessory poses below.
            double[] offset = (new double[] {Utils.toRad(main.pitch - riderPitch), Utils.toRad(main.yaw - riderYaw)});
            for (EnumCarPart part : new EnumCarPart[] {EnumCarPart.ACCESSORY_CHEST, EnumCarPart.ACCESSORY_LEGS, EnumCarPart.ACCESSORY_LEFT_ARM, EnumCarPart.ACCESSORY_RIGHT_ARM}) {
                String tracks;
                // "tracks.seat" must look like "seatN"; the text after the first four characters
                // is parsed as the seat number, and a bad number reports an error.
                if ((tracks = seat.getConfig(part).getString("tracks.seat")) != null) {
                    try {
                        if (seat.getSeat() == Integer.parseInt(tracks.substring(4))) {
                            String yawAxes = seat.getConfig(part).getString("tracks.yaw", "");
                            String pitchAxes = seat.getConfig(part).getString("tracks.pitch", "");
                            if (!(yawAxes.isEmpty() && pitchAxes.isEmpty())) {
                                // Each axis takes the offset when the axis letter appears, negated
                                // when it appears as "-x", "-y" or "-z"; yaw and pitch
                                // contributions are added.
                                double x = yawAxes.contains("-x") ? -offset[1] : (yawAxes.contains("x") ? offset[1] : 0);
                                double y = yawAxes.contains("-y") ? -offset[1] : (yawAxes.contains("y") ? offset[1] : 0);
                                double z = yawAxes.contains("-z") ? -offset[1] : (yawAxes.contains("z") ? offset[1] : 0);
                                double x2 = pitchAxes.contains("-x") ? -offset[0] : (pitchAxes.contains("x") ? offset[0] : 0);
                                double y2 = pitchAxes.contains("-y") ? -offset[0] : (pitchAxes.contains("y") ? offset[0] : 0);
                                double z2 = pitchAxes.contains("-z") ? -offset[0] : (pitchAxes.contains("z") ? offset[0] : 0);
                                EulerAngle angle = new EulerAngle(x + x2, y + y2, z + z2);
                                CustomArmorStand glue = getCustom(); //Glue to the seat-holder (main) by default
                                String to;
                                // "glue_to" as "seatN" poses passengers.get(N) instead, using N
                                // directly as list index; values outside 1 to size−1 keep the
                                // main.
                                if ((to = seat.getConfig(part).getString("glue_to")) != null) {
                                    try {
                                        int glueSeat;
                                        if ((glueSeat = Integer.parseInt(to.substring(4))) > 0 && glueSeat < main.passengers.size()) {
                                            glue = main.passengers.get(glueSeat);
                                        }
                                    } catch (NumberFormatException exc2) {
                                        Main.error(to + " is not a valid format. Should be 'seatX' where X is a number.");
                                    }
                                }
                                switch (part) {
                                    case ACCESSORY_CHEST:
                                        glue.setBodyPose(angle);
                                        break;
                                    case ACCESSORY_LEGS:
                                        glue.setLeftLegPose(angle);
                                        glue.setRightLegPose(angle);
                                        break;
                                    case ACCESSORY_LEFT_ARM:
                                        glue.setLeftArmPose(angle);
                                        break;
                                    case ACCESSORY_RIGHT_ARM:
                                        glue.setRightArmPose(angle);
                                        break;
                                }
                            } else {
                                Main.error("Specifying the tracks property but not tracking any axes!");
                            }
                        }
                    } catch (NumberFormatException exc) {
                        Main.error(tracks + " is not a valid format. Should be 'seatX' where X is a number.");
                    }
                }
            }
        }
    }

    /**
     * Whether the jump key was held on the previous checked tick; negative cooldowns rely on it to
     * fire once per press.
     */
    private boolean jumpPressed = false;
    /**
     * Reads the jump state of the player through Main.nms.jump(); releasing the key resets
     * jumpPressed, and a failed read skips the tick.
     */
    private void doJumpFunctions(EntityPlayer e) {
        boolean wasJumpPressed = jumpPressed;
        int previousJumpDelay = jumpDelay;
        try {
            if (!Main.nms.jump().getBoolean(e)) {
                if (jumpPressed)
                    jumpPressed = false;
                return;
            }
        } catch (Exception exc) {
            return;
        }
        int delay = AddonManager.combine(getCustom(), "seats.spacebar.seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
        // A press is ignored while the cooldown runs. With cooldown 20 and last press at tick 100,
        // tick 110 is ignored and tick 120 fires. A negative cooldown ignores presses while the
        // key stays held, so each new press fires once. The first press always fires.
        if (jumpDelay != Integer.MIN_VALUE && (delay < 0 || main.ticksLived - jumpDelay < delay) && (delay >= 0 || jumpPressed)) {
            return;
        } else {
            jumpDelay = main.ticksLived;
            jumpPressed = true;
        }
        String str = AddonManager.combine(getCustom(), "seats.spacebar.seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
        PlayerUseVehicleActionEvent.EnumVehicleAction action = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(str);
        // A recognised action raises PlayerUseVehicleActionEvent first; if cancelled, the press
        // state and cooldown go back to their prior values so the press is not used up.
        if (action != null) {
            PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent(e.getBukkitEntity(), getCustom(), action);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                jumpPressed = wasJumpPressed;
                jumpDelay = previousJumpDelay;
                return;
            }
        }
        // Action strings are compared again here, so unrecognised strings still reach these
        // branches when they match.
        if ("inventory".equals(str)) {
            if (inventory != null)
                e.getBukkitEntity().openInventory(inventory);
        } else if ("fly".equals(str)) {
            // "fly" adds vertical acceleration times the status multiplier to the main; with pitch
            // 0 it all goes into motY, and pitch tilts part of it along the heading.
            double yAcc = AddonManager.combine(getCustom(), "move.vertical.max_acceleration", 0D, 0D, AddonManager.SUM_C).doubleValue();
            String slug = "";
            switch (main.generalStatus) {
                case IN_AIR: slug = "in_air"; break;
                case IN_WATER: slug = "in_water"; break;
                case ON_LAND: slug = "on_land"; break;
                case UNDER_FLOWING_WATER: case UNDER_WATER: slug = "underwater"; break;
            }
            yAcc *= AddonManager.combine(getCustom(), "move.fly_multipliers." + slug, 1D, 1D, AddonManager.MULT_C).doubleValue();
            float cos = MathHelper.cos(yaw * 0.017453292F);
            float sin = MathHelper.sin(-yaw * 0.017453292F);
            float cosPitch = MathHelper.cos(pitch * 0.017453292F);
            float sinPitch = MathHelper.sin(pitch * 0.017453292F);
            main.motY += cosPitch * yAcc;
            main.motX += sin * sinPitch * yAcc;
            main.motZ += cos * sinPitch * yAcc;
        } else if ("horn".equals(str)) {
            playSound(AddonManager.combine(getCustom(), "sound.horn", "", "", AddonManager.STR_C));
        } else if ("data".equals(str)) {
            // "data" steps the main's data value through the seat's cycle list. With [1, 3, 5]:
            // unset goes to 3, 3 goes to 5, 5 wraps to 1. A value not in the list stays unchanged,
            // but parts are still reloaded.
            List<Integer> lst = (List<Integer>)AddonManager.combine(getCustom(), "seats.spacebar.seat" + getCustom().getSeat() + ".cycle", new ArrayList<Integer>(), new ArrayList<Integer>(), AddonManager.LIST_C);
            if (!lst.isEmpty()) {
                int curIndex = main.data == Integer.MIN_VALUE ? 0 : lst.indexOf(main.data);
                if (curIndex >= 0 && curIndex < lst.size() - 1)
                    main.data = lst.get(curIndex + 1);
                else if (curIndex == lst.size() - 1)
                    main.data = lst.get(0);
                getCustom().getMainVehicle().reload(EnumCarPart.values());
            }
        }
    }
    
    /**
     * With no section the settings come from the combined configs under "effect." + root; with a
     * section, from that section alone.
     */
    protected void playEffect(String root, ConfigurationSection... c) {
        // A non-empty root gains a dot, so "exhaust" reads "effect.exhaust.type"; an empty root
        // reads "effect.type".
        if (!root.isEmpty()) root += ".";
        try {
            Particle effect;
            if ((effect = Particle.valueOf(c.length == 0 ? AddonManager.combine(getCustom(), "effect." + root + "type", "", "", AddonManager.STR_C) : c[0].getString("effect." + root + "type"))) != null) {
                double x = 0, y = 0, z = 0;
                x = c.length == 0 ? AddonManager.combine(getCustom(), "effect." + root + "offset.x", 0, 0, AddonManager.SUM_C).doubleValue() : c[0].getDouble("effect." + root + "offset.x", 0D);
                z = c.length == 0 ? AddonManager.combine(getCustom(), "effect." + root + "offset.z", 0, 0, AddonManager.SUM_C).doubleValue() : c[0].getDouble("effect." + root + "offset.z", 0D);
                y = c.length == 0 ? AddonManager.combine(getCustom(), "effect." + root + "offset.y", 0, 0, AddonManager.SUM_C).doubleValue() : c[0].getDouble("effect." + root + "offset.y", 0D);
                Vec3D v = (new Vec3D(x, 0, 0)).b(-yaw * 0.017453292F - 1.5707964F);
                Vec3D v2 = (new Vec3D(z, 0, 0)).b(-yaw * 0.017453292F);
                float p = MathHelper.sin(pitch * 0.017453292F);
                if (MathHelper.sin(yaw * 0.017453292F) * (v.x + v2.x) > 0 || MathHelper.sin(yaw * 0.017453292F - 1.5707964F) * (v.z + v2.z) > 0) {
                    p = 0;
                }
                try {
                    // If the call with the data argument throws, the same particle is spawned
                    // again without data.
                    this.getBukkitEntity().getWorld().spawnParticle(effect, locX + v.x + v2.x, locY + y * (1 - p), locZ + v.z + v2.z, c.length == 0 ? AddonManager.combine(getCustom(), "effect." + root + "amount", 0, 0, AddonManager.SUM_C).intValue() : c[0].getInt("effect." + root + "amount"), 0, 0, 0, c.length == 0 ? AddonManager.combine(getCustom(), "effect." + root + "extra", 0, 0, AddonManager.SUM_C).doubleValue() : c[0].getDouble("effect." + root + "extra", 0.2D), c.length == 0 ? AddonManager.combine(getCustom(), "effect." + root + "data", 0, 0, AddonManager.SUM_C).doubleValue() : c[0].get("effect." + root + "data"));
                } catch (Exception exc) {
                    this.getBukkitEntity().getWorld().spawnParticle(effect, locX + v.x + v2.x, locY + y * (1 - p), locZ + v.z + v2.z, c.length == 0 ? AddonManager.combine(getCustom(), "effect." + root + "amount", 0, 0, AddonManager.SUM_C).intValue() : c[0].getInt("effect." + root + "amount"), 0, 0, 0, c.length == 0 ? AddonManager.combine(getCustom(), "effect." + root + "extra", 0, 0, AddonManager.SUM_C).doubleValue() : c[0].getDouble("effect." + root + "extra", 0.2D));
                }
            }
        } catch (IllegalArgumentException e) {}
    }
    
    /**
     * Format is "NAME~CATEGORY~volume~pitch", e.g. "NAME~MASTER~0.5~1.2"; missing parts fall back
     * to category PLAYERS, volume 1 and pitch 1. The sound always plays at the main's location.
     */
    protected void playSound(String sound) {
        if (!sound.isEmpty()) {
            float vol = 1.0F;
            float pitch = 1.0F;
            try {
                // Without enough "~" parts the index throws and both defaults stay; a volume that
                // parses with a bad pitch keeps the parsed volume.
                vol = Float.parseFloat(sound.split("~")[2]);
                pitch = Float.parseFloat(sound.split("~")[3]);
            } catch (Exception e) {}
            SoundCategory category = SoundCategory.PLAYERS;
            try {
                category = SoundCategory.valueOf(sound.contains("~") ? sound.split("~")[1] : "PLAYERS");
            } catch (IllegalArgumentException e) {}
            try {
                Sound s;
                // A name that is not a Sound constant makes valueOf throw, and the catch plays the
                // first segment as a raw sound name instead.
                if ((s = Sound.valueOf(sound.contains("~") ? sound.split("~")[0] : sound)) != null) {
                    main.getBukkitEntity().getWorld().playSound(main.getBukkitEntity().getLocation(), s, category, vol, pitch);
                } else {
                    main.getBukkitEntity().getWorld().playSound(main.getBukkitEntity().getLocation(), sound, category, vol, pitch);
                }
            } catch (IllegalArgumentException exc) {
                main.getBukkitEntity().getWorld().playSound(main.getBukkitEntity().getLocation(), sound.split("~")[0], category, vol, pitch);
            }
        }
    }
    
    /**
     * Adjusts the main's pitch and yaw toward the rider's view, copying the result to this seat
     * when it is not the main.
     */
    private void turn() {
        // While falling, "enabled_gravity" pitches the main toward "clamp.gravity" by an amount
        // growing with motY squared and divided by "gravity_cutoff".
        if (main.motY < 0 && AddonManager.combine(getCustom(), "move.turn.pitch.enabled_gravity", false, false, AddonManager.OR_C)) {
            float max;
            if (main.pitch < (max = (AddonManager.combine(getCustom(), "move.turn.pitch.clamp.gravity", 0D, 0D, AddonManager.SUM_C).floatValue()))) {
                double dPitch = MathHelper.g(max - main.pitch);
                main.pitch += dPitch * main.motY * main.motY / (AddonManager.combine(getCustom(), "move.turn.pitch.gravity_cutoff", 0D, 0D, AddonManager.SUM_C).floatValue());
                main.setHeadPose(new Vector3f(main.pitch, 0, 0));
                main.setYawPitch(main.yaw, main.pitch);
                if (main != this) {
                    this.setYawPitch(main.yaw, main.pitch);
                }
            }
        }
        // The rest needs a rider; bw() is cast to EntityLiving.
        if (!bA()) {
            EntityLiving p = (EntityLiving) bw();
            // Sensitivity is horizontal speed squared times the setting capped at 1. Example: motX
            // 0.3, motZ 0.4 and setting 1 give 0.25, so each tick closes a quarter of the gap; a
            // stopped vehicle gets 0, 1/0 is infinity, and the heading does not change.
            double turnSensitivity = (main.motX * main.motX + main.motZ * main.motZ) * Math.min(1, AddonManager.combine(getCustom(), "move.turn.sensitivity", 0D, 0D, AddonManager.SUM_C).doubleValue());
            boolean useP = AddonManager.combine(getCustom(), "move.turn.pitch.enabled", false, false, AddonManager.OR_C);
            // Without "move.turn.pitch.enabled", pitch eases back toward zero while not in the
            // air; with it, pitch follows the rider's pitch plus the offset.
            if (useP || main.pitch != 0 && main.generalStatus != EnumStatus.IN_AIR) {
                double dPitch = !useP ? -main.pitch :  MathHelper.g(p.pitch + AddonManager.combine(getCustom(), "move.turn.pitch.offset", 0D, 0D, AddonManager.SUM_C).doubleValue() - main.pitch);
                main.pitch += dPitch / Math.max(1, 1 / turnSensitivity);
                // With pitch following enabled the result is clamped to the lower and upper
                // settings; both default to 0, which holds pitch at 0 when unset.
                main.pitch = !useP ? main.pitch : Math.min(Math.max(main.pitch, AddonManager.combine(getCustom(), "move.turn.pitch.clamp.lower", 0D, 0D, AddonManager.SUM_C).floatValue()), AddonManager.combine(getCustom(), "move.turn.pitch.clamp.upper", 0D, 0D, AddonManager.SUM_C).floatValue());
                main.setHeadPose(new Vector3f(main.pitch, 0, 0));
                main.setYawPitch(main.yaw, main.pitch);
                if (main != this) {
                    this.setYawPitch(main.yaw, main.pitch);
                }
            }
            // Yaw follows the rider's yaw plus "move.turn.yaw_offset", closing the same fraction
            // of the gap as pitch.
            double dYaw = MathHelper.g(p.yaw + AddonManager.combine(getCustom(), "move.turn.yaw_offset", 0D, 0D, AddonManager.SUM_C).floatValue() - main.yaw);
            main.yaw += dYaw / Math.max(1, 1 / turnSensitivity);
            main.setYawPitch(main.yaw, main.pitch);
            if (main != this) {
                this.setYawPitch(main.yaw, main.pitch);
            }
        }
    }
    
    /**
     * Returns false and changes nothing when the part is already at its "shield.health"; otherwise
     * adds the amount, caps it at the maximum, and for HELMET also sets entity health while alive.
     */
    public boolean heal(EnumCarPart part, float amount) {
        int ind = part.ordinal();
        FileConfiguration config = getCustom().getConfig(part);
        if (customPartHealths[ind] < config.getDouble("shield.health", 0)) {
            customPartHealths[ind] += amount;
            customPartHealths[ind] = Math.min(customPartHealths[ind], (float) config.getDouble("shield.health"));
            if (!dead && getHealth() > 0 && ind == EnumCarPart.HELMET.ordinal()) {
                setHealth(customPartHealths[ind]);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Returns true only when a fuel item is configured, the hand item did not cover it, and at
     * least one inventory was checked without enough fuel. A successful refuel from an inventory
     * returns false, as does a missing fuel item or no inventories.
     */
    public boolean refuel(ItemStack handItem) {
        boolean hasInventory = false;
        ItemStack item;
        if ((item = AddonManager.combine(getCustom(), "fuel.item", null, null, AddonManager.ITM_C)) != null) {
            // A hand stack of at least the configured amount pays for a full tank of
            // "fuel.burn_time" ticks from now.
            if (handItem != null && handItem.isSimilar(item) && handItem.getAmount() >= item.getAmount()) {
                handItem.setAmount(handItem.getAmount() - item.getAmount());
                main.fuelBurnout = main.ticksLived + AddonManager.combine(getCustom(), "fuel.burn_time", 0, 0, AddonManager.SUM_C).intValue();
            } else {
                // Otherwise the main's inventory is searched first, then each seat's; the first
                // one holding enough pays and the search stops.
                List<CustomArmorStand> l = new ArrayList<>();
                l.add(main.getCustom());
                l.addAll(main.passengers);
                for (CustomArmorStand a : l) {
                    if (a.getHandle().inventory != null) { //Inventory has been added
                        hasInventory = true;
                        if (a.getHandle().inventory.containsAtLeast(item, item.getAmount())) {
                            a.getHandle().inventory.removeItem(item);
                            main.fuelBurnout = main.ticksLived + AddonManager.combine(getCustom(), "fuel.burn_time", 0, 0, AddonManager.SUM_C).intValue();
                            return false;
                        }
                    }
                }
            }
        }
        return hasInventory;
    }
    
    /**
     * The strafe and forward parameters are not read; movement input comes from the rider's
     * fields.
     */
    public void g(float strafe, float forward) {
        if (main == null) {
            this.dead = true;
            return;
        }
        // Refuelling is tried when the deadline has passed; if refuel reports inventories without
        // fuel, the vehicle is marked unfuelled and this call ends before steering.
        if (main.fuelBurnout <= main.ticksLived && refuel(null)) {
            main.fuelled = false;
            return;
        }
        main.fuelled = true;
        if (bw() != null && bw() instanceof EntityLiving) {
            // Only a seat with steering control turns and pushes the main; other seats stop here.
            if (!getCustom().hasControlOfSteering(getCustom().getSeat())) return;
            turn();
            // "move.climb" is written into the main's P field on each steering call.
            main.P = AddonManager.combine(getCustom(), "move.climb", 0D, 0D, AddonManager.SUM_C).floatValue();
            EntityLiving controller = (EntityLiving) bw();
            float cos = MathHelper.cos(main.yaw * 0.017453292F);
            int forwardSign = AddonManager.combine(getCustom(), "move.normal.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
            int verticalSign = AddonManager.combine(getCustom(), "move.vertical.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
            double acceleration = AddonManager.combine(getCustom(), "move.normal.max_acceleration", 0D, 0D, AddonManager.SUM_C).doubleValue();
            double strafeAcceleration = AddonManager.combine(getCustom(), "move.strafe.max_acceleration", 0D, 0D, AddonManager.SUM_C).doubleValue();
            // A negative bf value uses the "backwards" multiplier on top of normal acceleration.
            if (controller.bf < 0) {
                acceleration *= AddonManager.combine(getCustom(), "move.multipliers.backwards", 1D, 1D, AddonManager.MULT_C).doubleValue();
            }
            String slug = "";
            // Both underwater states share the "underwater" multipliers.
            switch (main.generalStatus) {
                case IN_AIR: slug = "in_air"; break;
                case IN_WATER: slug = "in_water"; break;
                case ON_LAND: slug = "on_land"; break;
                case UNDER_FLOWING_WATER: case UNDER_WATER: slug = "underwater"; break;
            }
            acceleration *= AddonManager.combine(getCustom(), "move.multipliers." + slug, 1D, 1D, AddonManager.MULT_C).doubleValue();
            strafeAcceleration *= AddonManager.combine(getCustom(), "move.multipliers." + slug, 1D, 1D, AddonManager.MULT_C).doubleValue();
            float sinPitch = MathHelper.sin(main.pitch * 0.017453292F);
            // Forward push follows the heading: at yaw 0 it all goes into motZ, at yaw 90 into
            // negative motX; pitch adds a vertical share, reversible with the reverse_directions
            // settings.
            main.motX += forwardSign * MathHelper.sin(-main.yaw * 0.017453292F) * controller.bf * acceleration;
            main.motY += -verticalSign * sinPitch * controller.bf * acceleration;
            main.motZ += forwardSign * cos * controller.bf * acceleration;
            // Optional strafe adds acceleration scaled by the rider's be value, rotated a quarter
            // turn from the forward direction.
            if (AddonManager.combine(getCustom(), "move.strafe.enabled", false, false, AddonManager.OR_C)) {
                int strafeSign = AddonManager.combine(getCustom(), "move.strafe.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
                main.motZ += strafeSign * MathHelper.sin(main.yaw * 0.017453292F) * controller.be * strafeAcceleration;
                main.motY += -verticalSign * sinPitch * controller.be * strafeAcceleration;
                main.motX += strafeSign * cos * controller.be * strafeAcceleration;
            }
        }
    }
    
    /**
     * Checks in priority order: fully under water, then floating, then on ground with friction,
     * with IN_AIR as the remaining case.
     */
    private EnumStatus getStatus() {
        EnumStatus status = getPositionStatus();
        if (status != null) {
            // When submerged, the water height used for buoyancy is set from the box's e value.
            this.highestSourceY = this.getBoundingBox().e;
            return status;
        }
        if (this.shouldFloatUp())
            return EnumStatus.IN_WATER;
        // getFriction can return NaN when no block intersects; NaN fails the > 0 test, so that
        // case ends as IN_AIR.
        float friction = this.getFriction();
        if (friction > 0.0F) {
            feltFriction = friction;
            return EnumStatus.ON_LAND;
        }
        return EnumStatus.IN_AIR;
    }
    
    //getWaterLevelAbove()
    private float floatPos() {
        // Scans layers from the box's e value upward toward a limit raised by yMotion and returns
        // the first layer whose highest water level is below 1 as that block's y plus the level,
        // or the limit plus one when every layer is full water.
        AxisAlignedBB box = getBoundingBox();
        int x = MathHelper.floor(box.a);
        int xWid = MathHelper.f(box.d);
        int y = MathHelper.floor(box.e);
        int yHeight = MathHelper.f(box.e - this.yMotion);
        int z = MathHelper.floor(box.c);
        int zWid = MathHelper.f(box.f);
        BlockPosition.PooledBlockPosition block = BlockPosition.PooledBlockPosition.s();
        noSurface:
        {
            float f;
            surfaceFound:
            {
                try
                {
                    int yTest = y;
                    while (true)
                    {
                        if (yTest >= yHeight)
                        {
                            break noSurface;
                        }
                        // The level restarts at 0 for each layer, so a layer without water ends
                        // the scan at that layer's y.
                        float waterLevel = 0.0F;
                        int xTest = x;
                        while (xTest < xWid)
                        {
                            int zTest = z;
                            while (true)
                            {
                                if (zTest < zWid)
                                {
                                    block.f(xTest, yTest, zTest);
                                    IBlockData data = this.world.getType(block);
                                    if (data.getMaterial() == Material.WATER)
                                    {
                                        waterLevel = Math.max(waterLevel, BlockFluids.f(data, this.world, block));
                                    }
                                    // Once a full water level is seen the rest of that x column is
                                    // skipped; later columns stop at their first block because the
                                    // level stays at 1.
                                    if (!(waterLevel >= 1.0F))
                                    {
                                        zTest++;
                                        continue;
                                    }
                                }
                                xTest++;
                                break;
                            }

                        }
                        if (waterLevel < 1.0F)
                        {
                            f = (float)block.getY() + waterLevel;
                            break surfaceFound;
                        }
                        yTest++;
                    }
                }
                catch (Throwable e)
                {
                    // The pooled position gets t() on each exit path, including the rethrow here.
                    block.t();
                    throw e;
                }
            }
            block.t();
            return f;
        }
        float f = (float)(yHeight + 1);
        block.t();
        return f;
    }
    private float getFriction() {
        AxisAlignedBB box = getBoundingBox();
        // A thin slab just below the box is the region tested against block collision shapes.
        AxisAlignedBB boxBelow = new AxisAlignedBB(box.a, box.b - 0.001D, box.c, box.d, box.b, box.f);
        int x = MathHelper.floor(box.a) - 1;
        int xTop = MathHelper.f(box.d) + 1;
        int y = MathHelper.floor(box.b) - 1;
        int yTop = MathHelper.f(box.e) + 1;
        int z = MathHelper.floor(box.c) - 1;
        int zTop = MathHelper.f(box.f) + 1;
        ArrayList<AxisAlignedBB> boxes = Lists.newArrayList();
        float effectiveFriction = 0.0F;
        int intersecting = 0;
        BlockPosition.PooledBlockPosition position = BlockPosition.PooledBlockPosition.s();


        try
        {
            for (int xTest = x; xTest < xTop; xTest++)
            {
                for (int zTest = z; zTest < zTop; zTest++)
                {
                    // The scan covers one block beyond the box on each side; corner columns
                    // (offset 2) are skipped, and edge columns skip their top and bottom layers.
                    int offset = (xTest != x && xTest != xTop - 1 ? 0 : 1) + (zTest != z && zTest != zTop - 1 ? 0 : 1);
                    if (offset != 2)
                    {
                        for (int yTest = y; yTest < yTop; yTest++)
                        {
                            if (offset <= 0 || yTest != y && yTest != yTop - 1)
                            {
                                position.f(xTest, yTest, zTest);
                                IBlockData data = this.world.getType(position);
                                // Blocks whose collision shapes meet the slab add their
                                // frictionFactor; the result is the average, so blocks of 0.6 and
                                // 0.98 give 0.79.
                                data.a(this.world, position, boxBelow, boxes, this, false);
                                if (!boxes.isEmpty())
                                {
                                    effectiveFriction += data.getBlock().frictionFactor;
                                    intersecting++;
                                }
                                boxes.clear();
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            position.t();
        }
        // With no intersecting block this is 0/0, which yields NaN in float arithmetic.
        return effectiveFriction / intersecting;
    }
    private boolean shouldFloatUp() {
        AxisAlignedBB box = getBoundingBox();
        int x = MathHelper.floor(box.a);
        int xTop = MathHelper.f(box.d);
        int y = MathHelper.floor(box.b);
        int yTop = MathHelper.f(box.b + 0.001D);
        int z = MathHelper.floor(box.c);
        int zTop = MathHelper.f(box.f);
        boolean shouldFloatUp = false;
        // Double.MIN_VALUE is the smallest positive double, so any water height found replaces it.
        this.highestSourceY = Double.MIN_VALUE;
        BlockPosition.PooledBlockPosition position = BlockPosition.PooledBlockPosition.s();
        try
        {
            for (int xTest = x; xTest < xTop; xTest++)
            {
                for (int yTest = y; yTest < yTop; yTest++)
                {
                    for (int zTest = z; zTest < zTop; zTest++)
                    {
                        position.f(xTest, yTest, zTest);
                        IBlockData data = this.world.getType(position);
                        if (data.getMaterial() == Material.WATER)
                        {
                            // Tracks the highest value BlockFluids.g returns over water blocks in
                            // the scanned layer, and floats if the box's b value is below any of
                            // them.
                            float highestWater = BlockFluids.g(data, this.world, position);
                            this.highestSourceY = Math.max(highestWater, this.highestSourceY);
                            shouldFloatUp |= box.b < highestWater;
                        }
                    }
                }
            }
        }
        finally
        {
            position.t();
        }
        return shouldFloatUp;
    }
    @Nullable
    private EnumStatus getPositionStatus() {
        AxisAlignedBB box = getBoundingBox();
        // Only blocks around the box's e value plus 0.001 are tested, so water must reach above
        // that point to count.
        double yAbove = box.e + 0.001D;
        int x = MathHelper.floor(box.a);
        int xTop = MathHelper.f(box.d);
        int y = MathHelper.floor(box.e);
        int yTop = MathHelper.f(yAbove);
        int z = MathHelper.floor(box.c);
        int zTop = MathHelper.f(box.f);
        boolean underwater = false;
        BlockPosition.PooledBlockPosition position = BlockPosition.PooledBlockPosition.s();

        try
        {
            for (int xTest = x; xTest < xTop; xTest++)
            {
                for (int yTest = y; yTest < yTop; yTest++)
                {
                    for (int zTest = z; zTest < zTop; zTest++)
                    {
                        position.f(xTest, yTest, zTest);
                        IBlockData data = this.world.getType(position);

                        if (data.getMaterial() == Material.WATER && yAbove < BlockFluids.g(data, this.world, position))
                        {
                            // Any non-zero LEVEL on a covering water block returns
                            // UNDER_FLOWING_WATER at once; otherwise covering water gives
                            // UNDER_WATER, and none gives null.
                            if (data.get(BlockFluids.LEVEL) != 0)
                            {
                                return EnumStatus.UNDER_FLOWING_WATER;
                            }

                            underwater = true;
                        }
                    }
                }
            }

            return underwater ? EnumStatus.UNDER_WATER : null;
        }
        finally
        {
            position.t();
        }
    }
    /**
     * A custom gravity replaces the default -0.04 only when "move.gravity.use_custom" is set.
     */
    private double gravity() {
        //Gravity
        if (AddonManager.combine(getCustom(), "move.gravity.use_custom", false, false, AddonManager.OR_C))
            return AddonManager.combine(getCustom(), "move.gravity.custom", 0D, 0D, AddonManager.SUM_C).doubleValue();
        return -0.04F;
    }
    /**
     * True only when custom gravity is enabled and set to 0, since the default is -0.04.
     */
    public boolean isNoGravity() {
        return gravity() == 0;
    }
    private void slowDown() {
        double gravity = gravity();
        double gravModifier = 0;
        // Float offset defaults to 1.25 and is used both for buoyancy scaling and for snapping
        // onto the water surface.
        float len = AddonManager.combine(getCustom(), "move.float.offset", 1.25F, 0F, AddonManager.SUM_C).floatValue();
        frictionModifier = 0.05f;
        // Dropping from air into water snaps the vehicle so its bottom sits the float offset below
        // the surface found by floatPos, clears vertical motion and forces IN_WATER; friction and
        // gravity are skipped that tick.
        if (lastStatus == EnumStatus.IN_AIR && generalStatus != EnumStatus.IN_AIR && generalStatus != EnumStatus.ON_LAND) {
            highestSourceY = getBoundingBox().b + len;
            setPosition(locX, floatPos() - len + 0.101D, locZ);
            motY = 0;
            yMotion = 0;
            generalStatus = EnumStatus.IN_WATER;
        } else {
            if (generalStatus == EnumStatus.IN_WATER) {
                if (AddonManager.combine(getCustom(), "move.float.enabled", false, false, AddonManager.OR_C))
                    gravModifier = (highestSourceY - getBoundingBox().b) / len;
                frictionModifier = AddonManager.combine(getCustom(), "move.friction.in_water", 0D, 0D, AddonManager.SUM_C).floatValue();
            } else if (generalStatus == EnumStatus.UNDER_FLOWING_WATER) {
                // Flowing water above the vehicle uses a fixed weak gravity, ignoring any custom
                // gravity setting.
                gravity = -0.0007;
                frictionModifier = AddonManager.combine(getCustom(), "move.friction.underwater", 0D, 0D, AddonManager.SUM_C).floatValue();
            } else if (generalStatus == EnumStatus.UNDER_WATER) {
                if (AddonManager.combine(getCustom(), "move.float.enabled", false, false, AddonManager.OR_C))
                    gravModifier = 0.01f;
                frictionModifier = AddonManager.combine(getCustom(), "move.friction.underwater", 0D, 0D, AddonManager.SUM_C).floatValue();
            } else if (generalStatus == EnumStatus.IN_AIR) {
                frictionModifier = AddonManager.combine(getCustom(), "move.friction.in_air", 0D, 0D, AddonManager.SUM_C).floatValue();
            } else if (generalStatus == EnumStatus.ON_LAND) {
                frictionModifier = feltFriction;
                if (bw() instanceof EntityHuman)
                    feltFriction /= 2F;
            }
            // Friction scales horizontal motion only; gravity is added to vertical motion without
            // friction.
            this.motX *= frictionModifier;
            this.motZ *= frictionModifier;
            this.motY += gravity;
            // With buoyancy, upward push is added, vertical motion damped to three quarters, and
            // pitch eased toward 0 by the fraction motY (whole when motY ≥ 1 or ≤ 0); e.g. motY
            // 0.02 removes 1/50 of the pitch.
            if (gravModifier > 0.0) {
                this.motY += gravModifier * 0.06153846016296973D;
                this.motY *= 0.75D;
                pitch += -pitch / Math.max(1, (1 / motY));
                setHeadPose(new Vector3f(pitch, 0, 0));
                setYawPitch(yaw, pitch);
            }
        }
    }

    /**
     * First entry of bx(), or null when the list is empty; the rest of the class treats this as
     * the rider.
     */
    @Nullable
    public Entity bw() {
        List<Entity> list = this.bx();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Surroundings used to choose friction, gravity and the movement multiplier slugs.
     */
    public enum EnumStatus {
        IN_WATER,
        UNDER_WATER,
        UNDER_FLOWING_WATER,
        ON_LAND,
        IN_AIR;
    }
}
