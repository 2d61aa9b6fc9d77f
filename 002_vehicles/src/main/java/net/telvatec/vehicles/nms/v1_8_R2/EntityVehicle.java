/*
 * Runs an armor-stand entity as a configurable vehicle. A main entity owns a list of seat
 * entities, and each seat is also an EntityVehicle whose main field points back to the owner. On
 * each tick, t_ first finishes any deferred NBT loading. On the main entity it then classifies the
 * surroundings (getStatus), applies gravity, friction and buoyancy (slowDown) and moves. On every
 * entity it handles contact with nearby entities, fuel, rider key actions, shield regeneration and
 * particle effects. g turns the rider's input into motion on the main entity. damageEntity spreads
 * incoming damage over shielding parts before it reaches the vehicle's health. The NBT methods
 * save and restore parts, owner, lock flags and seat inventories, and defer the inventory and lock
 * parts until the seats exist.
 */
package net.telvatec.vehicles.nms.v1_8_R2;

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
import net.telvatec.vehicles.nms.reflect.EntityCommon;
import net.minecraft.server.v1_8_R2.AxisAlignedBB;
import net.minecraft.server.v1_8_R2.BlockFluids;
import net.minecraft.server.v1_8_R2.BlockPosition;
import net.minecraft.server.v1_8_R2.DamageSource;
import net.minecraft.server.v1_8_R2.EntityArmorStand;
import net.minecraft.server.v1_8_R2.EntityDamageSource;
import net.minecraft.server.v1_8_R2.EntityDamageSourceIndirect;
import net.minecraft.server.v1_8_R2.EntityHuman;
import net.minecraft.server.v1_8_R2.EntityLiving;
import net.minecraft.server.v1_8_R2.EntityPlayer;
import net.minecraft.server.v1_8_R2.IBlockAccess;
import net.minecraft.server.v1_8_R2.IBlockData;
import net.minecraft.server.v1_8_R2.Material;
import net.minecraft.server.v1_8_R2.MathHelper;
import net.minecraft.server.v1_8_R2.NBTTagCompound;
import net.minecraft.server.v1_8_R2.NBTTagList;
import net.minecraft.server.v1_8_R2.Vec3D;
import net.minecraft.server.v1_8_R2.Vector3f;
import net.minecraft.server.v1_8_R2.World;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.v1_8_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_8_R2.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_8_R2.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Seats are separate EntityVehicle instances whose main field points at the owning vehicle; much
 * per-vehicle state, such as fuelBurnout, fuelled, boost and ownControl, is read and written
 * through main, so a seat acts on its owner's copy.
 */
public class EntityVehicle extends EntityArmorStand {

    
    /**
     * Name of the vehicle file, written to NBT as CustomFile and set again from that key by a.
     */
    public String file;

	/**
	 * One entry per EnumCarPart ordinal; the loops that save and regenerate parts assume exactly
	 * six parts.
	 */
	public String[] customParts = new String[6];
    /**
     * Shield health per part ordinal; the HELMET slot mirrors the vehicle's own health (set after
     * damage, copied back by regeneration), and null entries are skipped when saving.
     */
    public Float[] customPartHealths = new Float[6];
    
    protected Inventory inventory;
    protected CrackShot.Gun gun;
    private String cachedGun;
    
    protected UUID owner;
    
    private boolean fuelled;
    private boolean vtol;
    private boolean ownControl = true;
    
    protected boolean locked;
    
    /**
     * Owning vehicle; null once the vehicle has died, which makes t_ and g mark this entity dead.
     */
    protected EntityVehicle main;
    
    protected int seatNumber = 0;
    /**
     * Integer.MIN_VALUE means no custom data, and b then writes no CustomData key.
     */
    protected int data = Integer.MIN_VALUE;
    /**
     * Tick, on main's ticksLived clock, of the last spacebar action; Integer.MIN_VALUE means it
     * has never fired, so no cooldown applies yet.
     */
    private int jumpDelay = Integer.MIN_VALUE;
    private int sprintDelay = Integer.MIN_VALUE;
    
    protected boolean despawning;
    protected boolean waitForValidation;
    protected boolean display;
    
    /**
     * The compound read by a, held until loadLater can place inventories and locks on seats that
     * exist only after validation.
     */
    private NBTTagCompound waitForLoad;
    
    /**
     * Iterated and possibly pruned by EntityCommon.updateDocking on each main tick; the result
     * sets ownControl.
     */
    private Map<Integer, CustomVehicle.DockingInfo> dockedPorts = new HashMap<>();
    /**
     * Seat wrappers owned by the main vehicle; die kills each one and clears the list.
     */
    protected List<CustomArmorStand> passengers = new ArrayList<>();
    
    /**
     * Tick, compared against main's ticksLived, at or after which g treats the vehicle as out of
     * fuel unless refuel says otherwise.
     */
    private int fuelBurnout;
    
    /**
     * Friction average measured by getStatus when the vehicle is on land, used as the horizontal
     * multiplier in slowDown.
     */
    private float feltFriction;
    /**
     * Highest water-surface Y found under the vehicle; slowDown uses it to work out buoyancy while
     * IN_WATER.
     */
    private double highestSourceY;
    private double yMotion;
    /**
     * Index 0 is the acceleration multiplier and index 1 the number of ticks it still applies; g
     * counts index 1 down and then resets the multiplier to 1.0.
     */
    private double[] boost = new double[] { 1.0D, 0.0D };
    
    /**
     * Recomputed at the start of each main tick, with the previous value kept so slowDown can spot
     * the moment the vehicle goes from air into water.
     */
    public EntityCommon.EnumStatus generalStatus, lastStatus;
    long lastOccupiedTick;
    
    @Override
    public CraftEntity getBukkitEntity() {
        // The Bukkit wrapper is created once, lazily, as a CustomArmorStand, so getCustom's cast
        // below holds for every EntityVehicle.
        if (this.bukkitEntity == null) this.bukkitEntity = new CustomArmorStand(this.world.getServer(), this);
        return this.bukkitEntity;
    }
    public CustomArmorStand getCustom() {
        return (CustomArmorStand) this.getBukkitEntity();
    }
    
    public EntityVehicle(World world) {
        super(world);
	}
    
    public EntityVehicle(World world, double x, double y, double z) {
        super(world, x, y, z);
	}
    
    @Override
    public void f(NBTTagCompound nbttagcompound) {
        // Reads an older key layout ("vehicle", "Helmet", "Left arm" and so on) on top of the
        // normal load; only the main entity applies it.
        super.f(nbttagcompound);
        if (this.getCustom().isMain()) {
            try {
                // A vehicle name under "vehicle" is loaded directly; when there is neither that
                // nor a CustomFile, load(null) runs, and when only CustomFile exists, a has
                // already taken it.
                if (nbttagcompound.hasKey("vehicle")) {
                    this.getCustom().load(nbttagcompound.getString("vehicle"));
                    
                } else if (!nbttagcompound.hasKey("CustomFile")) this.getCustom().load(null);
                if (nbttagcompound.hasKey("Helmet")) this.getCustom().setCustomPart(EnumCarPart.HELMET, nbttagcompound.getString("Helmet"));
                if (nbttagcompound.hasKey("Boots")) this.getCustom().setCustomPart(EnumCarPart.ACCESSORY_BOOTS, nbttagcompound.getString("Boots"));
                if (nbttagcompound.hasKey("Left arm")) this.getCustom().setCustomPart(EnumCarPart.ACCESSORY_LEFT_ARM, nbttagcompound.getString("Left arm"));
                if (nbttagcompound.hasKey("Right arm")) this.getCustom().setCustomPart(EnumCarPart.ACCESSORY_RIGHT_ARM, nbttagcompound.getString("Right arm"));
                if (nbttagcompound.hasKey("Chestplate")) this.getCustom().setCustomPart(EnumCarPart.ACCESSORY_CHEST, nbttagcompound.getString("Chestplate"));
                if (nbttagcompound.hasKey("Leggings")) this.getCustom().setCustomPart(EnumCarPart.ACCESSORY_LEGS, nbttagcompound.getString("Leggings"));
                // The owner UUID is rebuilt only when both halves are present; one half alone
                // leaves owner unchanged.
                if (nbttagcompound.hasKey("CustomVehicleOwnerUUIDMost") && nbttagcompound.hasKey("CustomVehicleOwnerUUIDLeast")) this.owner = new UUID(nbttagcompound.getLong("CustomVehicleOwnerUUIDMost"), nbttagcompound.getLong("CustomVehicleOwnerUUIDLeast"));
                
            } catch (Throwable t) {
                Main.error("Unable to load a vehicle from NBT data: " + t);
                die();
            }
        }
   }
    
