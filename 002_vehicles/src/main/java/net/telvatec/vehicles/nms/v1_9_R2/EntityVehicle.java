/*
 * Armor-stand entity that serves as one stand of a multi-stand vehicle: one stand is the main
 * body, and the others are seats linked to it through main and passengers. The main stand holds
 * fuel, health, docking and movement state. Each tick m() first applies deferred NBT data. On the
 * main stand it then sorts the surroundings into an EnumStatus, applies gravity, friction and
 * buoyancy in slowDown, moves, and handles contacts, fuel, shield regeneration and effects, while
 * g() adds motion to main depending on the entity bu() returns. Damage to a seat is replayed on
 * the main stand, where shielded parts absorb it before health drops. Only the main stand writes
 * saved data; a() reads it back into fields and keeps the compound for later ticks to reload parts
 * and then restore inventories and locks.
 */
package net.telvatec.vehicles.nms.v1_9_R2;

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
import net.telvatec.vehicles.api.events.AccessoryTakeDamageEvent;
import net.telvatec.vehicles.api.events.PlayerUseVehicleActionEvent;
import net.telvatec.vehicles.api.events.PlayerUseVehicleActionEvent.EnumVehicleAction;
import net.telvatec.vehicles.nms.CustomVehicle;
import net.telvatec.vehicles.nms.NMSu;
import net.telvatec.vehicles.nms.reflect.EntityCommon;
import net.telvatec.vehicles.nms.reflect.EntityCommon.EnumStatus;
import net.minecraft.server.v1_9_R2.AxisAlignedBB;
import net.minecraft.server.v1_9_R2.BlockFluids;
import net.minecraft.server.v1_9_R2.BlockPosition;
import net.minecraft.server.v1_9_R2.DamageSource;
import net.minecraft.server.v1_9_R2.Entity;
import net.minecraft.server.v1_9_R2.EntityArmorStand;
import net.minecraft.server.v1_9_R2.EntityDamageSource;
import net.minecraft.server.v1_9_R2.EntityDamageSourceIndirect;
import net.minecraft.server.v1_9_R2.EntityHuman;
import net.minecraft.server.v1_9_R2.EntityLiving;
import net.minecraft.server.v1_9_R2.EntityPlayer;
import net.minecraft.server.v1_9_R2.IBlockAccess;
import net.minecraft.server.v1_9_R2.IBlockData;
import net.minecraft.server.v1_9_R2.IEntitySelector;
import net.minecraft.server.v1_9_R2.Material;
import net.minecraft.server.v1_9_R2.MathHelper;
import net.minecraft.server.v1_9_R2.NBTTagCompound;
import net.minecraft.server.v1_9_R2.NBTTagList;
import net.minecraft.server.v1_9_R2.SoundEffect;
import net.minecraft.server.v1_9_R2.SoundEffects;
import net.minecraft.server.v1_9_R2.Vec3D;
import net.minecraft.server.v1_9_R2.Vector3f;
import net.minecraft.server.v1_9_R2.World;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.v1_9_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_9_R2.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_9_R2.inventory.CraftItemStack;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class EntityVehicle extends EntityArmorStand {
    @Override
    public CraftEntity getBukkitEntity() {
        // Creates the CustomArmorStand wrapper on the first call and caches it in bukkitEntity;
        // getCustom relies on this when it casts the result.
        return bukkitEntity == null ? (bukkitEntity = new CustomArmorStand(world.getServer(), this)) : bukkitEntity;
    }

    public CustomArmorStand getCustom() {
        return (CustomArmorStand) getBukkitEntity();
    }

    /**
     * Vehicle file name, saved under CustomFile and read back in a().
     */
    public String file;
    /**
     * Six slots indexed by EnumCarPart ordinal; null entries are skipped when saving.
     */
    public String[] customParts = new String[6];
    /**
     * Shield health per part, indexed like customParts; the HELMET slot mirrors the entity's own
     * health, set in damageEntity and restored by the regen loop in m().
     */
    public Float[] customPartHealths = new Float[6];
    
    protected Inventory inventory;
    protected CrackShot.Gun gun;
    /**
     * Gun display name read from the GunDisplay key in a().
     */
    private String cachedGun;
    
    protected UUID owner;
    
    /**
     * fuelled is set on the main stand by each g() call, ownControl comes from
     * EntityCommon.updateDocking and gates steering in g(), and vtol switches g() to its
     * pitch-based flight branch.
     */
    private boolean fuelled, vtol, ownControl = true;
    protected boolean locked;
    
    /**
     * m() marks this stand dead whenever main is null or dead, so any live stand, main body
     * included, needs main set.
     */
    protected EntityVehicle main;
    protected int seatNumber = 0;
    
    /**
     * Integer.MIN_VALUE means unset: b() writes CustomData only for other values.
     */
    protected int data = Integer.MIN_VALUE;
    
    /**
     * Stamps in main.ticksLived of the last accepted spacebar and sprint action; Integer.MIN_VALUE
     * means none yet, which skips the cooldown check.
     */
    private int jumpDelay = Integer.MIN_VALUE, sprintDelay = Integer.MIN_VALUE;
    
    protected boolean despawning;
    
    protected boolean waitForValidation; //set when nbt data is loaded, parts are reloaded on the next tick
    protected boolean display;
    private NBTTagCompound waitForLoad; //passenger seat data, applied after validation
    
    /**
     * Docking entries, walked by EntityCommon.updateDocking on each main tick.
     */
    private Map<Integer, CustomVehicle.DockingInfo> dockedPorts = new HashMap<>();
    /**
     * Seat stands of this vehicle; null entries are skipped wherever the list is read. loadLater
     * uses position i in this list as seat number i+1.
     */
    protected List<CustomArmorStand> passengers = new ArrayList<>();
    
    /**
     * Value of main.ticksLived at which fuel runs out; g() compares against it and solar charging
     * in m() pushes it forward.
     */
    private int fuelBurnout;
    
    /**
     * Last non-zero friction found by getFriction, used by slowDown while ON_LAND.
     */
    private float feltFriction;
    /**
     * Water surface height used for buoyancy, set by getStatus, shouldFloatUp and slowDown.
     */
    private double highestSourceY;
    
    /**
     * Widens the row range floatPos scans; slowDown resets it to 0 when the vehicle lands in
     * water.
     */
    private double yMotion;
    
    //[0] = acceleration multiplier for the next movement tick
    //[1] = counter decremented each movement tick while positive
    private double[] boost = {1, 0};
    
    /**
     * Status for this tick and the one before; slowDown compares them to catch the change from
     * IN_AIR into water.
     */
    private EnumStatus generalStatus, lastStatus;
    
    public EntityVehicle(World world) {
        super(world);
        
        // noclip is forced off in both constructors and again after each NBT read in a() and f().
        this.noclip = false;
    }
    
    public EntityVehicle(World world, double x, double y, double z) {
        super(world, x, y, z);
        
        this.noclip = false;
    }
    
    /**
     * Reads the plain key set on the main stand only. A vehicle key is loaded first, load(null)
     * runs when neither vehicle nor CustomFile is present, any named part keys then set parts, and
     * the owner is rebuilt from the two UUID halves. Any throwable during this logs the error and
     * kills the entity.
     */
    @Override
    public void f(NBTTagCompound nbttagcompound) {
        super.f(nbttagcompound);
        if (getCustom().isMain()) {
            try {
                if (nbttagcompound.hasKey("vehicle")) getCustom().load(nbttagcompound.getString("vehicle"));
                else if (!nbttagcompound.hasKey("CustomFile")) getCustom().load(null);
                if (nbttagcompound.hasKey("Helmet")) getCustom().setCustomPart(EnumCarPart.HELMET, nbttagcompound.getString("Helmet"));
                if (nbttagcompound.hasKey("Boots")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_BOOTS, nbttagcompound.getString("Boots"));
                if (nbttagcompound.hasKey("Left arm")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_LEFT_ARM, nbttagcompound.getString("Left arm"));
                if (nbttagcompound.hasKey("Right arm")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_RIGHT_ARM, nbttagcompound.getString("Right arm"));
                if (nbttagcompound.hasKey("Chestplate")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_CHEST, nbttagcompound.getString("Chestplate"));
                if (nbttagcompound.hasKey("Leggings")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_LEGS, nbttagcompound.getString("Leggings"));
                
                if (nbttagcompound.hasKey("CustomVehicleOwnerUUIDMost") && nbttagcompound.hasKey("CustomVehicleOwnerUUIDLeast")) {
                    owner = new UUID(nbttagcompound.getLong("CustomVehicleOwnerUUIDMost"), nbttagcompound.getLong("CustomVehicleOwnerUUIDLeast"));
                }
            } catch (Throwable t) {
                Main.error("Unable to load a vehicle from NBT data: " + t);
                die();
            }
        }
        // noclip is forced off again whatever the compound held.
        this.noclip = false;
    }
    
    /**
     * Writes state only on the main stand; seat stands write nothing, not even the superclass
     * data. The CustomVehicleMain byte tells a() to read the Custom keys back.
     */
    @Override
    public void b(NBTTagCompound nbttagcompound) {
        if (this.getCustom().isMain()) {
            super.b(nbttagcompound);
            nbttagcompound.setByte("CustomVehicleMain", (byte) 1);
            
            // Each part is stored under Custom plus EnumCarPart.nameOf(i), and its shield health
            // under the same key plus Health.
            for (int i = 0; i < 6; i++) {
                if (this.customParts[i] != null) nbttagcompound.setString("Custom" + EnumCarPart.nameOf(i), this.customParts[i]);
                if (this.customPartHealths[i] != null) nbttagcompound.setFloat("Custom" + EnumCarPart.nameOf(i) + "Health", this.customPartHealths[i]);
            }
            if (this.file != null) nbttagcompound.setString("CustomFile", this.file);
            // Only the gun item's display name is saved, and only when it has one.
            if (this.gun != null && this.gun.item != null) {
                if (this.gun.item.hasItemMeta() && this.gun.item.getItemMeta().hasDisplayName()) {
                    nbttagcompound.setString("GunDisplay", this.gun.item.getItemMeta().getDisplayName());
                }
            }
            
            if (this.data != Integer.MIN_VALUE) nbttagcompound.setInt("CustomData", this.data);
            
            if (owner != null) {
                // The owner is split into two longs; a() and f() rebuild it only when both halves
                // exist.
                nbttagcompound.setLong("CustomVehicleOwnerUUIDLeast", owner.getLeastSignificantBits());
                nbttagcompound.setLong("CustomVehicleOwnerUUIDMost", owner.getMostSignificantBits());
            }
            
            if (locked) nbttagcompound.setBoolean("Custom0Locked", true);
            // Null slots are dropped, so the list holds the items in slot order without gaps;
            // loadLater places them from slot 0 up, and this list is written even when it is
            // empty.
            if (this.inventory != null) {
                NBTTagList nbttaglist = new NBTTagList();
                
                for (ItemStack item : this.inventory.getContents()) {
                    if (item != null) {
                        NBTTagCompound nbttagcompound1 = new NBTTagCompound();
                        CraftItemStack.asNMSCopy(item).save(nbttagcompound1);
                        nbttaglist.add(nbttagcompound1);
                    }
                }
                nbttagcompound.set("Custom0Inventory", nbttaglist);
            }
            
            CustomArmorStand stand;
            // Seat keys use the stand's getSeat() number, and an empty seat inventory writes no
            // list at all.
            for (int i = 0; i < passengers.size(); i++) {
                if ((stand = passengers.get(i)) != null) {
                    if (stand.getHandle().locked) nbttagcompound.setBoolean("Custom" + stand.getSeat() + "Locked", true);
                    Inventory inventory;
                    if ((inventory = stand.getInventory()) != null) {
                        NBTTagList nbttaglist = new NBTTagList();
                        for (ItemStack item : inventory.getContents()) {
                            if (item != null) {
                                NBTTagCompound nbttagcompound1 = new NBTTagCompound();
                                CraftItemStack.asNMSCopy(item).save(nbttagcompound1);
                                nbttaglist.add(nbttagcompound1);
                            }
                        }
                        if (!nbttaglist.isEmpty()) nbttagcompound.set("Custom" + stand.getSeat() + "Inventory", nbttaglist);
                    }
                }
            }
        }
    }
    
    /**
     * Reads the Custom keys written by b(). Any part or CustomFile key sets waitForValidation, so
     * m() reloads parts on a later valid tick, and the whole compound is kept in waitForLoad for
     * loadLater. A compound with neither CustomVehicleMain nor any of the plain keys f() reads
     * kills the entity.
     */
    @Override
    public void a(NBTTagCompound nbttagcompound) {
        super.a(nbttagcompound);
        this.noclip = false;
        
        if (nbttagcompound.hasKey("CustomVehicleMain")) {
            for (EnumCarPart part : EnumCarPart.values()) {
                if (nbttagcompound.hasKey("Custom" + part.toString())) {
                    customParts[part.ordinal()] = nbttagcompound.getString("Custom" + part.toString());
                    waitForValidation = true;
                }
                if (nbttagcompound.hasKey("Custom" + part.toString() + "Health")) {
                    customPartHealths[part.ordinal()] = nbttagcompound.getFloat("Custom" + part.toString() + "Health");
                }
            }
            if (nbttagcompound.hasKey("CustomFile")) {
                file = nbttagcompound.getString("CustomFile");
                waitForValidation = true;
            } if (nbttagcompound.hasKey("GunDisplay")) {
                cachedGun = nbttagcompound.getString("GunDisplay");
            } if (nbttagcompound.hasKey("CustomData")) {
                data = nbttagcompound.getInt("CustomData");
            }
            
            if (nbttagcompound.hasKey("CustomVehicleOwnerUUIDMost") && nbttagcompound.hasKey("CustomVehicleOwnerUUIDLeast")) {
                owner = new UUID(nbttagcompound.getLong("CustomVehicleOwnerUUIDMost"), nbttagcompound.getLong("CustomVehicleOwnerUUIDLeast"));
            }
            if (nbttagcompound.hasKey("Custom0Locked")) locked = true;
            // Kept whole because loadLater reads the inventory and lock keys from it only after
            // m() has run the part reload.
            this.waitForLoad = nbttagcompound;
        } else if (!nbttagcompound.hasKey("vehicle") && !nbttagcompound.hasKey("Helmet") && !nbttagcompound.hasKey("Boots") &&
                !nbttagcompound.hasKey("Left arm") && !nbttagcompound.hasKey("Right arm") &&
                !nbttagcompound.hasKey("Chestplate") && !nbttagcompound.hasKey("Leggings")) die();
    }
    
    /**
     * Applies the stored compound: the main inventory from Custom0Inventory, then for the i-th
     * entry of passengers the keys Custom(i+1)Locked and Custom(i+1)Inventory. Items go into
     * consecutive slots from 0 in list order. waitForLoad is cleared at the end, so this runs
     * once.
     */
    private void loadLater() {
        // If the main inventory does not exist yet, its saved list is not applied, because
        // waitForLoad is cleared below either way.
        if (waitForLoad.hasKey("Custom0Inventory") && this.inventory != null) {
            NBTTagList nbttaglist = waitForLoad.getList("Custom0Inventory", 10);
            for (int j = 0; j < nbttaglist.size(); j++) {
                this.inventory.setItem(j, CraftItemStack.asBukkitCopy(net.minecraft.server.v1_9_R2.ItemStack.createStack(nbttaglist.get(j))));
            }
        }
        CustomArmorStand stand;
        Inventory inventory;
        for (int i = 0; i < passengers.size(); i++) {
            if ((stand = passengers.get(i)) != null) {
                if (waitForLoad.hasKey("Custom" + (i + 1) + "Locked")) stand.getHandle().locked = true;
                if ((inventory = stand.getInventory()) != null) {
                    if (waitForLoad.hasKey("Custom" + (i + 1) + "Inventory")) {
                        NBTTagList nbttaglist = waitForLoad.getList("Custom" + (i + 1) + "Inventory", 10);
                        for (int j = 0; j < nbttaglist.size(); j++) {
                            inventory.setItem(j, CraftItemStack.asBukkitCopy(net.minecraft.server.v1_9_R2.ItemStack.createStack(nbttaglist.get(j))));
                        }
                    }
                }
            }
        }
        waitForLoad = null;
    }
    
    @java.lang.Override
    protected @Nullable SoundEffect bS() {
        return SoundEffects.cJ;
    }
    
    @java.lang.Override
    protected @Nullable SoundEffect bT() {
        return SoundEffects.cI;
    }
    
    /**
     * Display stands and seat stands always count as invulnerable, and damageEntity then replays
     * their hits on main. A hit from an entity that Main.nms.getVehicle maps to a vehicle whose
     * main stand is this entity is also refused. Otherwise the superclass result is OR-ed with the
     * add-on flag invulnerable plus the source's p() key.
     */
    @Override
    public boolean isInvulnerable(DamageSource damagesource) {
        if (display || !getCustom().isMain()) return true;
        if ((damagesource instanceof EntityDamageSourceIndirect || damagesource instanceof EntityDamageSource)
                && damagesource.getEntity() != null) {
            Tuple vehicle = Main.nms.getVehicle(damagesource.getEntity().getBukkitEntity());
            if (vehicle != null && this.getBukkitEntity().equals(((CustomVehicle) vehicle.b).getMainVehicle().getBukkit())) return true;
        }
        return super.isInvulnerable(damagesource) || AddonManager.combine(getCustom(), "invulnerable." + damagesource.p(),
                        false, false, AddonManager.OR_C);
    }
    
    /**
     * True when entity is the bu() of any of main's seat stands. It reads main's list, so every
     * stand of one vehicle gives the same answer, and main must be set.
     */
    public boolean hasPassenger(org.bukkit.entity.Entity entity) {
        for (CustomArmorStand passenger : this.main.passengers) {
            if (passenger == null || passenger.getHandle().bu() == null) continue;
            if (passenger.getHandle().bu().getBukkitEntity().equals(entity)) return true;
        }
        return false;
    }
    
    @Override
    public boolean damageEntity(DamageSource damagesource, float damage) {
        if (damagesource == DamageSource.STUCK && !this.getCustom().isMain()) return false; //only the main entity takes suffocation damage
        
        if (isInvulnerable(damagesource)) {
            // Seat stands are always invulnerable, so their hits land here and are replayed on
            // main with the same amount.
            if ((!this.getCustom().isMain()) && this.main != null) this.main.damageEntity(damagesource, damage);
            return false;
        } else if (this.world.isClientSide || this.dead) return true;
        else if ((damagesource instanceof EntityDamageSourceIndirect) && (damagesource.getEntity() != null) &&
                (this.main.passengers.contains(damagesource.getEntity()) || this.hasPassenger(damagesource.getEntity().getBukkitEntity()))) return false;
        else {
            // An attacker with instant build skips the shield and health math below and falls into
            // the death branch, so the vehicle is destroyed at once.
            boolean creative = damagesource.getEntity() instanceof EntityHuman && ((EntityHuman) damagesource.getEntity()).abilities.canInstantlyBuild;
            // Damage applies only once noDamageTicks has run out, and the window is reset to
            // maxNoDamageTicks afterwards.
            if (!creative && this.noDamageTicks <= 0) {
                Set<EnumCarPart>
                    parts = new HashSet<>();
                // Shielding parts are all parts except HELMET whose config does not turn off
                // shield.from plus the source's p() key, and whose shield health is above 0.
                for (EnumCarPart part : EnumCarPart.values()) {
                    if (part != EnumCarPart.HELMET &&
                            this.getCustom().getConfig(part).getBoolean("shield.from." + damagesource.p(), true) &&
                            this.customPartHealths[part.ordinal()] > 0)
                        parts.add(part);
                }
                // count is a float, so damage/count splits fractionally, and it drops as parts
                // break, giving later parts a bigger share of what is left. Example with damage 9
                // over parts of health 10, 1 and 10 in that order: the first deflects 3, leaving
                // 6; the second deflects min(2,1)=1, breaks, count becomes 2, leaving 5; the third
                // deflects 2.5, so 2.5 reaches health. HashSet order decides which part goes
                // first.
                float count = parts.size(); boolean
                hadDamage = false, brokeArmour = false;
                for (EnumCarPart part : parts) {
                    float deflect = Math.min(damage / count, this.customPartHealths[part.ordinal()]);
                    // Listeners may cancel, which leaves this part untouched and keeps its share
                    // in the remaining damage, or they may change the deflected amount.
                    AccessoryTakeDamageEvent event = new AccessoryTakeDamageEvent(this.main.getCustom(), part, (int) count, deflect, damage);
                    Bukkit.getPluginManager().callEvent(event);
                    if (!event.isCancelled()) {
                        deflect = event.getDeflectedDamage();
                        this.customPartHealths[part.ordinal()] -= deflect;
                        // The subtraction is capped, so damage never goes below 0 even if a
                        // listener raised the deflection.
                        damage -= Math.min(deflect, damage);
                        if (this.customPartHealths[part.ordinal()] <= 0) {
                            brokeArmour = true;
                            
                            a(this.bT(), this.ce(), this.cf());
                            String s;
                            // When the part config has a broken message, it goes to each Player
                            // riding a seat, with {name} replaced by the part's name.
                            if ((s = this.getCustom().getConfig(part).getString("broken")) != null)
                                for (org.bukkit.entity.Entity e : this.getCustom().getPassengers()) {
                                    if (e != null && e.getPassenger() instanceof Player) {
                                        s = s.replaceAll("\\{name\\}",
                                                this.getCustom().getConfig(part).getString("name", "Craftmoto add-on"));
                                        e.getPassenger().sendMessage(
                                                ChatColor.translateAlternateColorCodes('&', s));
                                    }
                                }
                            // The broken part is cleared, and count shrinks so the remaining parts
                            // split the rest.
                            this.getCustom().setCustomPart(part, "");
                            count--;
                            
                        } else hadDamage = true;
                    }
                }
                
                // Each effect is broadcast at most once per hit, not once per part.
                if (hadDamage) this.world.broadcastEntityEffect(this, (byte) 30);
                if (brokeArmour) this.world.broadcastEntityEffect(this, (byte) 29);
                
                // Whatever the shields did not absorb comes off health, and the HELMET slot is
                // synced to it; the regen loop in m() then raises health through that slot.
                this.setHealth(this.getHealth() - damage);
                this.customPartHealths[EnumCarPart.HELMET.ordinal()] = this.getHealth();
                
                this.lastDamage = damage;
                this.noDamageTicks = this.maxNoDamageTicks;
            }
            
            // Still alive after a non-creative hit: hurt effects and c(damagesource) run.
            // Otherwise bT() is played and die(damagesource) runs, which may store the vehicle in
            // the garage instead.
            if (!creative && !(this.getHealth() <= 0)) {
                this.world.broadcastEntityEffect(this, (byte) 32);
                this.world.broadcastEntityEffect(this, (byte) 2);
                this.c(damagesource);
            } else {
                a(bT(), ce(), cf());
                this.die(damagesource);
            }
            
            return true;
        }
    }
    
    /**
     * On the main stand with an owner, not yet dead and without despawnTest metadata,
     * GarageManager.store is tried first. When it returns true, the method returns without killing
     * anything, and the callback sets dead when it is called. Otherwise the death event fires with
     * EntityCommon drops, each seat stand is zeroed and killed with the same source or none,
     * passengers is cleared, main is nulled and the superclass death runs.
     */
    @Override
    public void die(final DamageSource damagesource) {
        if (this.main != null && this.getCustom().isMain() && this.owner != null && !this.dead && !this.getBukkitEntity().hasMetadata("despawnTest")) {
            if (GarageManager.store(this.owner, "death", this.getCustom(), new GarageManager.GarageCallback() {
                @Override
                public void call() {
                    EntityVehicle.this.dead = true;
                }
            })) return;
        }
        
        CraftEventFactory.callEntityDeathEvent(this, EntityCommon.getDrops(this.getCustom()));
        
        for (CustomArmorStand stand : passengers) {
            if (stand != null) {
                stand.getHandle().setHealth(0.0F);
                if (damagesource == null) stand.getHandle().die();
                else stand.getHandle().die(damagesource);
            }
        }
        passengers.clear();
        // m() checks main == null right after move() to notice that the vehicle died during its
        // own movement.
        this.main = null;
        
        if (damagesource == null) super.die();
        else super.die(damagesource);
    }
    
    /**
     * Same path with a null source, so seats are killed with the plain die().
     */
    @Override
    public void die() {
        this.die(null);
    }
    
    /**
     * Reflective handle on Entity's at field, passed to EntityCommon.p when a living passenger is
     * in water.
     */
    private static final NMSu.RefField vehicleField = NMSu.getRefClass(Entity.class).getField("at");

    long lastOccupiedTick;

    /**
     * When EntityCommon.p returns true, the superclass call is skipped.
     */
    @Override
    public void p(final Entity entity) { //passenger removal, skipped when EntityCommon handles a living passenger in water
        if (entity instanceof EntityLiving && entity.a(Material.WATER) &&
                   EntityCommon.p(this.getCustom(), (LivingEntity) entity.getBukkitEntity(), vehicleField)) return;
        
        super.p(entity);
    }
    
    /**
     * A custom name wins; otherwise the car config name, defaulting to Vehicle, or null when no
     * car config is loaded.
     */
    public String getName() {
        if (this.hasCustomName()) return this.getCustomName();
        return this.getCustom().getCarConfig() == null ? null : this.getCustom().getCarConfig().getString("name", "Vehicle");
    }
    
    /**
     * Per-tick update for every stand; a stand whose main is null or dead marks itself dead and
     * does nothing else. Deferred loading runs first. The main stand then does its unoccupied
     * check, status, physics and movement; every non-display stand handles contacts and fuel; key
     * actions follow; and the main stand finishes with solar fuel, docking, seat placement, shield
     * regen and effects. Every exit closes the profiler section opened at the start.
     */
    @Override
    public void m() {
        this.world.methodProfiler.a("entityCraftmotoTick");
        if (main == null || main.dead) {
            this.dead = true;
            this.world.methodProfiler.b();
        } else {
            double motX, motY, motZ;
            // Motion from before this tick is kept so that speeds can be compared after move().
            motX = this.motX;
            motY = this.motY;
            motZ = this.motZ;
            
            // The part reload waits until the entity is valid; loadLater then runs on the same
            // tick or a later one, once waitForValidation is clear.
            if (waitForValidation && this.getCustom().isMain() && this.valid) {
                this.getCustom().reload(EnumCarPart.values());
                waitForValidation = false;
            }
            if (waitForLoad != null && !waitForValidation) loadLater();
            
            if (getCustom().isMain()) {
                // When EntityCommon.doUnoccupied, given whether bu() is null, returns true, the
                // rest of the tick is skipped, including super.m() and movement.
                if (EntityCommon.doUnoccupied(this.getCustom(), bw() == null)) {
                    this.world.methodProfiler.b();
                    return;
                }
                
                // Status is computed before super.m() and slowDown, because slowDown reads both
                // the new and the previous value.
                lastStatus = generalStatus;
                generalStatus = getStatus();
                
                // slowDown adjusts the motion that move() then applies.
                super.m();
                this.slowDown();
                
                this.move(this.motX, this.motY, this.motZ);
                if (this.main == null) { // it died while moving: the fall or a collision killed it
                    this.world.methodProfiler.b();
                    return;
                }
                
                // Squared speeds from before and after movement go to
                // Utils.crossesSpeedThresholds, and a crossing reloads all parts.
                if (Utils.crossesSpeedThresholds(this.getCustom(), motX * motX + motY * motY + motZ * motZ,
                        this.motX * this.motX + this.motY * this.motY + this.motZ * this.motZ)) {
                    this.getCustom().reload(EnumCarPart.values());
                }
            } else super.m();
            
            this.checkBlockCollisions();
            
            if (!display) {
                // Contacts come from the box widened by 0.2 sideways and shrunk by 0.01
                // vertically. Main, this stand's own bu(), other seat stands of this vehicle and
                // anything riding a seat are left out.
                for (Entity entity : this.world.getEntities(this, this.getBoundingBox().grow(
                        0.20000000298023224D, -0.009999999776482582D, 0.20000000298023224D),
                        IEntitySelector.a(this))) {
                    if (!this.main.equals(entity) && !entity.equals(this.bu()) &&
                            (!(entity instanceof EntityVehicle) ||
                                    !this.main.passengers.contains(((EntityVehicle) entity).getCustom())) &&
                            !this.hasPassenger(entity.getBukkitEntity())) {
                        // An empty stand picks up the entity when the add-on flag
                        // seats.pickup_players or seats.pickup_mobs is set for this seat number.
                        if (this.bu() == null && AddonManager.combine(this.getCustom(), "seats.pickup_" +
                                (entity.getBukkitEntity() instanceof Player ? "players" : "mobs") + ".seat" + this.getCustom().getSeat(),
                                false, false, AddonManager.OR_C)) {
                            this.getBukkitEntity().setPassenger(entity.getBukkitEntity());
                        } else {
                            // Otherwise the entity is hit only while main's squared speed exceeds
                            // 0.16, a speed above 0.4. The summed damage value is attributed to
                            // main's bu() as a player or mob attack, or is generic when that is
                            // not living.
                            if (this.main.motX * this.main.motX + this.main.motY * this.main.motY +
                                    this.main.motZ * this.main.motZ > 0.16D) {
                                float damage = AddonManager.combine(this.getCustom(),
                                        "damage", 1, 0, AddonManager.SUM_C).floatValue();

                                if (this.main.bu() instanceof EntityPlayer) {
                                    entity.damageEntity(DamageSource.playerAttack((EntityHuman) this.main.bu()), damage);
                                } else if (this.main.bu() instanceof EntityLiving) {
                                    entity.damageEntity(DamageSource.mobAttack((EntityLiving) this.main.bu()), damage);
                                } else {
                                    entity.damageEntity(DamageSource.GENERIC, damage);
                                }
                            }
                            
                            // Colliding main with the entity is opt-in through
                            // move.collide_with_mobs, and main is checked again first.
                            if (this.main != null && AddonManager.combine(this.getCustom(),
                                    "move.collide_with_mobs", false, false, AddonManager.OR_C)) this.main.collide(entity);
                        }
                    }
                }
                
                // Fuel bookkeeping runs for every non-display stand, seats included.
                EntityCommon.fuelUpdate(this.getCustom());
            }

            // Keys are read on whichever stand the player sits on, so each action uses that
            // stand's seat number.
            if (bu() instanceof EntityPlayer) {
                doJumpFunctions((EntityPlayer) bu());
                doSprintFunctions((EntityPlayer) bu());
                // The side action runs only when be is non-zero: positive selects left (0) and
                // negative selects right (1).
                if (((EntityPlayer) bu()).be != 0) doASFunctions((EntityPlayer) bu(), ((EntityPlayer) bu()).be > 0 ? 0 : 1);
            }
            
            if (getCustom().isMain()) {
                // With fuel.solar_panels.enabled and block light at least fuel.solar_panels.light,
                // each tick adds rate percent of burn_time, rounded up, capped at one full
                // burn_time past now. Example: burn_time 200 and rate 25 give ceil(50.0)=50 per
                // tick, but fuelBurnout never passes ticksLived+200.
                if (AddonManager.combine(this.getCustom(), "fuel.solar_panels.enabled", false, false, AddonManager.OR_C) &&
                        getWorld().getLightLevel(new BlockPosition(this.locX, this.locY, this.locZ)) >= AddonManager.combine(this.getCustom(),
                                "fuel.solar_panels.light", 0, 0, AddonManager.SUM_C).intValue()) {
                    int burnTime = AddonManager.combine(this.getCustom(), "fuel.burn_time", 0, 0, AddonManager.SUM_C).intValue();
                    int burnout = (int) Math.ceil((double) burnTime *
                            AddonManager.combine(this.getCustom(), "fuel.solar_panels.rate", 0, 0, AddonManager.SUM_C).doubleValue() / 100.0);
                    
                    main.fuelBurnout = Math.min(main.ticksLived + burnTime, main.fuelBurnout + burnout);
                }
                
                // Docking decides ownControl, which g() checks before steering.
                ownControl = EntityCommon.updateDocking(this.getCustom(), this.dockedPorts.entrySet().iterator());
                
                // Each seat stand is repositioned through EntityCommon.updatePassenger with seat
                // -1.
                for (CustomArmorStand stand : passengers) this.updatePassenger(stand);
                
                // Regen over all six slots: a slot below its shield.health gains
                // shield.regen_speed, capped at shield.health, and the HELMET slot also sets
                // entity health while alive. The sums feed the health display: maxima 20 and 10
                // with healths 15 and 10 show 25/30, about 0.83.
                float totalHealth = 0, totalMaxHealth = 0;
                FileConfiguration config;
                for (int j = 0; j < this.customPartHealths.length; j++) {
                    config = this.getCustom().getConfig(EnumCarPart.fromOrdinal(j));
                    totalMaxHealth += config.getDouble("shield.health", 0);
                    if (this.customPartHealths[j] < config.getDouble("shield.health", 0)) {
                        this.customPartHealths[j] += (float) config.getDouble("shield.regen_speed", 0);
                        this.customPartHealths[j] = Math.min(this.customPartHealths[j], (float) config.getDouble("shield.health"));
                        
                        if (!this.dead && this.getHealth() > 0 && j == EnumCarPart.HELMET.ordinal()) this.setHealth(this.customPartHealths[j]);
                    }
                    totalHealth += this.customPartHealths[j];
                }
                
                // Skipped when no part has shield health configured, which also keeps the division
                // away from 0.
                if (!display && totalMaxHealth > 0 && AddonManager.combine(this.getCustom(), "appearance.show_health", false,
                        false, AddonManager.OR_C)) {
                    EntityCommon.healthUpdate(this.getCustom(), totalHealth / totalMaxHealth);
                }
                
                // All part sounds and effects below run only while the plugin's
                // display.rotate_speed is non-zero.
                if (Main.instance.getConfig().getDouble("display.rotate_speed", 0.01d) != 0d) {
                    for (EnumCarPart part : EnumCarPart.values()) {
                        // The idle sound plays every sound.idle.frequency ticks, at least 1, while
                        // fuelled and while main's squared speed is below 0.01; the part effect
                        // follows its own frequency while fuelled, moving or not.
                        config = this.getCustom().getConfig(part);
                        //part sound
                        if (fuelled && config.isSet("sound.idle.sound") && ticksLived % Math.max(1, config.getInt("sound.idle.frequency", 20)) == 0 &&
                                main.motX * main.motX + main.motY * main.motY + main.motZ * main.motZ < 0.01D) {
                            EntityCommon.playSound(this.getCustom(), config.getString("sound.idle.sound"));
                        }
                        //part effect
                        if (fuelled && config.isSet("effect.type") && ticksLived % Math.max(1, config.getInt("effect.frequency", 20)) == 0) {
                            playEffect("", config);
                        }
                        // The hurt effect needs health above 0 and at or below
                        // effect.hurt.health_cutoff, and plays on its own frequency.
                        if (config.isSet("effect.hurt.type") && this.getHealth() > 0 && this.getHealth() <= config.getDouble("effect.hurt.health_cutoff")
                                && (ticksLived % Math.max(1, config.getInt("effect.hurt.frequency", 20)) == 0)) {
                            try{
                                //failure effects
                                Particle particle = Particle.valueOf(config.getString("effect.hurt.type"));
                                double xOffset = config.getDouble("effect.hurt.offset.x", 0d), zOffset = config.getDouble("effect.hurt.offset.z", 0d),
                                        yOffset = config.getDouble("effect.hurt.offset.y", 0d);
                                // The x and z offsets go through Vec3D.b with yaw-based angles;
                                // the y offset is scaled by 1 - sin(pitch) unless the sign test
                                // below sets forcedPitch to 0.
                                Vec3D vecOffsetX = new Vec3D(xOffset, 0, 0).b(-yaw * 0.017453292F - 1.5707964F);
                                Vec3D vecOffsetZ = new Vec3D(zOffset, 0, 0).b(-yaw * 0.017453292F);
                                float forcedPitch = MathHelper.sin(pitch * 0.017453292F);
                                if (MathHelper.sin(yaw * 0.017453292F) * (vecOffsetX.x + vecOffsetZ.x) > 0 ||
                                        MathHelper.sin(yaw * 0.017453292F - 1.5707964F) * (vecOffsetX.z + vecOffsetZ.z) > 0) forcedPitch = 0;
                                // The count grows as health falls: amount_multiplier 40 at health
                                // 8 gives 5, while at health 0.02 it gives 2000, which the range
                                // check skips, as it skips 0.
                                int amount = (int) (config.getDouble("effect.hurt.amount_multiplier") / this.getHealth());
                                if (amount < 1000 && amount > 0) { //spam check
                                    try {
                                        // First tries with effect.hurt.data as particle data and,
                                        // if that call throws, repeats without it.
                                        this.getBukkitEntity().getWorld().spawnParticle(particle, locX + vecOffsetX.x + vecOffsetZ.x,
                                                locY + yOffset * (1F - forcedPitch), locZ + vecOffsetX.z + vecOffsetZ.z, amount, 0D, 0D,
                                                0D, config.getDouble("effect.hurt.extra", 0.2D), config.get("effect.hurt.data"));
                                    } catch (Exception e) {
                                        this.getBukkitEntity().getWorld().spawnParticle(particle, locX + vecOffsetX.x + vecOffsetZ.x,
                                                locY + yOffset * (1F - forcedPitch), locZ + vecOffsetX.z + vecOffsetZ.z, amount, 0D, 0D,
                                                0D, config.getDouble("effect.hurt.extra", 0.2D));
                                    }
                                }
                            } catch (IllegalArgumentException e) { //wrong effect type
                            }
                        }
                    }
                }
            }
            this.world.methodProfiler.b();
        }
    }
    
    /**
     * True only while bu() is null.
     */
    protected boolean q(final Entity entity) {
        return this.bu() == null;
    }
    
    public void updatePassenger(CustomArmorStand stand) {
        this.updatePassenger(stand, -1);
    }
    
    public double[] getLocationOf(int seat, CustomArmorStand stand, int index) {
        // Without main there is no reference pose, so a zero position is returned.
        if (this.main == null) return new double[3];
        return EntityCommon.getLocationOf(this.getCustom(), seat, index, this.main.ay(), stand.getHandle().ax());
    }
    
    public void updatePassenger(CustomArmorStand stand, int seat) {
        EntityCommon.updatePassenger(this.getCustom(), stand, seat);
    }
    
    /**
     * Stays true while the jump that last fired is held; with a negative cooldown this limits
     * firing to once per press.
     */
    private boolean jumpPressed = false;
    
    /**
     * Runs only while sprinting. The cooldown from seats.control.seat(n).cooldown counts
     * main.ticksLived: with 20, a use at tick 100 blocks until tick 120, and a negative cooldown
     * blocks every use after the first. The stamp is taken before the event, so a cancelled
     * PlayerUseVehicleActionEvent can restore the old one, and an action string with no
     * EnumVehicleAction runs without an event.
     */
    private void doSprintFunctions(EntityPlayer player) {
        if (!player.isSprinting()) return;
        
        int delay = sprintDelay;
        int cooldown = AddonManager.combine(this.getCustom(), "seats.control.seat" + this.getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
        if (sprintDelay != Integer.MIN_VALUE && (cooldown < 0 || main.ticksLived - sprintDelay < cooldown)) return;
        else sprintDelay = main.ticksLived;
        
        String action = AddonManager.combine(this.getCustom(), "seats.control.seat" + this.getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
        EnumVehicleAction enumAction = EnumVehicleAction.fromString(action);
        if (enumAction != null) {
            PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent((Player) player.getBukkitEntity(), this.getCustom(), enumAction);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                sprintDelay = delay; //don't take cooldown
                return;
            }
        }
        
        EntityCommon.doActions(this.getCustom(), (Player) player.getBukkitEntity(), action, "control");
    }
    
    /**
     * One stamp per side, index 0 for left and 1 for right, with the same rules as sprintDelay.
     */
    private int[] ASDelay = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
    /**
     * Same flow as doSprintFunctions, with seats.left or seats.right keys, and it also requires
     * sprinting.
     */
    private void doASFunctions(EntityPlayer player, int type) {
        if (!player.isSprinting()) return;
        
        int delay = ASDelay[type];
        int cooldown = AddonManager.combine(this.getCustom(), "seats." + (type == 0 ? "left" : "right") + 
                ".seat" + this.getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
        if (ASDelay[type] != Integer.MIN_VALUE && (cooldown < 0 || main.ticksLived - ASDelay[type] < cooldown)) return;
        else ASDelay[type] = main.ticksLived;
        
        String action = AddonManager.combine(this.getCustom(), "seats." + (type == 0 ? "left" : "right") + ".seat"
                        + this.getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
        EnumVehicleAction enumAction = EnumVehicleAction.fromString(action);
        if (enumAction != null) {
            PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent((Player) player.getBukkitEntity(), this.getCustom(), enumAction);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                ASDelay[type] = delay; //don't take cooldown
                return;
            }
        }
        
        EntityCommon.doActions(this.getCustom(), (Player) player.getBukkitEntity(), action, type == 0 ? "left" : "right");
    }
    
    /**
     * If reading the jump state throws, nothing happens, and releasing jump clears jumpPressed.
     * With a cooldown of 0 or more, a held jump fires again each time the cooldown has passed;
     * with a negative cooldown it fires once per press, because only a release clears jumpPressed.
     * A cancelled event restores both jumpPressed and jumpDelay.
     */
    private void doJumpFunctions(EntityPlayer player) {
        boolean wasPressed = jumpPressed;
        int oldJumpDelay = jumpDelay;
        
        try { //whether the rider is pressing jump
            if (!Main.nms.jump().getBoolean(player)) {
                if (jumpPressed) jumpPressed = false;
                return;
            }
        } catch (Exception t) { return; }
        
        int cooldown = AddonManager.combine(this.getCustom(), "seats.spacebar.seat" + this.getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
        if (jumpDelay != Integer.MIN_VALUE && (cooldown < 0 || main.ticksLived - jumpDelay < cooldown)
                && (cooldown >= 0 || jumpPressed)) return;
        jumpDelay = main.ticksLived;
        jumpPressed = true; //AFTER cooldown check
        
        String action = AddonManager.combine(this.getCustom(), "seats.spacebar.seat" + this.getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
        EnumVehicleAction enumAction = EnumVehicleAction.fromString(action);
        if (enumAction != null) {
            PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent((Player) player.getBukkitEntity(), this.getCustom(), enumAction);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                jumpPressed = wasPressed;
                jumpDelay = oldJumpDelay;
                return;
            }
        }
        
        EntityCommon.doActions(this.getCustom(), (Player) player.getBukkitEntity(), action, "spacebar");
    }
    
    /**
     * Spawns the particle named at effect.(type).type, or effect.type when type is empty. With no
     * config argument each value comes from AddonManager.combine; otherwise it comes from the
     * first section, and any further sections are ignored. An unknown particle name is caught and
     * nothing spawns.
     */
    protected void playEffect(String type, ConfigurationSection... config) {
        if (!type.isEmpty()) type += ".";
        try {
            Particle particle = Particle.valueOf(config.length == 0 ? AddonManager.combine(this.getCustom(),
                    "effect." + type + "type", "", "", AddonManager.STR_C) : config[0].getString("effect." + type + "type"));
            double xOffset = config.length == 0 ? AddonManager.combine(this.getCustom(), "effect." + type
                    + "offset.x", 0, 0, AddonManager.SUM_C).doubleValue() : config[0].getDouble("effect." + type + "offset.x", 0d),
                    zOffset = config.length == 0 ? AddonManager.combine(this.getCustom(), "effect." + type
                    + "offset.z", 0, 0, AddonManager.SUM_C).doubleValue() : config[0].getDouble("effect." + type + "offset.z", 0d),
                    yOffset = config.length == 0 ? AddonManager.combine(this.getCustom(), "effect." + type
                    + "offset.y", 0, 0, AddonManager.SUM_C).doubleValue() : config[0].getDouble("effect." + type + "offset.y", 0d);
            Vec3D vecOffsetX = new Vec3D(xOffset, 0, 0).b(-yaw * 0.017453292F - 1.5707964F);
            Vec3D vecOffsetZ = new Vec3D(zOffset, 0, 0).b(-yaw * 0.017453292F);
            // forcedPitch scales the y offset by 1 - sin(pitch): at pitch 30 with y offset 2, the
            // particle sits 1.0 above locY. The test sets it to 0 when sin(yaw) times the summed x
            // offset, or sin(yaw - pi/2) times the summed z offset, is positive.
            float forcedPitch = MathHelper.sin(pitch * 0.017453292F);
            if (MathHelper.sin(yaw * 0.017453292F) * (vecOffsetX.x + vecOffsetZ.x) > 0 ||
                    MathHelper.sin(yaw * 0.017453292F - 1.5707964F) * (vecOffsetX.z + vecOffsetZ.z) > 0) forcedPitch = 0;
            try {
                this.getBukkitEntity().getWorld().spawnParticle(particle, locX + vecOffsetX.x + vecOffsetZ.x,
                        locY + yOffset * (1F - forcedPitch), locZ + vecOffsetX.z + vecOffsetZ.z, config.length == 0 ?
                        AddonManager.combine(this.getCustom(), "effect." + type + "amount", 0, 0, AddonManager.SUM_C).intValue() :
                        config[0].getInt("effect." + type + "amount"), 0D, 0D, 0D, config.length == 0 ?
                        AddonManager.combine(this.getCustom(), "effect." + type + "extra", 0, 0, AddonManager.SUM_C).doubleValue() :
                        config[0].getDouble("effect." + type + "extra", 0.2D), config.length == 0 ?
                        AddonManager.combine(this.getCustom(), "effect." + type + "data", 0, 0, AddonManager.SUM_C).doubleValue() :
                        config[0].get("effect." + type + "data"));
            } catch (Exception e) {
                this.getBukkitEntity().getWorld().spawnParticle(particle, locX + vecOffsetX.x + vecOffsetZ.x,
                        locY + yOffset * (1F - forcedPitch), locZ + vecOffsetX.z + vecOffsetZ.z, config.length == 0 ?
                        AddonManager.combine(this.getCustom(), "effect." + type + "amount", 0, 0, AddonManager.SUM_C).intValue() :
                        config[0].getInt("effect." + type + "amount"), 0D, 0D, 0D, config.length == 0 ?
                        AddonManager.combine(this.getCustom(), "effect." + type + "extra", 0, 0, AddonManager.SUM_C).doubleValue() :
                        config[0].getDouble("effect." + type + "extra", 0.2D));
            }
        } catch (IllegalArgumentException e) { //wrong effect type
        }
    }
    
    /**
     * Runs on every stand but always changes main's motion. The fuel state is settled first and
     * drive sounds play on the main stand; only a stand whose bu() is living, while docking leaves
     * control and the seat has steering rights, adds motion.
     */
    @Override
    public void g(float strafe, float forward) {
        if (main == null || main.dead) {
            this.dead = true;
            return;
        }
        
        // refuel is consulted only once fuelBurnout <= ticksLived; when it returns true, main is
        // marked unfuelled and nothing else happens in this call, otherwise main counts as
        // fuelled.
        if (main.fuelBurnout <= main.ticksLived && EntityCommon.refuel(this.getCustom(), null)) {
            main.fuelled = false;
            return;
        } else main.fuelled = true;
        
        //noise
        if (this.getCustom().isMain()) {
            // Drive sounds play while this stand's squared speed is at least 0.01, each part on
            // its own sound.drive.frequency.
            if (motX * motX + motY * motY + motZ * motZ >= 0.01D) {
                FileConfiguration config;
                for (EnumCarPart part : EnumCarPart.values()) {
                    config = this.getCustom().getConfig(part);
                    if (fuelled && config.isSet("sound.drive.sound") &&
                            ticksLived % Math.max(1, config.getInt("sound.drive.frequency", 20)) == 0) {
                        EntityCommon.playSound(this.getCustom(), config.getString("sound.drive.sound"));
                    }
                }
            }
        }
        
        if (bu() == null || !(bu() instanceof EntityLiving)) return; //move if driver only
        if (!main.ownControl || !this.getCustom().hasControlOfSteering(this.getCustom().getSeat())) {
            return;
        }
        
        boolean wasd = AddonManager.combine(this.getCustom(), "move.strafe.as_wasd", false, false,
                AddonManager.OR_C);
        
        // Without as_wasd, EntityCommon.turn handles turning; with it, the strafe amount is passed
        // to turnWasd further down.
        if (!wasd) EntityCommon.turn(this.getCustom());
        // main.P takes the summed move.climb value on each call.
        main.P = AddonManager.combine(this.getCustom(), "move.climb", 0.0, 0.0, AddonManager.SUM_C).floatValue();
        
        EntityLiving driver = (EntityLiving) bu();
        float coX, coY;
        // coX and coY are both the cosine of main's yaw; 0.017453292 is pi/180.
        coX = MathHelper.cos(main.yaw * 0.017453292F);
        coY = coX;
        
        // Each reverse_directions flag flips the sign of its axis by making the coefficient -1.
        int
            f1Coeff = AddonManager.combine(this.getCustom(), "move.normal.reverse_directions", false, false,
                AddonManager.OR_C) ? -1 : 1,
            motYCoeff = AddonManager.combine(this.getCustom(), "move.vertical.reverse_directions", false, false,
                AddonManager.OR_C) ? -1 : 1;
        
        // vertVel is read from move.normal.max_acceleration and horizVel from
        // move.strafe.max_acceleration; both are then scaled by boost and by the place multiplier,
        // and vertVel also by move.multipliers.backwards when driver.bf is negative.
        double
            vertVel = AddonManager.combine(this.getCustom(), "move.normal.max_acceleration", 0.0, 0.0,
                AddonManager.SUM_C).doubleValue(),
            horizVel = AddonManager.combine(this.getCustom(), "move.strafe.max_acceleration", 0.0, 0.0,
                AddonManager.SUM_C).doubleValue();
        
        if (driver.bf < 0.0F) vertVel *= AddonManager.combine(this.getCustom(), "move.multipliers.backwards", 1.0,
                1.0, AddonManager.MULT_C).doubleValue();
        
        // boost[0] applies for this one call and is then reset to 1, while boost[1] only counts
        // down here. Example: boost {2, 3} doubles both values now and leaves {1, 2}.
        vertVel *= main.boost[0];
        horizVel *= main.boost[0];
        
        if (main.boost[1] > 0) main.boost[1]--;
        main.boost[0] = 1d; //default value
        
        double
            mult = 0.0;
        String place = "";
        // place picks the multiplier key for main's status; a status matching none of the cases
        // leaves it empty.
        switch (main.generalStatus) {
            case IN_AIR:
                place = "in_air";
                break;
            case IN_WATER:
                place = "in_water";
                break;
            case ON_LAND:
                place = "on_land";
                break;
            case UNDER_WATER:
            case UNDER_FLOWING_WATER:
                place = "underwater";
                break;
        }
        vertVel *= AddonManager.combine(this.getCustom(), "move.multipliers." + place, 1.0, 1.0, AddonManager.MULT_C).doubleValue();
        horizVel *= AddonManager.combine(this.getCustom(), "move.multipliers." + place, 1.0, 1.0, AddonManager.MULT_C).doubleValue();
        
        mult = vertVel;
        float f0 = MathHelper.sin(main.pitch * 0.017453292F), f2 = MathHelper.sin(-yaw * 0.017453292F),
            f3 = 1.0F;

        // Without vtol, main moves along its yaw scaled by driver.bf and mult, and motY drops by
        // sin(main pitch) times the same amount. With vtol, motion happens only when driver.bf is
        // non-zero, along this stand's pitch and yaw, using move.vertical.max_acceleration with
        // the sign of driver.bf.
        if (!main.vtol) {
            main.motX += f1Coeff * f3 * MathHelper.sin(-main.yaw * 0.017453292F) * driver.bf * mult;
            main.motY -= motYCoeff * f0 * driver.bf * mult;
            main.motZ += f1Coeff * f3 * coY * driver.bf * mult;
        } else if (driver.bf != 0) { //flight based on where the plane is looking
            double d = Math.copySign(AddonManager.combine(this.getCustom(), "move.vertical.max_acceleration",
                    0d, 0d, AddonManager.SUM_C).doubleValue(), driver.bf) *
                    AddonManager.combine(this.getCustom(), "move.fly_multipliers." + place, 1.0, 1.0, AddonManager.MULT_C).doubleValue();
            f3 = MathHelper.cos(pitch * 0.017453292F);
            main.motY += f3 * d;
            main.motX += f2 * f0 * d;
            main.motZ += coX * f0 * d;
        }
        
        // Strafing needs move.strafe.enabled: without as_wasd it adds sideways motion scaled by
        // driver.be, and with it the signed amount goes to EntityCommon.turnWasd instead.
        if (AddonManager.combine(this.getCustom(), "move.strafe.enabled", false, false, AddonManager.OR_C)) {
            mult = horizVel;
            int strafeCoeff = AddonManager.combine(this.getCustom(), "move.strafe.reverse_directions", false, false,
                    AddonManager.OR_C) ? -1 : 1;
            
            if (!wasd) {
                main.motZ -= strafeCoeff * f2 * driver.be * mult;
                main.motY -= motYCoeff * f0 * driver.be * mult;
                main.motX += strafeCoeff * coY * driver.be * mult;
            } else EntityCommon.turnWasd(this.getCustom(), (strafeCoeff * mult * driver.be));
        }
    }
    
    /**
     * The order of checks matters: being under water wins, then water at the box bottom gives
     * IN_WATER, then any ground friction gives ON_LAND, else IN_AIR. When getFriction finds
     * nothing, it returns 0/0, which is NaN in float; NaN fails the > 0 test, so the result is
     * IN_AIR.
     */
    private EnumStatus getStatus() {
        EnumStatus newStatus = getPositionStatus();
        
        if (newStatus != null) {
            // While under water, highestSourceY takes the box's e value.
            highestSourceY = getBoundingBox().e;
            return newStatus;
        }
        
        if (shouldFloatUp()) return EnumStatus.IN_WATER;
        
        float friction = getFriction();
        if (friction > 0.0F) {
            feltFriction = friction;
            return EnumStatus.ON_LAND;
        }
        return EnumStatus.IN_AIR;
    }
    
    /**
     * Returns full height 1 when the low three bits of LEVEL are 0 and water is directly above;
     * otherwise 1 - BlockFluids.e(level).
     */
    private static float fluidHeight(IBlockData iblockdata, IBlockAccess world, BlockPosition blockposition) {
        int level = iblockdata.get(BlockFluids.LEVEL);
        
        return (level & 7) == 0 && world.getType(blockposition.up()).getMaterial() == Material.WATER ?
                1.0F : 1.0F - BlockFluids.e(level);
    }
    
    /**
     * Scans rows from floor(e) up to MathHelper.f(e - yMotion) and returns the first row whose
     * highest water in the x-z span is below a full block, as that row's y plus the water height.
     * If every row is full, it returns maxY + 1. The pooled position is released in finally.
     */
    private float floatPos() {
        AxisAlignedBB axisalignedbb = this.getBoundingBox();
        int minX, maxX, minY, maxY, minZ, maxZ;
        minX = MathHelper.floor(axisalignedbb.a);
        maxX = MathHelper.f(axisalignedbb.d);
        minY = MathHelper.floor(axisalignedbb.e);
        maxY = MathHelper.f(axisalignedbb.e - yMotion);
        minZ = MathHelper.floor(axisalignedbb.c);
        maxZ = MathHelper.f(axisalignedbb.f);

        BlockPosition.PooledBlockPosition blockposition = BlockPosition.PooledBlockPosition.s();

        try {
            for (int y = minY; y < maxY; y++) {
                float height = 0.0F;

                for (int x = minX; x < maxX; x++) {
                    for (int z = minZ; z < maxZ; z++) {
                        blockposition.f(x, y, z);
                        IBlockData iblockdata = world.getType(blockposition);

                        if (iblockdata.getMaterial() == Material.WATER) {
                            height = Math.max(height, fluidHeight(iblockdata, world, blockposition));
                        }

                        if (height >= 1.0F) break;
                    }
                }

                if (height < 1.0F) {
                    return (float) blockposition.getY() + height;
                }
            }
            return (float) maxY + 1;
        } finally {
            blockposition.t();
        }
    }
    
    /**
     * Averages frictionFactor over the blocks for which iblockdata.a with testBB, a slab 0.001
     * tall under the box's b edge, leaves list non-empty. The scan covers the box grown by one
     * block on each side, skipping corner columns and, on rim columns, the top and bottom rows.
     * Example: two such blocks with factors 0.6 and 0.98 give 0.79.
     */
    private float getFriction() {
        AxisAlignedBB axisalignedbb = getBoundingBox();
        AxisAlignedBB testBB = new AxisAlignedBB(axisalignedbb.a, axisalignedbb.b - 0.001d,
                axisalignedbb.c, axisalignedbb.d, axisalignedbb.b, axisalignedbb.f);
        int minX = MathHelper.floor(axisalignedbb.a) - 1;
        int maxX = MathHelper.f(axisalignedbb.d) + 1;
        int minY = MathHelper.floor(axisalignedbb.b) - 1;
        int maxY = MathHelper.f(axisalignedbb.e) + 1;
        int minZ = MathHelper.floor(axisalignedbb.c) - 1;
        int maxZ = MathHelper.f(axisalignedbb.f) + 1;
        List<AxisAlignedBB> list = Lists.newArrayList();
        float friction = 0.0f;
        int frictionChecks = 0;
        BlockPosition.PooledBlockPosition blockposition = BlockPosition.PooledBlockPosition.s();

        try {
            for (int x = minX; x < maxX; x++) {
                for (int z = minZ; z < maxZ; z++) {
                    int edges = (x == minX || x == maxX - 1 ? 1 : 0) + (z == minZ || z == maxZ - 1 ? 1 : 0);
                    if (edges != 2) {
                        for (int y = minY; y < maxY; y++) {
                            if (edges <= 0 || y != minY && y != maxY - 1) {
                                blockposition.f(x, y, z);
                                IBlockData iblockdata = world.getType(blockposition);
                                iblockdata.a(world, blockposition, testBB, list, this);
                                
                                if (!list.isEmpty()) {
                                    friction += iblockdata.getBlock().frictionFactor;
                                    frictionChecks++;
                                }
                                
                                list.clear();
                            }
                        }
                    }
                }
            }
        } finally {
            blockposition.t();
        }
        return friction / frictionChecks;
    }
    
    /**
     * Scans y from floor(b) to MathHelper.f(b + 0.001) and returns true when any water surface, y
     * plus fluidHeight, lies above b. It resets highestSourceY to Double.MIN_VALUE, the smallest
     * positive double, and then raises it to the highest surface found.
     */
    private boolean shouldFloatUp() {
        AxisAlignedBB axisalignedbb = getBoundingBox();
        int minX = MathHelper.floor(axisalignedbb.a);
        int maxX = MathHelper.f(axisalignedbb.d);
        int minY = MathHelper.floor(axisalignedbb.b);
        int maxY = MathHelper.f(axisalignedbb.b + 0.001d);
        int minZ = MathHelper.floor(axisalignedbb.c);
        int maxZ = MathHelper.f(axisalignedbb.f);
        boolean floatUp = false;
        highestSourceY = Double.MIN_VALUE;
        BlockPosition.PooledBlockPosition blockposition = BlockPosition.PooledBlockPosition.s();

        try {
            for (int x = minX; x < maxX; x++) {
                for (int y = minY; y < maxY; y++) {
                    for (int z = minZ; z < maxZ; z++) {
                        blockposition.f(x, y, z);
                        IBlockData iblockdata = world.getType(blockposition);

                        if (iblockdata.getMaterial() == Material.WATER) {
                            float height = fluidHeight(iblockdata, world, blockposition);
                            highestSourceY = Math.max(blockposition.getY() + height, highestSourceY);
                            floatUp |= axisalignedbb.b < blockposition.getY() + height;
                        }
                    }
                }
            }
        } finally {
            blockposition.t();
        }

        return floatUp;
    }
    
    /**
     * Water whose surface lies above e + 0.001 counts as covering the box. A non-zero LEVEL on any
     * such block returns UNDER_FLOWING_WATER at once; otherwise the result is UNDER_WATER, or null
     * when nothing covers the box, which lets getStatus try the other checks.
     */
    @Nullable
    private EnumStatus getPositionStatus() {
        AxisAlignedBB axisalignedbb = getBoundingBox();
        double depth = axisalignedbb.e + 0.001;
        int minX = MathHelper.floor(axisalignedbb.a);
        int maxX = MathHelper.f(axisalignedbb.d);
        int minY = MathHelper.floor(axisalignedbb.e);
        int maxY = MathHelper.f(depth);
        int minZ = MathHelper.floor(axisalignedbb.c);
        int maxZ = MathHelper.f(axisalignedbb.f);
        boolean underWater = false;
        BlockPosition.PooledBlockPosition blockposition = BlockPosition.PooledBlockPosition.s();

        try {
            for (int x = minX; x < maxX; x++) {
                for (int y = minY; y < maxY; y++) {
                    for (int z = minZ; z < maxZ; z++) {
                        blockposition.f(x, y, z);
                        IBlockData iblockdata = world.getType(blockposition);

                        if (iblockdata.getMaterial() == Material.WATER) {
                            float f = fluidHeight(iblockdata, world, blockposition);
                            if (depth < blockposition.getY() + f) {
                                if (iblockdata.get(BlockFluids.LEVEL) != 0) {
                                    return EnumStatus.UNDER_FLOWING_WATER;
                                }
                                underWater = true;
                            }
                        }
                    }
                }
            }

            return underWater ? EnumStatus.UNDER_WATER : null;
        } finally {
            blockposition.t();
        }
    }
    
    /**
     * Uses the summed move.gravity.custom when use_custom is set, else about -0.04; slowDown adds
     * it to motY each tick.
     */
    private double gravity() {
        return AddonManager.combine(this.getCustom(), "move.gravity.use_custom", false, false, AddonManager.OR_C)
                 ? AddonManager.combine(this.getCustom(), "move.gravity.custom", 0.0, 0.0, AddonManager.SUM_C).doubleValue()
                 : -0.03999999910593033D;
    }
    
    /**
     * False only when the chosen value is exactly 0.
     */
    public boolean hasGravity() {
        return gravity() != 0;
    }
    
    /**
     * Applies one tick of drag and vertical forces to this stand's motion based on generalStatus.
     * A change from IN_AIR into a water status instead snaps the vehicle to floatPos() -
     * floatHeight + 0.101, zeroes vertical motion and forces IN_WATER.
     */
    private void slowDown() {
        double gravityY = this.gravity(), buoyancy = 0.0D;
        float floatHeight = AddonManager.combine(this.getCustom(), "move.float.offset", 1.25F, 0.0F,
                AddonManager.SUM_C).floatValue(), friction = 0.05F;
        
        if (lastStatus == EnumStatus.IN_AIR && generalStatus != EnumStatus.IN_AIR && generalStatus != EnumStatus.ON_LAND) {
            highestSourceY = getBoundingBox().b + floatHeight;
            setPosition(locX, floatPos() - floatHeight + 0.101, locZ);
            motY = 0.0D;
            yMotion = 0.0D;
            generalStatus = EnumStatus.IN_WATER;
        } else {
            // Friction multiplies horizontal motion, so 1 keeps speed and 0 stops it;
            // UNDER_FLOWING_WATER also replaces gravity with -0.0007.
            switch (generalStatus) {
                case UNDER_WATER:
                    if (AddonManager.combine(this.getCustom(), "move.float.enabled", false, false, AddonManager.OR_C)) buoyancy = 0.009999999776482582D;
                    friction = AddonManager.combine(this.getCustom(), "move.friction.underwater", 0.0, 0.0, AddonManager.SUM_C).floatValue();
                    break;
                case UNDER_FLOWING_WATER:
                    gravityY = -0.0007D;
                    friction = AddonManager.combine(this.getCustom(), "move.friction.underwater", 0.0, 0.0, AddonManager.SUM_C).floatValue();
                    break;
                case IN_AIR:
                    friction = AddonManager.combine(this.getCustom(), "move.friction.in_air", 0.0, 0.0, AddonManager.SUM_C).floatValue();
                    break;
                case IN_WATER:
                    // Buoyancy is the height of the water surface above the box's b edge divided
                    // by floatHeight: surface 64.0, bottom 63.0 and floatHeight 1.25 give 0.8.
                    if (AddonManager.combine(this.getCustom(), "move.float.enabled", false, false, AddonManager.OR_C)) buoyancy = (highestSourceY - getBoundingBox().b) / floatHeight;
                    friction = AddonManager.combine(this.getCustom(), "move.friction.in_water", 0.0, 0.0, AddonManager.SUM_C).floatValue();
                    break;
                case ON_LAND:
                    // Uses the averaged block friction that getStatus found on this tick.
                    friction = feltFriction;
                    if (this.bu() instanceof EntityHuman) feltFriction /= 2.0F;
                    break;
            }
            
            motX *= friction;
            motZ *= friction;
            motY += gravityY;
            // Positive buoyancy adds buoyancy times 0.0615 to motY, damps motY by 0.75 and eases
            // pitch toward 0. With motY 0.05 the step is pitch/20; a negative motY or one of at
            // least 1 sets pitch to 0, and exactly 0 leaves pitch unchanged.
            if (buoyancy > 0.0) {
                motY += buoyancy * 0.06153846016296973D;
                motY *= 0.75D;
                pitch += -pitch / Math.max(1, (1 / motY));
                setHeadPose(new Vector3f(pitch, 0, 0));
                setYawPitch(yaw, pitch);
            }
        }
    }
    
    /**
     * Returns the first entry of bv(), or null when that list is empty; g() treats this entity as
     * the driver.
     */
    @Nullable
    public Entity bu() {
        List list = this.bv();
        return list.isEmpty() ? null : (Entity) list.get(0);
    }
}