    @Override
    public void b(NBTTagCompound nbttagcompound) {
        // Only the main entity writes anything; for a seat the compound stays empty, not even
        // filled by super.b, so seats are rebuilt from the main vehicle's data.
        if (this.getCustom().isMain()) {
            super.b(nbttagcompound);
            // This marker is what a checks to tell a saved main vehicle from anything else;
            // without it the entity is removed on load.
            nbttagcompound.setByte("CustomVehicleMain", (byte) 1);
            // Part keys are "Custom" plus EnumCarPart.nameOf(i), and health keys add "Health";
            // parts with null entries are left out.
            for (int i = 0; i < 6; i++) {
                if (this.customParts[i] != null) nbttagcompound.setString("Custom" + EnumCarPart.nameOf(i), this.customParts[i]);
                if (this.customPartHealths[i] != null) nbttagcompound.setFloat("Custom" + EnumCarPart.nameOf(i) + "Health", this.customPartHealths[i]);
            }
            if (this.file != null) nbttagcompound.setString("CustomFile", this.file);
            // Only a gun item with a display name is remembered, and only by that name, read back
            // into cachedGun.
            if (this.gun != null && this.gun.item != null && this.gun.item.hasItemMeta() && this.gun.item.getItemMeta().hasDisplayName()) nbttagcompound.setString("GunDisplay", this.gun.item.getItemMeta().getDisplayName());
            if (this.data != Integer.MIN_VALUE) nbttagcompound.setInt("CustomData", this.data);
            if (this.owner != null) {
                nbttagcompound.setLong("CustomVehicleOwnerUUIDLeast", this.owner.getLeastSignificantBits());
                nbttagcompound.setLong("CustomVehicleOwnerUUIDMost", this.owner.getMostSignificantBits());
            }
            // Seat 0 is the main vehicle itself, so its lock and inventory go under Custom0Locked
            // and Custom0Inventory.
            if (this.locked) nbttagcompound.setBoolean("Custom0Locked", true);
            // Null slots are skipped, so the list keeps only real items in slot order; the main
            // inventory list is written even when empty.
            if (this.inventory != null) {
                NBTTagList nbttaglist = new NBTTagList();
                for (ItemStack bukkit : this.inventory.getContents()) {
                    if (bukkit != null) {
                        NBTTagCompound nbttagcompound1 = new NBTTagCompound();
                        CraftItemStack.asNMSCopy(bukkit).save(nbttagcompound1);
                        nbttaglist.add(nbttagcompound1);
                    }
                }
                nbttagcompound.set("Custom0Inventory", nbttaglist);
            }
            CustomArmorStand as;
            // Each seat's lock and inventory are keyed by the seat number the wrapper reports, and
            // an empty seat inventory is not written.
            for (int i = 0; i < this.passengers.size(); i++) {
                if ((as = this.passengers.get(i)) != null) {
                    if (as.getHandle().locked) nbttagcompound.setBoolean("Custom" + as.getSeat() + "Locked", true);
                    Inventory inv;
                    if ((inv = as.getInventory()) != null) {
                        NBTTagList nbttaglist = new NBTTagList();
                        for (ItemStack bukkit : inv.getContents()) {
                            if (bukkit != null) {
                                NBTTagCompound nbttagcompound1 = new NBTTagCompound();
                                CraftItemStack.asNMSCopy(bukkit).save(nbttagcompound1);
                                nbttaglist.add(nbttagcompound1);
                            }
                        }
                        if (!nbttaglist.isEmpty()) nbttagcompound.set("Custom" + as.getSeat() + "Inventory", nbttaglist);
                    }
                }
            }
        }
    }
    
    @Override
    public void a(NBTTagCompound nbttagcompound) {
        // After the base load, only a compound carrying CustomVehicleMain is read as a vehicle.
        super.a(nbttagcompound);
        // Without the marker, the entity survives only when one of the older keys exists, leaving
        // f to turn it into a vehicle; otherwise it is removed.
        if (!nbttagcompound.hasKey("CustomVehicleMain")) {
            if (nbttagcompound.hasKey("vehicle") || nbttagcompound.hasKey("Helmet") || nbttagcompound.hasKey("Boots") || nbttagcompound.hasKey("Left arm") || nbttagcompound.hasKey("Right arm") || nbttagcompound.hasKey("Chestplate") || nbttagcompound.hasKey("Leggings")) {
                
            }else die();
            return;
        }
        // Part names come from part.toString() here; any part name found sets waitForValidation so
        // t_ reloads all parts once the entity is valid.
        for (EnumCarPart part : EnumCarPart.values()) {
            if (nbttagcompound.hasKey("Custom" + part.toString())) {
                this.customParts[part.ordinal()] = nbttagcompound.getString("Custom" + part.toString());
                this.waitForValidation = true;
            }
            if (nbttagcompound.hasKey("Custom" + part.toString() + "Health")) this.customPartHealths[part.ordinal()] = nbttagcompound.getFloat("Custom" + part.toString() + "Health");
        }
        
        // A file name also forces the reload on the first valid tick.
        if (nbttagcompound.hasKey("CustomFile")) {
            this.file = nbttagcompound.getString("CustomFile");
            this.waitForValidation = true;
        }
        
        // Only the gun's display name is kept here, in cachedGun.
        if (nbttagcompound.hasKey("GunDisplay")) this.cachedGun = nbttagcompound.getString("GunDisplay");
        if (nbttagcompound.hasKey("CustomData")) this.data = nbttagcompound.getInt("CustomData");
        if (nbttagcompound.hasKey("CustomVehicleOwnerUUIDMost") && nbttagcompound.hasKey("CustomVehicleOwnerUUIDLeast")) this.owner = new UUID(nbttagcompound.getLong("CustomVehicleOwnerUUIDMost"), nbttagcompound.getLong("CustomVehicleOwnerUUIDLeast"));
        
        if (nbttagcompound.hasKey("Custom0Locked")) this.locked = true;
        // The whole compound is kept so loadLater can apply seat locks and inventories after the
        // reload has created the seats.
        this.waitForLoad = nbttagcompound;
    }
    
    // Applies the saved per-seat lock and inventory data once the seats and their inventories exist.
    private void loadLater() {
        // Items are put back into slots 0, 1, 2 and so on in list order, since b saved only
        // non-null stacks; list type 10 asks for compound entries.
        if (this.waitForLoad.hasKey("Custom0Inventory") && this.inventory != null) {
            NBTTagList nbttaglist = this.waitForLoad.getList("Custom0Inventory", 10);
            for (int j = 0; j < nbttaglist.size(); ++j) this.inventory.setItem(j, CraftItemStack.asBukkitCopy(net.minecraft.server.v1_8_R2.ItemStack.createStack(nbttaglist.get(j))));
        }
        CustomArmorStand as;
        // The passenger at list index i is read from the keys for seat i + 1, seat 0 being the
        // main vehicle's own.
        for (int i = 0; i < this.passengers.size(); i++) {
            if ((as = this.passengers.get(i)) != null) {
                if (this.waitForLoad.hasKey("Custom" + (i + 1) + "Locked")) as.getHandle().locked = true;
                Inventory inv = as.getInventory();
                if (this.waitForLoad.hasKey("Custom" + (i + 1) + "Inventory") && inv != null) {
                    NBTTagList nbttaglist = this.waitForLoad.getList("Custom" + (i + 1) + "Inventory", 10);
                    for (int j = 0; j < nbttaglist.size(); ++j) inv.setItem(j, CraftItemStack.asBukkitCopy(net.minecraft.server.v1_8_R2.ItemStack.createStack(nbttaglist.get(j))));
                }
            }
        }
        // Clearing the field stops t_ from calling this again.
        this.waitForLoad = null;
    }
    
    @Nullable
    protected String bo() {
        return "mob.irongolem.hit";
    }
    
    @Nullable
    protected String bp() {
        return "mob.irongolem.death";
    }
    
    @Override
    public boolean isInvulnerable(DamageSource damagesource) {
        // Display entities and seats are always invulnerable here; damageEntity forwards damage
        // that reaches a seat to its main vehicle.
        if (!this.display && this.getCustom().isMain()) {
            // An entity-caused hit from something that Main.nms.getVehicle resolves to this same
            // main vehicle, such as its own rider, is ignored.
            if ((damagesource instanceof EntityDamageSourceIndirect || damagesource instanceof EntityDamageSource) && damagesource.getEntity() != null) {
                Tuple v = Main.nms.getVehicle(damagesource.getEntity().getBukkitEntity());
                // Otherwise the base check or an addon flag named "invulnerable." plus the damage
                // source's p() can make the vehicle immune, the flags combined with OR.
                if (v != null && this.getBukkitEntity().equals(((CustomVehicle) v.b).getMainVehicle().getBukkit())) return true;
                
            } return super.isInvulnerable(damagesource) || AddonManager.combine(this.getCustom(), "invulnerable." + damagesource.p(), false, false, AddonManager.OR_C);
            
        } return true;
    }
    
    /**
     * Looks through the main vehicle's seats, so it answers for the whole vehicle and not just
     * this seat.
     */
    public boolean hasPassenger(Entity bukkit) {
        for (CustomArmorStand as : this.main.passengers) if (as != null && as.getHandle().passenger != null && as.getHandle().passenger.getBukkitEntity().equals(bukkit)) return true;
        return false;
    }
    
    @Override
    public boolean damageEntity(DamageSource damagesource, float f) {
        // Seats ignore suffocation outright, since they sit inside the vehicle's space.
        if (damagesource == DamageSource.STUCK && !this.getCustom().isMain()) return false;
        else if (this.isInvulnerable(damagesource)) {
            // Seats are always invulnerable, so this is how a hit on a seat reaches the main
            // vehicle; the seat itself still returns false.
            if (!this.getCustom().isMain() && this.main != null) this.main.damageEntity(damagesource, f);
            
            return false;
        } else if (!this.world.isClientSide && (!this.dead)) {
            // Projectile-style damage from a rider of this vehicle, or from one of its seat
            // wrappers, is dropped.
            if (damagesource instanceof EntityDamageSourceIndirect && damagesource.getEntity() != null && (this.main.passengers.contains(damagesource.getEntity()) || this.hasPassenger(damagesource.getEntity().getBukkitEntity()))) return false;
            
            // A creative attacker skips the shield logic and, below, kills the vehicle at once.
            boolean isCreative = (damagesource.getEntity() instanceof EntityHuman && (((EntityHuman) damagesource.getEntity()).abilities.canInstantlyBuild));
            // Damage is applied only while the invulnerability timer set at the end of this block
            // has run out.
            if (!isCreative && this.noDamageTicks <= 0) {
                Set<EnumCarPart> parts = new HashSet<>();
                for (EnumCarPart part : EnumCarPart.values()) {
                    // A part shields only if its config enables "shield.from.<source>" (default
                    // true) and it still has health; HELMET is excluded because its slot holds the
                    // vehicle's health.
                    if (part != EnumCarPart.HELMET && part != EnumCarPart.ACCESSORY_LEFT_ARM && this.getCustom().getConfig(part).getBoolean("shield.from." + damagesource.p(), true) && this.customPartHealths[part.ordinal()] > 0.0F) parts.add(part);
                }
                
                // Shielding parts share the damage evenly before the rest reaches the vehicle's health.
                float partCount = parts.size();
                // Example, assuming each event passes on the offered amount: f = 10, parts A at 2
                // and B at 10. A is offered min(5, 2) = 2, breaks, f becomes 8 and partCount 1; B
                // is then offered min(8, 10) = 8, leaving B at 2 and 0 for the vehicle.
                boolean anyDamaged = false;
                boolean anyBroken = false;
                for (EnumCarPart part : parts) {
                    // The share is worked out from the damage still left and the parts not yet
                    // broken, so later parts absorb what a broken part could not; the order
                    // follows the HashSet.
                    float dam = Math.min(f / partCount, this.customPartHealths[part.ordinal()]);
                    AccessoryTakeDamageEvent event = new AccessoryTakeDamageEvent(this.main.getCustom(), part, (int) partCount, dam, f);
                    Bukkit.getPluginManager().callEvent(event);
                    
                    if (!event.isCancelled()) {
                        // The subtracted amount is what the event reports after listeners have
                        // run, not the share first offered; a cancelled event leaves this part and
                        // f unchanged.
                        float damage = event.getDeflectedDamage();
                        this.customPartHealths[part.ordinal()] -= damage;
                        // f cannot go below zero even when a listener reports more than the
                        // remaining damage.
                        f -= Math.min(damage, f);
                        
                        if (this.customPartHealths[part.ordinal()] <= 0.0F) {
                            anyBroken = true;
                            this.makeSound(this.bp(), this.bB(), this.bC());
                            AccessoryBreakEvent event2 = new AccessoryBreakEvent(this.main.getCustom(), part);
                            Bukkit.getPluginManager().callEvent(event2);
                            
                            String msg;
                            if ((msg = this.getCustom().getConfig(part).getString("broken")) != null) {
                                for (Entity bukkit : this.getCustom().getPassengers()) {
                                    if (bukkit != null && bukkit.getPassenger() instanceof Player) {
                                        msg = msg.replaceAll("\\{name\\}", this.getCustom().getConfig(part).getString("name", "Craftmoto add-on"));
                                        bukkit.getPassenger().sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
                                    }
                                }
                            }
                            
                            // A broken part is removed by setting an empty part name; the message
                            // above is sent only to riders that are players, with {name} replaced
                            // from the part config.
                            this.getCustom().setCustomPart(part, "");
                            // Decreasing the count makes the parts after this one share the
                            // remainder among fewer parts.
                            partCount--;
                            
                        } else anyDamaged = true;
                    }
                }
                
                if (anyBroken) this.world.broadcastEntityEffect(this, (byte) 30);
                if (anyDamaged) this.world.broadcastEntityEffect(this, (byte) 29);
                
                // Whatever the shields did not absorb comes off the vehicle's health.
                this.setHealth(this.getHealth() - f);
                // Keeps the HELMET slot equal to the health, so the regeneration in t_ starts from
                // the damaged value.
                this.customPartHealths[EnumCarPart.HELMET.ordinal()] = this.getHealth();
                this.lastDamage = f;
                // Starts the invulnerability window that the noDamageTicks check above waits out.
                this.noDamageTicks = this.maxNoDamageTicks;
            }
            
            // A creative hit, or health at or below zero, kills the vehicle; otherwise hurt
            // feedback is broadcast and the hit sound played.
            if (isCreative || this.getHealth() <= 0.0F) {
                this.makeSound(this.bp(), this.bB(), this.bC());
                this.die(damagesource);
                
            } else {
                this.world.broadcastEntityEffect(this, (byte) 32);
                this.world.broadcastEntityEffect(this, (byte) 2);
                this.makeSound(this.bo(), this.bB(), this.bC());
            }
            return true;
        } else return true;
    }
    
    @Override
    public void die(DamageSource damagesource) {
        // A main vehicle with an owner is first offered to GarageManager.store; if that returns
        // true, nothing else happens here and the callback later marks the entity dead. Entities
        // tagged with despawnTest metadata skip this.
        if (this.main != null && this.getCustom().isMain() && this.owner != null && !this.dead && !this.getBukkitEntity().hasMetadata("despawnTest")) if (GarageManager.store(this.owner, "death", this.getCustom(), new GarageManager.GarageCallback() {

            @Override
            public void call() {
                EntityVehicle.this.dead = true;
            }
        })) return;
        // The death event carries the drops worked out for the vehicle before the seats are
        // removed.
        CraftEventFactory.callEntityDeathEvent(this, EntityCommon.getDrops(this.getCustom()));
        // Each seat is set to zero health and killed with the same source, and passing null uses
        // the sourceless die.
        for (CustomArmorStand as : this.passengers) if (as != null) {
            as.getHandle().setHealth(0.0F);
            if (damagesource == null) as.getHandle().die();
            else as.getHandle().die(damagesource);
        } this.passengers.clear();
        
        // Clearing main makes any seat still ticking mark itself dead at the top of t_ or g.
        this.main = null;
        if (damagesource == null) super.die();
        else super.die(damagesource);
    }
    
    @Override
    public void die() {
        // The sourceless death goes through die(null), so the garage check and seat cleanup run
        // for it as well.
        this.die(null);
    }
    
    @Override
    public void mount(net.minecraft.server.v1_8_R2.Entity entity)
    {
        // A living entity in water is refused when EntityCommon.p returns true for it; otherwise
        // mounting proceeds as normal.
        if (entity instanceof EntityLiving && entity.a(Material.WATER) && EntityCommon.p(this.getCustom(), (LivingEntity) entity.getBukkitEntity(), null)) return;
        
        super.mount(entity);
    }
    
    public String getName() {
        // Falls back to the config's name, default "Vehicle", and returns null when there is no
        // car config.
        if (this.hasCustomName()) return this.getCustomName();
        else return this.getCustom().getCarConfig() == null ? null : this.getCustom().getCarConfig().getString("name", "Vehicle");
    }
    
    @Override
    public void t_() {
        this.world.methodProfiler.a("entityCraftmotoTick");
        // A seat whose main vehicle is gone or dead marks itself dead and does nothing more; every
        // return path calls methodProfiler.b() to close the section opened above.
        if (this.main == null || this.main.dead) {
            this.dead = true;
            this.world.methodProfiler.b();
            
        } else {
            // Motion before this tick is kept so the speed-threshold check can compare squared
            // speeds before and after movement.
            double motX = this.motX;
            double motY = this.motY;
            double motZ = this.motZ;
            
            // Reloading waits until the entity is valid; until it is done, the deferred inventory
            // load below is held back.
            if (this.waitForValidation && this.getCustom().isMain() && this.valid) {
                this.getCustom().reload(EnumCarPart.values());
                this.waitForValidation = false;
            }
            
            if (this.waitForLoad != null && !this.waitForValidation) this.loadLater();
            
            if (this.getCustom().isMain()) {
                // When doUnoccupied returns true, the rest of the main vehicle's tick, including
                // movement, is skipped for this tick.
                if (EntityCommon.doUnoccupied(this.getCustom(), this.passenger == null)) {
                    this.world.methodProfiler.b();
                    return;
                }
                // The status is taken before moving, so slowDown sees both the previous and the
                // current surroundings.
                this.lastStatus = this.generalStatus;
                this.generalStatus = this.getStatus();
                
                // Base tick first, then gravity and friction, then the move with the changed
                // motion.
                super.t_();
                this.slowDown();
                this.move(this.motX, this.motY, this.motZ);
                // Moving can kill the vehicle through a fall or a collision, which sets main to
                // null, so nothing after this may run.
                if (this.main == null) { // it died while moving: the fall or a collision killed it
                    this.world.methodProfiler.b();
                    return;
                }
            	// Parts are reloaded when the speed crosses a configured threshold between the old
            	// and new squared speeds.
            	if (Utils.crossesSpeedThresholds(this.getCustom(), motX * motX + motY * motY + motZ * motZ, this.motX * this.motX + this.motY * this.motY + this.motZ * this.motZ)) this.getCustom().reload(EnumCarPart.values());
                
            } else super.t_();
            
            this.checkBlockCollisions();
            
            // For non-display entities, the box is grown by 0.2 horizontally and shrunk by 0.01
            // vertically, so blocks just above or below do not add contacts.
            if (!this.display) {
                // The vehicle itself, this seat's rider, its other seats and anything riding them
                // are skipped.
                for (net.minecraft.server.v1_8_R2.Entity entity : this.world.getEntities(this, this.getBoundingBox().grow( 0.20000000298023224D, -0.009999999776482582D, 0.20000000298023224D))) {
                    if (!this.main.equals(entity) && !entity.equals(this.passenger) && (!(entity instanceof EntityVehicle) || !this.main.passengers.contains(((EntityVehicle) entity).getCustom())) && !this.hasPassenger(entity.getBukkitEntity())) {
                        // An empty seat with pickup enabled for players or mobs, per seat number,
                        // takes the entity as its rider instead of hitting it.
                        if (this.passenger == null && AddonManager.combine(this.getCustom(), "seats.pickup_" + (entity.getBukkitEntity() instanceof Player ? "players" : "mobs") + ".seat" + this.getCustom().getSeat(), false, false, AddonManager.OR_C)) {
                            this.getBukkitEntity().setPassenger(entity.getBukkitEntity());
                            
                        } else {
                            // Contact hurts only when the main vehicle's squared speed is above
                            // 0.16, that is faster than 0.4 blocks per tick.
                            if ((this.main.motX * this.main.motX + this.main.motY * this.main.motY + this.main.motZ * this.main.motZ) > 0.16D) {
                                // Damage is the sum of the addons' "damage" values and is credited
                                // to the main vehicle's rider when there is one.
                                float f = AddonManager.combine(this.getCustom(), "damage", 1, 0, AddonManager.SUM_C).floatValue();
                                if (this.main.passenger instanceof EntityPlayer) entity.damageEntity(DamageSource.playerAttack((EntityHuman) this.main.passenger), f);
                                else if (this.main.passenger instanceof EntityLiving) entity.damageEntity(DamageSource.mobAttack((EntityLiving) this.main.passenger), f);
                                else entity.damageEntity(DamageSource.GENERIC, f);
                            }
                            
                            if (this.main != null && AddonManager.combine(this.getCustom(), "move.collide_with_mobs", false, false, AddonManager.OR_C)) this.main.collide(entity);
                        }
                    }
                }
                
                // Fuel bookkeeping runs on every non-display entity, seats included.
                EntityCommon.fuelUpdate(this.getCustom());
            }
            
            // Only player riders fire control actions, meaning spacebar, sprint and strafe keys.
            if (this.passenger instanceof EntityPlayer) {
                
                this.doJumpFunctions((EntityPlayer) this.passenger);
                this.doSprintFunctions((EntityPlayer) this.passenger);
                // A nonzero aZ picks the action side: a positive value uses side 0, the left keys,
                // and a negative value side 1, the right keys.
                if (((EntityPlayer) this.passenger).aZ != 0) this.doASFunctions((EntityPlayer) this.passenger, ((EntityPlayer) this.passenger).aZ > 0 ? 0 : 1);
            }
            
            if (getCustom().isMain()) {
                // Solar charging works only while the light level at the vehicle's position
                // reaches the configured minimum.
                if (AddonManager.combine(this.getCustom(), "fuel.solar_panels.enabled", false, false, AddonManager.OR_C) && this.getWorld().getLightLevel(new BlockPosition(this.locX, this.locY, this.locZ)) >= AddonManager.combine(this.getCustom(), "fuel.solar_panels.light", 0, 0, AddonManager.SUM_C).intValue()) {
                    int fuel = AddonManager.combine(this.getCustom(), "fuel.burn_time", 0, 0, AddonManager.SUM_C).intValue();
                    // Example: burn_time 200, rate 5 gives ceil(200 × 5 / 100) = 10 ticks added,
                    // but burnout is capped at ticksLived + 200, one full tank ahead.
                    int left = (int) Math.ceil(fuel * AddonManager.combine(this.getCustom(), "fuel.solar_panels.rate", 0, 0, AddonManager.SUM_C).doubleValue() / 100.0D);
                    this.main.fuelBurnout = Math.min(this.main.ticksLived + fuel, this.main.fuelBurnout + left);
                }
                
                EntityCommon.showFuel(this.getCustom(), false);
                // Docking decides whether the vehicle's own riders may steer this tick; g reads
                // ownControl.
                this.ownControl = EntityCommon.updateDocking(this.getCustom(), dockedPorts.entrySet().iterator());
                
                for (CustomArmorStand as : this.passengers) updatePassenger(as);
                
                // Sums current shield health and the configured maximum across parts, left arm
                // excluded, for the health display.
                float health = 0.0F;
                float maxshield = 0.0F;
                for (int i = 0; i < this.customPartHealths.length; i++) {
                    EnumCarPart part = EnumCarPart.fromOrdinal(i);
                    if (part == EnumCarPart.ACCESSORY_LEFT_ARM) continue;
                    
                    FileConfiguration f = this.getCustom().getConfig(part);
            		maxshield += f.getDouble("shield.health", 0.0D);
                    // Regeneration adds regen_speed per tick up to shield.health; for the HELMET
                    // slot the new value is copied into the vehicle's health, keeping the two in
                    // step.
                    if (this.customPartHealths[i] < f.getDouble("shield.health", 0.0D)) {
                        this.customPartHealths[i] += (float) f.getDouble("shield.regen_speed", 0.0D);
                        this.customPartHealths[i] = Math.min(this.customPartHealths[i], (float) f.getDouble("shield.health"));
                        
                        if (!this.dead && this.getHealth() > 0) if (i == EnumCarPart.HELMET.ordinal()) this.setHealth(this.customPartHealths[i]);
                    }
                    
                    health += this.customPartHealths[i];
                    
                } if (!this.display && maxshield > 0.0F && AddonManager.combine(this.getCustom(), "appearance.show_health", false, false, AddonManager.OR_C)) EntityCommon.healthUpdate(this.getCustom(), health / maxshield);
                
                // Idle sounds play only while fuelled and nearly stopped (squared speed under
                // 0.01); frequencies below 1 are raised to 1 to avoid modulo by zero.
                if (!this.display) {
                    for (EnumCarPart part : EnumCarPart.values()) {
                        if (part == EnumCarPart.ACCESSORY_LEFT_ARM) continue;
                        
                        FileConfiguration f = this.getCustom().getConfig(part);
                        
                        if (this.fuelled && f.isSet("sound.idle.sound") && this.ticksLived % Math.max(1, f.getInt("sound.idle.frequency", 20)) == 0 && (this.main.motX * this.main.motX + this.main.motY * this.main.motY + this.main.motZ * this.main.motZ) < 0.01D) EntityCommon.playSound(this.getCustom(), f.getString("sound.idle.sound"));
                        if (this.fuelled && f.isSet("effect.type") && this.ticksLived % Math.max(1, f.getInt("effect.frequency", 20)) == 0) this.playEffect("", f);
                        
                        // Hurt effects start once health drops to or below health_cutoff; an
                        // unknown effect name throws IllegalArgumentException and is ignored.
                        if (f.isSet("effect.hurt.type") && this.getHealth() > 0 && this.getHealth() <= f.getDouble("effect.hurt.health_cutoff") && this.ticksLived % Math.max(1, f.getInt("effect.hurt.frequency", 20)) == 0) try {
                            Effect ef = Effect.valueOf(f.getString("effect.hurt.type"));
                            
                            double d = f.getDouble("effect.hurt.offset.x", 0.0);
                            double d1 = f.getDouble("effect.hurt.offset.z", 0.0);
                            double d2 = f.getDouble("effect.hurt.offset.y", 0.0);
                            
                            // 0.017453292 is π/180, turning yaw degrees into radians, and
                            // 1.5707964 is π/2, a quarter turn between the two offset axes.
                            Vec3D vec3d = new Vec3D(d, 0.0D, 0.0D).b(-this.yaw * 0.017453292F - 1.5707964F);
                            Vec3D vec3d1 = new Vec3D(d1, 0.0D, 0.0D).b(-this.yaw * 0.017453292F);
                            float f1 = MathHelper.sin(this.pitch * 0.017453292F);
                            
                            // When either sine-weighted offset sum is positive, f1 becomes 0 and
                            // the full y offset is used; otherwise y is scaled by 1 − sin(pitch).
                            if (MathHelper.sin(this.yaw * 0.017453292F) * (vec3d.a + vec3d1.a) > 0.0D || MathHelper.sin(this.yaw * 0.017453292F - 1.5707964F) * (vec3d.c + vec3d1.c) > 0.0D) f1 = 0.0F;
                            
                            // The count grows as health falls: multiplier 20 at health 4 gives 5
                            // effects, and the loop stops at 1000.
                            int amount = (int) (f.getDouble("effect.hurt.amount_multiplier") / this.getHealth());
                            for (int i = 0; i < Math.min(1000, amount); i++) this.getBukkitEntity().getWorld().playEffect(new Location(this.getBukkitEntity().getWorld(), this.locX + vec3d.a + vec3d1.a, this.locY + d2 * (1.0F - f1), this.locZ + vec3d.c + vec3d1.c), ef, f.get("effect.hurt.data"));

                        } catch (IllegalArgumentException e) { /* do nothing */ }
                        
                    }
                }
            }
            
            this.world.methodProfiler.b();
        }
    }
    
    public void updatePassenger(CustomArmorStand as) {
        this.updatePassenger(as, -1);
    }
    
    public double[] getLocationOf(int seat, CustomArmorStand as, int count) {
        if (this.main == null) return new double[3];
        // With no main vehicle the result is the origin; otherwise EntityCommon computes it with a
        // fixed 6.2 × 0.25 = 1.55 value.
        return EntityCommon.getLocationOf(this.getCustom(), seat, count, 6.2F * 0.25F, 0.0);
    }
    
    public void updatePassenger(CustomArmorStand as, int count) {
    	EntityCommon.updatePassenger(this.getCustom(), as, count);
    }
    
    /**
     * Remembers whether jump was held last tick, so a negative spacebar cooldown can fire once per
     * press.
     */
    private boolean jumpPressed = false;
    
    private void doSprintFunctions(EntityPlayer entityhuman) {
        
        // Sprint actions fire only while the rider is sprinting, and the cooldown is read per seat
        // number.
        if (entityhuman.isSprinting()) {
            int temp = this.sprintDelay;
            int scd = AddonManager.combine(this.getCustom(), "seats.control.seat" + this.getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
            // A negative cooldown allows one use ever, because after the first use the delay is no
            // longer Integer.MIN_VALUE; a cooldown of 20 last used at tick 100 blocks until tick
            // 120.
            if (this.sprintDelay != Integer.MIN_VALUE && (scd < 0 || this.main.ticksLived - this.sprintDelay < scd)) return;
            // The cooldown starts before the event so listeners see it; a cancelled event puts
            // back the old value so the attempt costs nothing.
            this.sprintDelay = this.main.ticksLived;
            
            // Only actions that parse to a known EnumVehicleAction raise a cancellable event; any
            // action string, parsed or not, is still handed to doActions.
            String action = AddonManager.combine(this.getCustom(), "seats.control.seat" + this.getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
            PlayerUseVehicleActionEvent.EnumVehicleAction parsed = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(action);
            
            if (parsed != null) {
                PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent((Player) entityhuman.getBukkitEntity(), this.getCustom(), parsed);
                Bukkit.getPluginManager().callEvent(event);
                if (event.isCancelled()) {
                    this.sprintDelay = temp;
                    return;
                }
            }
            
            EntityCommon.doActions(this.getCustom(), (Player) entityhuman.getBukkitEntity(), action, "control");
        }
    }

    /**
     * Separate cooldowns for side 0 (left) and side 1 (right), with Integer.MIN_VALUE meaning
     * unused.
     */
    private int[] ASDelay = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
    private void doASFunctions(EntityPlayer entityhuman, int side) {
        
        if (entityhuman.isSprinting()) {
            int temp = this.ASDelay[side];
            int scd = AddonManager.combine(this.getCustom(), "seats." + (side == 0 ? "left" : "right") + ".seat" + this.getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
            // The same cooldown rule as sprint, on keys named "left" or "right" for the given
            // side.
            if (this.ASDelay[side] != Integer.MIN_VALUE && (scd < 0 || this.main.ticksLived - this.ASDelay[side] < scd)) return;
            this.ASDelay[side] = this.main.ticksLived;
            
            String action = AddonManager.combine(this.getCustom(), "seats." + (side == 0 ? "left" : "right") + ".seat" + this.getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
            PlayerUseVehicleActionEvent.EnumVehicleAction parsed = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(action);
            if (parsed != null) {
                PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent((Player) entityhuman.getBukkitEntity(), this.getCustom(), parsed);
                Bukkit.getPluginManager().callEvent(event);
                if (event.isCancelled()) {
                    this.ASDelay[side] = temp;
                    return;
                }
            }
            EntityCommon.doActions(this.getCustom(), (Player) entityhuman.getBukkitEntity(), action, side == 0 ? "left" : "right");
        }
    }
    
    private void doJumpFunctions(EntityPlayer entityhuman) {
        boolean wasPressed = this.jumpPressed;
        int temp = this.jumpDelay;
        
        try {
            // The jump state comes from Main.nms.jump(); when it is false the pressed flag clears,
            // and any exception while reading it skips the tick.
            if (!Main.nms.jump().getBoolean(entityhuman)) {
                if (this.jumpPressed) this.jumpPressed = false;
                return;
            }
            
        } catch (Exception e) {
            return;
        }
        
        int scd = AddonManager.combine(this.getCustom(), "seats.spacebar.seat" + this.getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
        // Blocked while the cooldown runs and either it is non-negative or the key is still held;
        // with a negative cooldown, releasing and pressing again fires at once.
        if ((this.jumpDelay != Integer.MIN_VALUE && (scd < 0 || this.main.ticksLived - this.jumpDelay < scd)) && (scd >= 0 || this.jumpPressed)) return;
        this.jumpDelay = this.main.ticksLived;
        this.jumpPressed = true;
        
        String action = AddonManager.combine(this.getCustom(), "seats.spacebar.seat" + this.getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
        PlayerUseVehicleActionEvent.EnumVehicleAction parsed = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(action);
        if (parsed != null) {
            PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent((Player) entityhuman.getBukkitEntity(), this.getCustom(), parsed);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                // Cancelling restores both the pressed flag and the delay, so the press can fire
                // again on the next tick.
                this.jumpPressed = wasPressed;
                this.jumpDelay = temp;
                return;
            }
        }
        EntityCommon.doActions(this.getCustom(), (Player) entityhuman.getBukkitEntity(), action, "spacebar");
    }
    
    protected void playEffect(String prefix, ConfigurationSection... section) {
        // A non-empty prefix gets a dot so keys read "effect.<prefix>.type"; an empty prefix gives
        // "effect.type".
        if (!prefix.isEmpty()) prefix += ".";
        
        try {
            // With a section passed, all values come from its first element; without one they come
            // from the addons, types as strings and numbers summed. An unknown effect name ends
            // the method silently.
            Effect ef = Effect.valueOf(section.length == 0 ? AddonManager.combine(this.getCustom(), "effect." + prefix + "type", "", "", AddonManager.STR_C) : section[0].getString("effect." + prefix + "type"));
            
            double d = section.length == 0 ? AddonManager.combine(this.getCustom(), "effect." + prefix + "offset.x", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "offset.x", 0.0);
            double d1 = section.length == 0 ? AddonManager.combine(this.getCustom(), "effect." + prefix + "offset.z", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "offset.z", 0.0);
            double d2 = section.length == 0 ? AddonManager.combine(this.getCustom(), "effect." + prefix + "offset.y", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "offset.y", 0.0);
            
            // The same yaw-based offset and pitch flattening as the hurt effect in t_.
            Vec3D vec3d = new Vec3D(d, 0.0D, 0.0D).b(-this.yaw * 0.017453292F - 1.5707964F);
            Vec3D vec3d1 = new Vec3D(d1, 0.0D, 0.0D).b(-this.yaw * 0.017453292F);
            float f1 = MathHelper.sin(this.pitch * 0.017453292F);
            
            if (MathHelper.sin(this.yaw * 0.017453292F) * (vec3d.a + vec3d1.a) > 0.0D || MathHelper.sin(this.yaw * 0.017453292F - 1.5707964F) * (vec3d.c + vec3d1.c) > 0.0D) f1 = 0.0F;
            
            // The amount is read from config again on every loop check; zero or a negative value
            // plays nothing.
            for (int i = 0; i < (section.length == 0 ? AddonManager.combine(this.getCustom(), "effect." + prefix + "amount", 0, 0, AddonManager.SUM_C).intValue() : section[0].getInt("effect." + prefix + "amount")); i++) this.getBukkitEntity().getWorld().playEffect(new Location(this.getBukkitEntity().getWorld(), this.locX + vec3d.a + vec3d1.a, this.locY + d2 * (1.0F - f1), this.locZ + vec3d.c + vec3d1.c), ef, section.length == 0 ? AddonManager.combine(this.getCustom(), "effect." + prefix + "data", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].get("effect." + prefix + "data"));

        } catch (IllegalArgumentException e) { /* do nothing */ }
    }
    
    // whether turning is blocked (EntityCommon.turn): only a human rider steers
    public boolean passB() {
        return !(this.passenger instanceof EntityHuman);
    }
    
    /**
     * Returns the rider as a plain Object.
     */
    public Object passO() {
        return this.passenger;
    }
    
    public void g(float strafe, float forward) {
        if (this.main == null || this.main.dead) {
            this.dead = true;
            return;
        }
        
        // Once burnout is reached, refuel is tried; if it returns true the vehicle is flagged
        // unfuelled and takes no input this tick.
        if (this.main.fuelBurnout <= this.main.ticksLived && EntityCommon.refuel(this.getCustom(), null)) {
            this.main.fuelled = false;
            return;
            
        } else this.main.fuelled = true;
        
        // Drive sounds play only on the main vehicle while its squared speed is at least 0.01.
        if (getCustom().isMain() && this.motX * this.motX + this.motY * this.motY + this.motZ * this.motZ >= 0.01D) for (EnumCarPart part : EnumCarPart.values()) {
            FileConfiguration f = this.getCustom().getConfig(part);
            
            if (this.fuelled && f.isSet("sound.drive.sound") && this.ticksLived % Math.max(1, f.getInt("sound.drive.frequency", 20)) == 0) EntityCommon.playSound(this.getCustom(), f.getString("sound.drive.sound"));
        }
        
        if (this.passenger instanceof EntityLiving) {
            
            // No input applies while docking has taken control or this seat lacks steering rights.
            if (!this.main.ownControl || !this.getCustom().hasControlOfSteering(this.getCustom().getSeat())) return;
            boolean wasd = AddonManager.combine(this.getCustom(), "move.strafe.as_wasd", false, false, AddonManager.OR_C);
            // With WASD strafing on, the strafe input turns the vehicle below instead of the
            // default turn.
            if (!wasd) EntityCommon.turn(this.getCustom());
            
            // The main vehicle's S is set from the summed "move.climb" addon values on each
            // controlled tick.
            this.main.S = AddonManager.combine(this.getCustom(), "move.climb", 0.0D, 0.0D, AddonManager.SUM_C).floatValue();
            
            EntityLiving entityliving = (EntityLiving) this.passenger;
            float cos = MathHelper.cos(this.main.yaw * 0.017453292F);
            
            // Reverse flags flip the sign of forward and vertical thrust.
            int forwardSign = (AddonManager.combine(this.getCustom(), "move.normal.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1);
            int verticalSign = (AddonManager.combine(this.getCustom(), "move.vertical.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1);
            
            double normalForce = AddonManager.combine(this.getCustom(), "move.normal.max_acceleration", 0.0D, 0.0D, AddonManager.SUM_C).doubleValue();
            double sideForce = AddonManager.combine(this.getCustom(), "move.strafe.max_acceleration", 0.0D, 0.0D, AddonManager.SUM_C).doubleValue();
            // A negative ba applies the backwards multiplier.
            if (entityliving.ba < 0.0f) normalForce *= AddonManager.combine(this.getCustom(), "move.multipliers.backwards", 1.0D, 1.0D, AddonManager.MULT_C).doubleValue();
            
            // A boost scales both forces and lasts boost[1] ticks; when that count reaches zero
            // the multiplier returns to 1.0.
            normalForce *= this.main.boost[0];
            sideForce *= this.main.boost[0];
            if (this.main.boost[1] > 0) {
                this.main.boost[1]--;
                
            } else this.main.boost[0] = 1.0D;
            
            String movementType = "";
            
            // Both kinds of underwater status share "underwater"; any other status leaves the key
            // as "move.multipliers." with an empty suffix.
            switch (this.main.generalStatus) {
                
            case IN_AIR:
                movementType = "in_air"; break;
                
            case IN_WATER:
                movementType = "in_water"; break;
                
            case ON_LAND:
                movementType = "on_land"; break;
                
            case UNDER_FLOWING_WATER:
            case UNDER_WATER:
                movementType = "underwater"; break;
                
            default: break;
            }
            
            normalForce *= AddonManager.combine(this.getCustom(), "move.multipliers." + movementType, 1.0D, 1.0D, AddonManager.MULT_C).doubleValue();
            sideForce *= AddonManager.combine(this.getCustom(), "move.multipliers." + movementType, 1.0D, 1.0D, AddonManager.MULT_C).doubleValue();
            
            float sinPitch = MathHelper.sin(this.main.pitch * 0.017453292F);
            float sinYaw = MathHelper.sin(-this.yaw * 0.017453292F);
            // Without VTOL, thrust follows yaw horizontally and pitch vertically; at yaw 0, sin is
            // 0 and cos is 1, so motZ gains ba × force.
            if (!this.main.vtol) {
                this.main.motX += (forwardSign * MathHelper.sin(-this.main.yaw * 0.017453292F) * entityliving.ba * normalForce);
                this.main.motY -= (verticalSign * sinPitch * entityliving.ba * normalForce);
                this.main.motZ += (forwardSign * cos * entityliving.ba * normalForce);
                
            } else if (entityliving.ba != 0) {
                // VTOL thrust takes ba's sign and splits by pitch: at pitch 0, cos is 1 and sin is
                // 0, so it all goes into motY.
                double verticalForce = AddonManager.combine(this.getCustom(), "move.vertical.max_acceleration", 0.0D, 0.0D, AddonManager.SUM_C).doubleValue();
                verticalForce = Math.copySign(verticalForce, entityliving.ba) * AddonManager.combine(this.getCustom(), "move.fly_multipliers." + movementType, 1.0D, 1.0D, AddonManager.MULT_C).doubleValue();
                
                float cosPitch = MathHelper.cos(this.pitch * 0.017453292F);
                this.main.motY += (cosPitch * verticalForce);
                this.main.motX += (sinYaw * sinPitch * verticalForce);
                this.main.motZ += (cos * sinPitch * verticalForce);
            }
            
            // Strafe pushes at right angles to the forward direction using aZ, or is passed to
            // turnWasd when WASD strafing is on.
            if (AddonManager.combine(this.getCustom(), "move.strafe.enabled", false, false, AddonManager.OR_C)) {
                int strafeSign = (AddonManager.combine(this.getCustom(), "move.strafe.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1);
                
                if (!wasd) {
                    this.main.motZ -= (strafeSign * sinYaw * entityliving.aZ * sideForce);
                    this.main.motY -= (verticalSign * sinPitch * entityliving.aZ * sideForce);
                    this.main.motX += (strafeSign * cos * entityliving.aZ * sideForce);
                
                } else EntityCommon.turnWasd(this.getCustom(), strafeSign * sideForce * entityliving.aZ);
            }
        }
    }
    
    /**
     * Checks in order: fully submerged, then a water surface above the bottom (IN_WATER), then
     * touching ground with positive friction (ON_LAND), else IN_AIR.
     */
    private EntityCommon.EnumStatus getStatus() {
        EntityCommon.EnumStatus exact = this.getPositionStatus();
        if (exact != null) {
            // When submerged, the highest source is set from the box's e value.
            this.highestSourceY = this.getBoundingBox().e;
            return exact;
            
        } else if (this.shouldFloatUp()) return EntityCommon.EnumStatus.IN_WATER;
        
        else {
            // With no touching block, getFriction returns 0/0, which is NaN, fails f > 0 and so
            // counts as IN_AIR.
            float f = this.getFriction();
            
            if (f > 0.0F) {
                this.feltFriction = f;
                return EntityCommon.EnumStatus.ON_LAND;
            }
            
            else return EntityCommon.EnumStatus.IN_AIR;
        }
    }
    
    /**
     * Gives the water height within a block: 1.0 when the LEVEL bits masked with 7 are zero and
     * water lies above, otherwise 1 − BlockFluids.b(level).
     */
    private static float getFluidHeight(IBlockData iblockdata, IBlockAccess iblockaccess, BlockPosition blockposition) {
        int i = iblockdata.get(BlockFluids.LEVEL);
        return (i & 7) == 0 && iblockaccess.getType(blockposition.up()).getBlock().getMaterial() == Material.WATER ? 1.0F : 1.0F - BlockFluids.b(i);
    }
    
    private float floatPos() {
        AxisAlignedBB axisalignedbb = this.getBoundingBox();
        
        // Scans block layers from floor(e) up to, but not including, MathHelper.f(e − yMotion),
        // across the box's columns.
        int i = MathHelper.floor(axisalignedbb.a);
        int j = MathHelper.f(axisalignedbb.d);
        int k = MathHelper.floor(axisalignedbb.e);
        int l = MathHelper.f(axisalignedbb.e - yMotion);
        int i1 = MathHelper.floor(axisalignedbb.c);
        int j1 = MathHelper.f(axisalignedbb.f);
        
        // With an empty column range lastK stays −1; if every layer is full water the result is l
        // + 1.
        int lastK = -1;
        
        for (int k1 = k; k1 < l; k1++) {
            float f = 0.0F;
            
            for (int l1 = i; l1 < j; l1++) {
                
                for (int i2 = i1; i2 < j1; i2++) {
                    lastK = k1;
                    BlockPosition blockposition = new BlockPosition(l1, k1, i2);
                    IBlockData iblockdata = this.world.getType(blockposition);
                    
                    if (iblockdata.getBlock().getMaterial() == Material.WATER)
                        f = Math.max(f, getFluidHeight(iblockdata, this.world, blockposition));
                    
                    if (f >= 1.0F)
                        break;
                }
            }
            
            // The first layer whose highest water is below a full block gives the surface: that
            // layer plus its fraction.
            if (f < 1.0F) {
                return lastK + f;
            }
        }
        
        return l + 1;
    }
    
    /**
     * Averages frictionFactor over blocks whose box meets a 0.001-thick slab at the entity's b
     * level; friction 0.6 and 0.98 average to 0.79.
     */
    private float getFriction() {
        AxisAlignedBB axisalignedbb = this.getBoundingBox();
        // The slab spans b − 0.001 to b with the box's horizontal extent.
        AxisAlignedBB axisalignedbb1 = new AxisAlignedBB(axisalignedbb.a, axisalignedbb.b - 0.001D, axisalignedbb.c, axisalignedbb.d, axisalignedbb.b, axisalignedbb.f);
        // The search area reaches one block past the box on each side and in height.
        int i = MathHelper.floor(axisalignedbb.a) - 1;
        int j = MathHelper.f(axisalignedbb.d) + 1;
        int k = MathHelper.floor(axisalignedbb.b) - 1;
        int l = MathHelper.f(axisalignedbb.e) + 1;
        int i1 = MathHelper.floor(axisalignedbb.c) - 1;
        int j1 = MathHelper.f(axisalignedbb.f) + 1;
        float f = 0.0F;
        int k1 = 0;
        
        for (int l1 = i; l1 < j; ++l1) {
            
            for (int i2 = i1; i2 < j1; ++i2) {
                // j2 counts how many of the two horizontal edges a column lies on; corner columns
                // (2) are skipped, and edge columns skip the first and last layers.
                int j2 = (l1 == i || l1 == j - 1) ? 1 : 0;
                j2 += (i2 == i1 || i2 == j1 - 1) ? 1 : 0;
                
                if (j2 != 2) for (int k2 = k; k2 < l; ++k2) {
                    
                    if (j2 <= 0 || k2 != k && k2 != l - 1) {
                        BlockPosition blockposition = new BlockPosition(l1, k2, i2);
                        IBlockData iblockdata = this.world.getType(blockposition);
                        AxisAlignedBB axisalignedbb2;
                        
                        // Null block data, a null block or no collision box from the block's
                        // a(...) adds nothing.
                        if (iblockdata != null && iblockdata.getBlock() != null && (axisalignedbb2 = iblockdata.getBlock().a(this.world, blockposition, iblockdata)) != null && axisalignedbb2.b(axisalignedbb1)) {
                            f += iblockdata.getBlock().frictionFactor;
                            ++k1;
                        }
                    }
                }
            }
        }
        
        // k1 counts matched blocks, so the result is their mean friction.
        return f / k1;
    }
    
    /**
     * Returns true when a water surface in the layers at the box's b level lies above b, and
     * records the highest such surface Y.
     */
    private boolean shouldFloatUp() {
        AxisAlignedBB axisalignedbb = this.getBoundingBox();
        int i = MathHelper.floor(axisalignedbb.a);
        int j = MathHelper.f(axisalignedbb.d);
        int k = MathHelper.floor(axisalignedbb.b);
        int l = MathHelper.f(axisalignedbb.b + 0.001D);
        int i1 = MathHelper.floor(axisalignedbb.c);
        int j1 = MathHelper.f(axisalignedbb.f);
        boolean flag = false;
        // Reset here so only water found in this scan sets highestSourceY.
        this.highestSourceY = Double.MIN_VALUE;
        
        for (int k1 = i; k1 < j; ++k1) {
            
            for (int l1 = k; l1 < l; ++l1) {
                
                for (int i2 = i1; i2 < j1; ++i2) {
                    BlockPosition blockposition = new BlockPosition(k1, l1, i2);
                    IBlockData iblockdata = this.world.getType(blockposition);
                    
                    if (iblockdata.getBlock().getMaterial() == Material.WATER) {
                        // The surface is the block's Y plus its fluid height.
                        float f = blockposition.getY() + getFluidHeight(iblockdata, this.world, blockposition);
                        this.highestSourceY = Math.max(f, this.highestSourceY);
                        flag |= axisalignedbb.b < f;
                    }
                }
            }
        }
        
        return flag;
    }
    
    /**
     * Returns UNDER_FLOWING_WATER on the first covering water block with a nonzero level,
     * UNDER_WATER if only level-0 water covers, or null if none.
     */
    @Nullable
    private EntityCommon.EnumStatus getPositionStatus() {
        AxisAlignedBB axisalignedbb = this.getBoundingBox();
        // The test point is 0.001 above e, so water must lie above that point to count.
        double d0 = axisalignedbb.e + 0.001D;
        int i = MathHelper.floor(axisalignedbb.a);
        int j = MathHelper.f(axisalignedbb.d);
        int k = MathHelper.floor(axisalignedbb.e);
        int l = MathHelper.f(d0);
        int i1 = MathHelper.floor(axisalignedbb.c);
        int j1 = MathHelper.f(axisalignedbb.f);
        boolean flag = false;
        
        for (int k1 = i; k1 < j; ++k1) {
            
            for (int l1 = k; l1 < l; ++l1) {
                
                for (int i2 = i1; i2 < j1; ++i2) {
                    BlockPosition blockposition = new BlockPosition(k1, l1, i2);
                    IBlockData iblockdata = this.world.getType(blockposition);
                    
                    if (iblockdata.getBlock().getMaterial() == Material.WATER && d0 < blockposition.getY() + getFluidHeight(iblockdata, this.world, blockposition)) {
                        if (iblockdata.get(BlockFluids.LEVEL).compareTo(0) != 0) {
                            return EntityCommon.EnumStatus.UNDER_FLOWING_WATER;
                        }
                        
                        flag = true;
                    }
                }
            }
        }
        
        return flag ? EntityCommon.EnumStatus.UNDER_WATER : null;
    }
    
    /**
     * Custom gravity replaces the default of about −0.04 per tick when use_custom is set by any
     * addon.
     */
    private double gravity() {
        if (AddonManager.combine(this.getCustom(), "move.gravity.use_custom", false, false, AddonManager.OR_C)) return AddonManager.combine(this.getCustom(), "move.gravity.custom", 0.0D, 0.0D, AddonManager.SUM_C).doubleValue();
        
        else return -0.03999999910593033D;
    }
    
    // Applies gravity, friction and buoyancy for the current surroundings.
    private void slowDown() {
        // The float offset defaults to 1.25 and sets both where the vehicle rests in water and how
        // strongly buoyancy scales.
        double grav = this.gravity();
        double airY = 0.0D;
        float waterLevel = AddonManager.combine(this.getCustom(), "move.float.offset", 1.25F, 0.0F, AddonManager.SUM_C).floatValue();
        float f = 0.05F;
        
        // The tick the vehicle drops from air into water, it is placed at the surface minus the
        // offset plus 0.101, its vertical motion stops and it counts as IN_WATER.
        if (this.lastStatus == EntityCommon.EnumStatus.IN_AIR && this.generalStatus != EntityCommon.EnumStatus.IN_AIR && this.generalStatus != EntityCommon.EnumStatus.ON_LAND) {
            this.highestSourceY = this.getBoundingBox().b + waterLevel;
            this.setPosition(this.locX, floatPos() - waterLevel + 0.101D, this.locZ);
            this.motY = 0.0D;
            this.yMotion = 0.0D;
            this.generalStatus = EntityCommon.EnumStatus.IN_WATER;
            
        } else {
            
            // f is the share of horizontal motion kept this tick: 0.9 keeps 90%. Statuses not
            // listed keep 0.05.
            switch (this.generalStatus) {
        
            case IN_AIR:
                f = AddonManager.combine(this.getCustom(), "move.friction.in_air", 0.0D, 0.0D, AddonManager.SUM_C).floatValue();
                break;
                
            case IN_WATER:
                // Buoyancy grows with depth: 2.5 below the highest source with offset 1.25 gives
                // airY 2.
                if (AddonManager.combine(this.getCustom(), "move.float.enabled", false, false, AddonManager.OR_C)) airY = (this.highestSourceY - this.getBoundingBox().b) / waterLevel;
                f = AddonManager.combine(this.getCustom(), "move.friction.in_water", 0.0D, 0.0D, AddonManager.SUM_C).floatValue();
                break;
                
            case ON_LAND:
                f = this.feltFriction;
                if (this.passenger instanceof EntityHuman) this.feltFriction /= 2.0F;
                break;
                
            // Flowing water almost cancels gravity, with −0.0007 instead of the usual pull.
            case UNDER_FLOWING_WATER:
                grav = -0.0007D;
                f = AddonManager.combine(this.getCustom(), "move.friction.underwater", 0.0D, 0.0D, AddonManager.SUM_C).floatValue();
                break;
        
            case UNDER_WATER:
                // Still water gives a small fixed lift when floating is enabled.
                if (AddonManager.combine(this.getCustom(), "move.float.enabled", false, false, AddonManager.OR_C)) airY = 0.01F;
                f = AddonManager.combine(this.getCustom(), "move.friction.underwater", 0.0D, 0.0D, AddonManager.SUM_C).floatValue();
                
            }
            
            this.motX *= f;
            this.motZ *= f;
            this.motY += grav;
            
            // Buoyancy adds 0.0615 × airY, damps vertical motion by a quarter and eases pitch
            // toward level.
            if (airY > 0.0D) {
                this.motY += 0.06153846016296973D * airY;
                this.motY *= 0.75D;
                // At motY 0.25, 1/motY is 4, so a quarter of the pitch is removed; at zero or
                // negative motY the divisor is 1 and pitch goes straight to 0.
                this.pitch += -this.pitch / Math.max(1.0D, 1.0 / this.motY);
                this.setHeadPose(new Vector3f(this.pitch, 0.0F, 0.0F));
                this.setYawPitch(this.yaw, this.pitch);
            }
        }
    }
}
