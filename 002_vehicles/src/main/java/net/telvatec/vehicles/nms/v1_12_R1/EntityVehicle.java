/*
 * Runs a multi-part vehicle built from armor-stand entities. One main entity holds the motion,
 * fuel, health and shield state, and each seat part reaches that state through its main field. NBT
 * saved by the main part is read back in a(), and B_ applies it after a reload once the entity is
 * valid. On each tick, B_ on the main part picks a terrain status, applies friction, gravity and
 * buoyancy in slowDown, then moves. a(float, float, float) adds rider-driven acceleration to the
 * main part's motion. damageEntity spreads incoming damage over shielding accessories before the
 * body takes the rest, and die() can send an owned vehicle to a garage instead of removing it.
 */
package net.telvatec.vehicles.nms.v1_12_R1;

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
import net.minecraft.server.v1_12_R1.AxisAlignedBB;
import net.minecraft.server.v1_12_R1.BlockFluids;
import net.minecraft.server.v1_12_R1.BlockPosition;
import net.minecraft.server.v1_12_R1.DamageSource;
import net.minecraft.server.v1_12_R1.Entity;
import net.minecraft.server.v1_12_R1.EntityArmorStand;
import net.minecraft.server.v1_12_R1.EntityDamageSource;
import net.minecraft.server.v1_12_R1.EntityDamageSourceIndirect;
import net.minecraft.server.v1_12_R1.EntityHuman;
import net.minecraft.server.v1_12_R1.EntityLiving;
import net.minecraft.server.v1_12_R1.EntityPlayer;
import net.minecraft.server.v1_12_R1.EnumMoveType;
import net.minecraft.server.v1_12_R1.IBlockData;
import net.minecraft.server.v1_12_R1.IEntitySelector;
import net.minecraft.server.v1_12_R1.Material;
import net.minecraft.server.v1_12_R1.MathHelper;
import net.minecraft.server.v1_12_R1.NBTTagCompound;
import net.minecraft.server.v1_12_R1.NBTTagList;
import net.minecraft.server.v1_12_R1.SoundEffect;
import net.minecraft.server.v1_12_R1.SoundEffects;
import net.minecraft.server.v1_12_R1.Vec3D;
import net.minecraft.server.v1_12_R1.Vector3f;
import net.minecraft.server.v1_12_R1.World;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_12_R1.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_12_R1.inventory.CraftItemStack;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Each instance is either the main part (getCustom().isMain()) or a seat part. Seat parts forward
 * damage, fuel checks and steering to the entity in main, so both kinds share this one class.
 */
public class EntityVehicle extends EntityArmorStand {
  public String file;
  /**
   * Both arrays are indexed by EnumCarPart ordinal. The HELMET slot of customPartHealths mirrors
   * the entity's own health: damageEntity copies health into it, and the regen loop in B_ copies
   * it back.
   */
  public String[] customParts = new String[6];
  public Float[] customPartHealths = new Float[6];
  protected Inventory inventory;
  protected CrackShot.Gun gun;
  private String cachedGun;
  protected UUID owner;
  private boolean fuelled, vtol;
  
  private boolean ownControl = true;
  protected boolean locked;
  /**
   * This is the main part, for the main part itself as well as for its seats. B_ and a(float,
   * float, float) mark this part dead when main is null or dead, and die() clears it.
   */
  protected EntityVehicle main;
  protected int seatNumber = 0;
  /**
   * Integer.MIN_VALUE means unset, so b() skips writing CustomData.
   */
  protected int data = Integer.MIN_VALUE;
  /**
   * These hold the main part's ticksLived when the action last fired. Integer.MIN_VALUE means it
   * has never fired, which skips the cooldown test.
   */
  private int jumpDelay = Integer.MIN_VALUE;
  private int sprintDelay = Integer.MIN_VALUE;
  protected boolean despawning, waitForValidation, display;
  /**
   * The compound is kept by a() until B_ has reloaded the parts. loadLater then uses it once and
   * sets it back to null.
   */
  private NBTTagCompound waitForLoad;
  /**
   * EntityCommon.updateDocking walks these entries on every tick of the main part, and its result
   * becomes ownControl.
   */
  private Map<Integer, CustomVehicle.DockingInfo> dockedPorts = new HashMap<>();
  protected List<CustomArmorStand> passengers = new ArrayList<>();
  /**
   * The fuel-out tick is measured against main.ticksLived. a(float, float, float) asks
   * EntityCommon.refuel once ticksLived reaches it, and solar charging in B_ pushes it later.
   */
  private int fuelBurnout;
  private float feltFriction;
  /**
   * boost[0] multiplies acceleration and boost[1] counts the boosted ticks left. a(float, float,
   * float) decrements the count and resets the factor to 1 once the count is 0.
   */
  private double highestSourceY, yMotion, boost[] = { 1, 0 };
  /**
   * lastStatus keeps the previous tick's status, which lets slowDown detect a drop from air into
   * water.
   */
  private EntityCommon.EnumStatus generalStatus, lastStatus;
  
  public CraftEntity getBukkitEntity() {
    // The wrapper is created on first request and reused afterwards, so getCustom() always returns
    // the same object.
    if (this.bukkitEntity == null) this.bukkitEntity = new CustomArmorStand(this.world.getServer(), this);
    return this.bukkitEntity;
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
  
  @Override
  public void f(NBTTagCompound nbttagcompound) {
    super.f(nbttagcompound);
    try {
      if (nbttagcompound.hasKey("vehicle")) getCustom().load(nbttagcompound.getString("vehicle"));
      else if (!nbttagcompound.hasKey("CustomFile")) getCustom().load(null);
      if (nbttagcompound.hasKey("Helmet")) getCustom().setCustomPart(EnumCarPart.HELMET, nbttagcompound.getString("Helmet"));
      if (nbttagcompound.hasKey("Boots")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_BOOTS, nbttagcompound.getString("Boots"));
      if (nbttagcompound.hasKey("Left arm")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_LEFT_ARM, nbttagcompound.getString("Left arm"));
      if (nbttagcompound.hasKey("Right arm")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_RIGHT_ARM, nbttagcompound.getString("Right arm"));
      if (nbttagcompound.hasKey("Chestplate")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_CHEST, nbttagcompound.getString("Chestplate"));
      if (nbttagcompound.hasKey("Leggings")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_LEGS, nbttagcompound.getString("Leggings"));
    } catch (Throwable t) {
      Main.error("Unable to load a vehicle from NBT data: " + t);
      die();
    }
  }
  
  public void b(NBTTagCompound nbttagcompound) {
    // Only the main part writes anything, not even super.b. A seat part therefore saves an empty
    // compound, which a() later removes because the CustomVehicleMain marker is missing.
    if (getCustom().isMain()) {
      super.b(nbttagcompound);
      nbttagcompound.setByte("CustomVehicleMain", (byte) 1);
      for (int i = 0; i < 6; i++) {
        // Keys are "Custom" plus the part name, with a "Health" suffix for the shield value. a()
        // reads them back using part.toString().
        if (customParts[i] != null) nbttagcompound.setString("Custom" + EnumCarPart.nameOf(i), customParts[i]);
        if (customPartHealths[i] != null) nbttagcompound.setFloat("Custom" + EnumCarPart.nameOf(i) + "Health", customPartHealths[i]);
      }
      if (file != null) nbttagcompound.setString("CustomFile", file);
      if (gun != null && gun.item != null && gun.item.hasItemMeta() && gun.item.getItemMeta().hasDisplayName()) nbttagcompound.setString("GunDisplay", gun.item.getItemMeta().getDisplayName());
      if (data != Integer.MIN_VALUE) nbttagcompound.setInt("CustomData", data);
      if (owner != null) {
        nbttagcompound.setLong("CustomVehicleOwnerUUIDLeast", owner.getLeastSignificantBits());
        nbttagcompound.setLong("CustomVehicleOwnerUUIDMost", owner.getMostSignificantBits());
      }
      if (this.locked) nbttagcompound.setBoolean("Custom0Locked", true);
      if (inventory != null) {
        NBTTagList list = new NBTTagList();
        // Empty slots are skipped, so the list is compacted. loadLater restores items by list
        // index, so a single item saved from slot 5 comes back in slot 0.
        for (ItemStack item : inventory.getContents()) if (item != null) {
          NBTTagCompound itemtag = new NBTTagCompound();
          CraftItemStack.asNMSCopy(item).save(itemtag);
          list.add(itemtag);
        }
        nbttagcompound.set("Custom0Inventory", list);
      }
      // Seat locks and inventories are keyed by passenger.getSeat(). Unlike the main inventory, an
      // empty seat list is not written.
      for (int i = 0; i < passengers.size(); i++) {
        CustomArmorStand passenger;
        if ((passenger = passengers.get(i)) != null) {
          if (passenger.getHandle().locked) nbttagcompound.setBoolean("Custom" + passenger.getSeat() + "Locked", true);
          Inventory passInv;
          if ((passInv = passenger.getInventory()) != null) {
            NBTTagList list = new NBTTagList();
            for (ItemStack item : passInv.getContents()) if (item != null) {
              NBTTagCompound itemtag = new NBTTagCompound();
              CraftItemStack.asNMSCopy(item).save(itemtag);
              list.add(itemtag);
            }
            if (!list.isEmpty()) nbttagcompound.set("Custom" + passenger.getSeat() + "Inventory", list);
          }
        }
      }
    }
  }
  
  public void a(NBTTagCompound nbttagcompound) {
    super.a(nbttagcompound);
    // Without the marker, the entity survives only if it carries one of the spawn keys that f()
    // understands; anything else is removed.
    if (!nbttagcompound.hasKey("CustomVehicleMain")) {
      if (nbttagcompound.hasKey("vehicle") || nbttagcompound.hasKey("Helmet") || nbttagcompound.hasKey("Boots") || nbttagcompound
          .hasKey("Left arm") || nbttagcompound.hasKey("Right arm") || nbttagcompound.hasKey("Chestplate") || nbttagcompound.hasKey("Leggings")) return; 
      die();
      return;
    } 
    for (EnumCarPart part : EnumCarPart.values()) {
      if (nbttagcompound.hasKey("Custom" + part.toString())) {
        customParts[part.ordinal()] = nbttagcompound.getString("Custom" + part.toString());
        // A stored part or file defers the full reload until B_ sees the entity valid.
        waitForValidation = true;
      } 
      if (nbttagcompound.hasKey("Custom" + part.toString() + "Health")) customPartHealths[part.ordinal()] = nbttagcompound.getFloat("Custom" + part.toString() + "Health");
    } 
    if (nbttagcompound.hasKey("CustomFile")) {
      file = nbttagcompound.getString("CustomFile");
      waitForValidation = true;
    } 
    if (nbttagcompound.hasKey("GunDisplay")) cachedGun = nbttagcompound.getString("GunDisplay"); 
    if (nbttagcompound.hasKey("CustomData")) data = nbttagcompound.getInt("CustomData"); 
    if (nbttagcompound.hasKey("CustomVehicleOwnerUUIDMost") && nbttagcompound.hasKey("CustomVehicleOwnerUUIDLeast")) owner = new UUID(nbttagcompound.getLong("CustomVehicleOwnerUUIDMost"), nbttagcompound.getLong("CustomVehicleOwnerUUIDLeast")); 
    if (nbttagcompound.hasKey("Custom0Locked")) locked = true; 
    // Inventories and seat locks are applied later by loadLater, because they need the inventory
    // and passengers that the reload creates.
    this.waitForLoad = nbttagcompound;
  }
  
  private void loadLater() {
    // The reload runs first so that inventory and the passengers list exist before items are
    // placed into them.
    getCustom().reload(EnumCarPart.values());
    if (this.waitForLoad.hasKey("Custom0Inventory") && inventory != null) {
      NBTTagList list = this.waitForLoad.getList("Custom0Inventory", 10);
      for (int i = 0; i < list.size(); i++) {
        NBTTagCompound itemTag = list.get(i);
        inventory.setItem(i, CraftItemStack.asBukkitCopy(new net.minecraft.server.v1_12_R1.ItemStack(itemTag)));
      } 
    } 
    for (int i = 0; i < passengers.size(); i++) {
      CustomArmorStand passenger = passengers.get(i);
      if (passenger != null) {
        // Index i of passengers is read with seat number i + 1, so index 0 uses the "Custom1"
        // keys.
        if (this.waitForLoad.hasKey("Custom" + (i + 1) + "Locked")) passenger.getHandle().locked = true;
        Inventory passInv = passenger.getInventory();
        if (this.waitForLoad.hasKey("Custom" + (i + 1) + "Inventory") && passInv != null) {
          NBTTagList list = this.waitForLoad.getList("Custom" + (i + 1) + "Inventory", 10);
          for (int i1 = 0; i1 < list.size(); i1++) {
            NBTTagCompound itemTag = list.get(i1);
            passInv.setItem(i1, CraftItemStack.asBukkitCopy(new net.minecraft.server.v1_12_R1.ItemStack(itemTag)));
          } 
        } 
      } 
    } 
    this.waitForLoad = null;
  }
  
  @Nullable
  protected SoundEffect d(DamageSource damagesource) {
    // A fixed sound is returned whatever the damage source.
    return SoundEffects.dl;
  }
  
  @Nullable
  protected SoundEffect cf() {
    // This fixed sound is played by damageEntity when an accessory breaks and when the vehicle
    // dies.
    return SoundEffects.dk;
  }
  
  public boolean isInvulnerable(DamageSource damagesource) {
    // Seat parts always report invulnerable, which makes damageEntity forward their hits to the
    // main part.
    if (this.display || !getCustom().isMain()) return true; 
    // Damage from an entity that Main.nms.getVehicle maps to this same main vehicle is ignored, so
    // the vehicle cannot hurt itself.
    if ((damagesource instanceof EntityDamageSourceIndirect || damagesource instanceof EntityDamageSource) && damagesource.getEntity() != null) {
      Tuple holder = Main.nms.getVehicle(damagesource.getEntity().getBukkitEntity());
      if (holder != null && 
        getBukkitEntity().equals(((CustomVehicle)holder.b).getMainVehicle().getBukkit())) return true; 
    } 
    // Otherwise the vehicle is immune if super says so, or if any add-on sets the flag
    // "invulnerable." plus damagesource.p() (combined with OR).
    return (super.isInvulnerable(damagesource) || AddonManager.combine(getCustom(), "invulnerable." + damagesource.p(), false, false, AddonManager.OR_C));
  }
  
  public boolean hasPassenger(org.bukkit.entity.Entity entity) {
    // Matches only the first passenger of each seat in the main part's list. It reads this.main,
    // so main must be set.
    for (CustomArmorStand passenger : this.main.passengers) if (passenger != null && passenger.getHandle().bE() != null && passenger.getHandle().bE().getBukkitEntity().equals(entity)) return true; 
    return false;
  }
  
  public boolean damageEntity(DamageSource source, float damage) {
    // STUCK damage on a seat part is dropped outright and is not forwarded.
    if (source == DamageSource.STUCK && !this.getCustom().isMain()) return false; 
    if (isInvulnerable(source)) {
      // The hit is passed to the main part, which runs its own invulnerability and shield checks.
      if (!this.getCustom().isMain() && this.main != null) this.main.damageEntity(source, damage); 
      return false;
    } 
    if (this.world.isClientSide || this.dead) return true; 
    // Indirect damage whose causing entity rides the vehicle is ignored.
    if (source instanceof EntityDamageSourceIndirect && source.getEntity() != null && (this.main.passengers.contains(source.getEntity()) || hasPassenger(source.getEntity().getBukkitEntity()))) return false; 
    // A creative-mode attacker skips the shields and reaches the kill branch below straight away.
    boolean isCreative = (source.getEntity() instanceof EntityHuman && ((EntityHuman)source.getEntity()).abilities.canInstantlyBuild);
    // While noDamageTicks is positive, health is left unchanged, but the hurt effects below still
    // run for any positive damage.
    if (!isCreative && this.noDamageTicks <= 0) {
      Set<EnumCarPart> shields = new HashSet<>();
      // A shield is every non-HELMET part whose config allows "shield.from." plus the source's p()
      // value (default true) and whose health is above 0.
      for (EnumCarPart part : EnumCarPart.values()) if (part != EnumCarPart.HELMET && this.getCustom().getConfig(part).getBoolean("shield.from." + source.p(), true) && this.customPartHealths[part.ordinal()] > 0.0F) shields.add(part);
      float num = shields.size();
      boolean damageBoolean = false, breakBoolean = false;
      // Shielding accessories absorb the damage in equal shares
      for (EnumCarPart part : shields) {
        // The example below assumes parts A (health 3) and B (health 8) take 10 damage and are
        // visited in that order. A's share is min(10/2, 3) = 3, so A breaks and damage falls to 7.
        // num becomes 1, so B takes min(7/1, 8) = 7, leaving B at 1 and damage at 0. The order
        // comes from HashSet iteration.
        float reduce = Math.min(damage / num, this.customPartHealths[part.ordinal()]);
        AccessoryTakeDamageEvent event = new AccessoryTakeDamageEvent(this.main.getCustom(), part, (int)num, reduce, damage);
        Bukkit.getPluginManager().callEvent(event);
        // A cancelled event means this part absorbs nothing and the divisor stays the same.
        if (event.isCancelled()) continue; 
        // Listeners may change the deflected amount, so the event's value replaces the computed
        // one.
        reduce = event.getDeflectedDamage();
        this.customPartHealths[part.ordinal()] = this.customPartHealths[part.ordinal()] - reduce;
        // The min keeps damage from going below zero when a listener deflects more than is left.
        damage -= Math.min(reduce, damage);
        if (this.customPartHealths[part.ordinal()] <= 0.0F) {
          // A broken part leaves the divisor, so the parts still to come take larger shares.
          num--;
          breakBoolean = true;
          a(cf(), cq(), cr());
          AccessoryBreakEvent event2 = new AccessoryBreakEvent(this.main.getCustom(), part);
          Bukkit.getPluginManager().callEvent(event2);
          String message;
          if ((message = this.getCustom().getConfig(part).getString("broken")) != null) {
            // The part's "broken" message goes to each player riding a seat, with {name} replaced
            // by the part's configured name.
            for (org.bukkit.entity.Entity passenger : this.getCustom().getPassengers()) if (passenger != null && passenger.getPassenger() instanceof Player) {
              message = message.replaceAll("\\{name\\}", this.getCustom().getConfig(part).getString("name", "Craftmoto add-on"));
              passenger.getPassenger().sendMessage(ChatColor.translateAlternateColorCodes('&', message));
            } 
          } 
          // The empty string clears the part, so it no longer counts as a shield.
          this.getCustom().setCustomPart(part, "");
          continue;
        } 
        damageBoolean = true;
      } 
      if (damageBoolean) this.world.broadcastEntityEffect(this, (byte)30); 
      if (breakBoolean) this.world.broadcastEntityEffect(this, (byte)29); 
      // Whatever the shields did not absorb hits the body. The HELMET slot is then synced to the
      // new health.
      setHealth(getHealth() - damage);
      this.customPartHealths[EnumCarPart.HELMET.ordinal()] = getHealth();
      this.lastDamage = damage;
      // This restarts the damage cooldown that the noDamageTicks check above reads.
      this.noDamageTicks = this.maxNoDamageTicks;
    } 
    // A creative hit or health at 0 or below kills the vehicle. Otherwise positive damage plays
    // the hurt effects and passes the source to c.
    if (isCreative || getHealth() <= 0.0F) {
      a(cf(), cq(), cr());
      die(source);
    } else if (damage > 0.0F) {
      this.world.broadcastEntityEffect(this, (byte)32);
      this.world.broadcastEntityEffect(this, (byte)2);
      c(source);
    } 
    return true;
  }
  
  public void die(DamageSource source) {
    // Owned vehicles are moved into the owner's garage instead of dying
    if (this.main != null && getCustom().isMain() && this.owner != null && !this.dead && 
      !getBukkitEntity().hasMetadata("despawnTest") && GarageManager.store(this.owner, "death", getCustom(), new GarageManager.GarageCallback() {
            // GarageManager calls this callback to mark the entity dead. Until then, die() returns
            // without removing the entity.
            public void call() {
              EntityVehicle.this.dead = true;
            }
          }))
      return;
    // The death event fires with the vehicle's drops. Each seat is then killed with the same
    // source, or with plain die() when the source is null.
    CraftEventFactory.callEntityDeathEvent(this, EntityCommon.getDrops(getCustom()));
    for (CustomArmorStand passenger : this.passengers) if (passenger != null) {
      passenger.getHandle().setHealth(0.0F);
      if (source == null) {
        passenger.getHandle().die();
        continue;
      } 
      passenger.getHandle().die(source);
    } 
    this.passengers.clear();
    // Clearing main makes the next B_ or a(float, float, float) call on any remaining part mark
    // that part dead. It also lets B_ detect a death that happened during move.
    this.main = null;
    if (source == null) {
      super.die();
    } else {
      super.die(source);
    } 
  }
  
  public void die() {
    // Plain removals pass through die(null), so they get the same garage check and seat cleanup.
    die(null);
  }
  
	@Override
	public void p(Entity entity) {
		// If the entity is living, entity.a(Material.WATER) holds and EntityCommon.p accepts it,
		// super.p is skipped for that entity.
		if (entity instanceof EntityLiving && entity.a(Material.WATER) && EntityCommon.p(getCustom(), (LivingEntity) entity.getBukkitEntity(), EntityVehicle.vehicleField)) {
			return;
		}
		super.p(entity);
	}
  
  /**
   * The handle to Entity's "au" field is looked up once, when the class loads, and shared by all
   * instances.
   */
  private static final NMSu.RefField vehicleField = NMSu.getRefClass(Entity.class).getField("au");
  long lastOccupiedTick;
  private boolean jumpPressed;
  
  public String getName() {
    // The name comes from the custom name first, then the config's "name", then "Vehicle".
    if (hasCustomName()) return getCustomName(); 
    return this.getCustom().getCarConfig() == null ? "Vehicle" : this.getCustom().getCarConfig().getString("name", "Vehicle");
  }
  
  public void B_() {
    this.world.methodProfiler.a("entityCraftmotoTick");
    // A part whose main is gone or dead marks itself dead and skips the rest of the tick.
    if (this.main == null || this.main.dead) {
      this.dead = true;
      this.world.methodProfiler.b();
      return;
    } 
    // The motion from before this tick is kept for the speed-threshold check after the move.
    double x = this.motX, y = this.motY, z = this.motZ;
    // The deferred reload waits for valid; loadLater then runs on a later pass once validation is
    // finished.
    if (this.waitForValidation && getCustom().isMain() && this.valid) {
      getCustom().reload(EnumCarPart.values());
      this.waitForValidation = false;
    } 
    if (this.waitForLoad != null && !this.waitForValidation) loadLater(); 
    if (getCustom().isMain()) {
      // EntityCommon.doUnoccupied receives whether the vehicle has no rider. A true result ends
      // the tick early.
      if (EntityCommon.doUnoccupied(getCustom(), (bE() == null))) {
        this.world.methodProfiler.b();
        return;
      } 
      // The status is computed before super.B_ and slowDown, so slowDown sees both this tick's
      // status and the last one.
      this.lastStatus = this.generalStatus;
      this.generalStatus = getStatus();
      super.B_();
      slowDown();
      move(EnumMoveType.SELF, this.motX, this.motY, this.motZ);
      if (main == null) { // it died while moving: the fall or a collision killed it
        this.world.methodProfiler.b();
        return;
      }
      // Squared speeds are compared: motion (0.3, 0, 0.4) gives 0.25. Crossing a configured
      // threshold reloads every part.
      if (Utils.crossesSpeedThresholds(getCustom(), x * x + y * y + z * z, this.motX * this.motX + this.motY * this.motY + this.motZ * this.motZ)) {
        getCustom().reload(EnumCarPart.values());
      }
    } else {
      super.B_();
    } 
    checkBlockCollisions();
    if (!this.display) {
      // The search box is 0.2 wider on each horizontal side and 0.01 shorter vertically.
      for (Entity entity : this.world.getEntities(this, getBoundingBox().grow(0.20000000298023224D, -0.009999999776482582D, 0.20000000298023224D), IEntitySelector.a(this))) {
        // The loop skips the main part, this part's rider, seats of this vehicle and anything
        // riding a seat.
        if (this.main != null && entity != null && !this.main.equals(entity) && !entity.equals(bE()) && (!(entity instanceof EntityVehicle) || !this.main.passengers.contains(((EntityVehicle)entity).getCustom())) && 
          !hasPassenger(entity.getBukkitEntity())) {
          // An empty seat whose "seats.pickup_players" or "seats.pickup_mobs" flag is set takes
          // the touching entity as its passenger instead of hurting it.
          if (bE() == null && AddonManager.combine(getCustom(),
              "seats.pickup_" + ((entity.getBukkitEntity() instanceof Player) ? "players" : "mobs") + ".seat" + 
              getCustom().getSeat(), false, false, AddonManager.OR_C)) {
            getBukkitEntity().addPassenger(entity.getBukkitEntity());
            continue;
          } 
          // A squared speed above 0.16 means more than 0.4 blocks per tick. The summed "damage"
          // value (default 1) is credited to the main part's rider when that rider is a player or
          // a living entity.
          if (this.main.motX * this.main.motX + this.main.motY * this.main.motY + this.main.motZ * this.main.motZ > 0.16D) {
            float damage = AddonManager.combine(getCustom(), "damage", 1, 0, AddonManager.SUM_C).floatValue();
            if (this.main.bE() instanceof EntityPlayer) {
              entity.damageEntity(DamageSource.playerAttack((EntityHuman)this.main.bE()), damage);
            } else if (this.main.bE() instanceof EntityLiving) {
              entity.damageEntity(DamageSource.mobAttack((EntityLiving)this.main.bE()), damage);
            } else {
              entity.damageEntity(DamageSource.GENERIC, damage);
            } 
          } 
          if (this.main != null && AddonManager.combine(getCustom(), "move.collide_with_mobs", false, false, AddonManager.OR_C)) this.main.collide(entity); 
        } 
      } 
      EntityCommon.fuelUpdate(getCustom());
    } 
    // Seat controls only run for player riders. A nonzero be value picks side controls: a positive
    // value uses the left actions, otherwise the right ones.
    if (bE() instanceof EntityPlayer) {
      doJumpFunctions((EntityPlayer)bE());
      doSprintFunctions((EntityPlayer)bE());
      if (((EntityPlayer)bE()).be != 0) doASFunctions((EntityPlayer)bE(), ((EntityPlayer)bE()).be > 0 ? 0 : 1);
    } 
    if (getCustom().isMain()) {
      // With burn_time 200 and rate 5, each lit tick adds ceil(200*5/100) = 10 ticks of fuel. The
      // total never goes past ticksLived + 200.
      if (AddonManager.combine(getCustom(), "fuel.solar_panels.enabled", false, false, AddonManager.OR_C) && 
        getWorld().getLightLevel(new BlockPosition(this.locX, this.locY, this.locZ)) >= AddonManager.combine(getCustom(), "fuel.solar_panels.light", 0, 0, AddonManager.SUM_C).intValue()) {
        int burnTime = AddonManager.combine(getCustom(), "fuel.burn_time", 0, 0, AddonManager.SUM_C).intValue();
        int addition = (int)Math.ceil((burnTime * AddonManager.combine(getCustom(), "fuel.solar_panels.rate", 0, 0, AddonManager.SUM_C).doubleValue()) / 100.0D);
        this.main.fuelBurnout = Math.min(this.main.ticksLived + burnTime, this.main.fuelBurnout + addition);
      } 
      EntityCommon.showFuel(getCustom(), false);
      // When docking takes control away, a(float, float, float) ignores the rider's steering.
      this.ownControl = EntityCommon.updateDocking(getCustom(), this.dockedPorts.entrySet().iterator());
      for (CustomArmorStand passenger : this.passengers) updatePassenger(passenger); 
      float totalHealth = 0.0F, maxTotalHealth = 0.0F;
      // Regen example: health 8, shield.health 10 and regen_speed 3 give 11, which is capped to
      // 10. maxTotalHealth sums every part's shield.health.
      for (int i = 0; i < this.customPartHealths.length; i++) {
        FileConfiguration config = getCustom().getConfig(EnumCarPart.fromOrdinal(i));
        maxTotalHealth = (float)(maxTotalHealth + config.getDouble("shield.health", 0.0D));
        if (this.customPartHealths[i] < config.getDouble("shield.health", 0.0D)) {
          this.customPartHealths[i] = this.customPartHealths[i] + (float)config.getDouble("shield.regen_speed", 0.0D);
          this.customPartHealths[i] = Math.min(this.customPartHealths[i], (float)config.getDouble("shield.health"));
          // The HELMET slot drives the body's health, but only while the vehicle is alive, so
          // regen cannot revive it.
          if (!this.dead && getHealth() > 0.0F && i == EnumCarPart.HELMET.ordinal()) setHealth(this.customPartHealths[i]);
        } 
        totalHealth += this.customPartHealths[i];
      } 
      // The health bar shows the ratio, for example a total of 15 out of 20 gives 0.75. A maximum
      // of 0 skips the bar and avoids dividing by zero.
      if (!this.display && maxTotalHealth > 0.0F && AddonManager.combine(getCustom(), "appearance.show_health", false, false, AddonManager.OR_C)) EntityCommon.healthUpdate(getCustom(), totalHealth / maxTotalHealth); 
      if (!this.display)
        for (EnumCarPart part : EnumCarPart.values()) {
          FileConfiguration config = getCustom().getConfig(part);
          // The idle sound plays when fuelled and below 0.1 blocks per tick. Math.max(1, ...)
          // keeps the modulus from being zero.
          if (this.fuelled && config.isSet("sound.idle.sound") && this.ticksLived % 
            Math.max(1, config.getInt("sound.idle.frequency", 20)) == 0L && this.main.motX * this.main.motX + this.main.motY * this.main.motY + this.main.motZ * this.main.motZ < 0.01D) 
            EntityCommon.playSound(getCustom(), config.getString("sound.idle.sound")); 
          if (this.fuelled && config.isSet("effect.type") && this.ticksLived % 
            Math.max(1, config.getInt("effect.frequency", 20)) == 0L)
            playEffect("", new ConfigurationSection[] { config }); 
          // The hurt particles show once health is at or below health_cutoff. The count is
          // amount_multiplier divided by health: 50 / 10 gives 5.
          if (config.isSet("effect.hurt.type") && getHealth() > 0.0F && getHealth() <= config.getDouble("effect.hurt.health_cutoff") && this.ticksLived % 
            Math.max(1, config.getInt("effect.hurt.frequency", 20)) == 0L) try {
              Particle particle = Particle.valueOf(config.getString("effect.hurt.type"));
              double cX = config.getDouble("effect.hurt.offset.x", 0.0D);
              double cZ = config.getDouble("effect.hurt.offset.z", 0.0D);
              double cY = config.getDouble("effect.hurt.offset.y", 0.0D);
              // Yaw is turned into radians (0.017453292 per degree). The X offset uses a further
              // quarter turn (1.5707964) relative to the Z offset.
              Vec3D offsetA = new Vec3D(cX, 0.0D, 0.0D).b(-this.yaw * 0.017453292F - 1.5707964F);
              Vec3D offsetB = new Vec3D(cZ, 0.0D, 0.0D).b(-this.yaw * 0.017453292F);
              // The vertical offset is scaled by 1 - sin(pitch). The scale stays at 1 when either
              // sign test on the combined offset is positive.
              float multiplier = MathHelper.sin(this.pitch * 0.017453292F);
              if (MathHelper.sin(this.yaw * 0.017453292F) * (offsetA.x + offsetB.x) > 0.0D || MathHelper.sin(this.yaw * 0.017453292F - 1.5707964F) * (offsetA.z + offsetB.z) > 0.0D) multiplier = 0.0F; 
              int amount = (int)(config.getDouble("effect.hurt.amount_multiplier") / getHealth());
              // Counts of 0 or 1000 and above are skipped: health 0.04 with multiplier 50 gives
              // 1250, so nothing spawns.
              if (amount < 1000 && amount > 0) try {
                  getBukkitEntity().getWorld().spawnParticle(particle, this.locX + offsetA.x + offsetB.x, this.locY + cY * (
                      1.0F - multiplier), this.locZ + offsetA.z + offsetB.z, amount, 0.0D, 0.0D, 0.0D, config.getDouble("effect.hurt.extra", 0.2D), config
                      .get("effect.hurt.data"));
                } catch (Exception e) {
                  // If spawning with the configured data throws, the same particles are spawned
                  // again without data.
                  getBukkitEntity().getWorld().spawnParticle(particle, this.locX + offsetA.x + offsetB.x, this.locY + cY * (
                      1.0F - multiplier), this.locZ + offsetA.z + offsetB.z, amount, 0.0D, 0.0D, 0.0D, config
                      .getDouble("effect.hurt.extra", 0.2D));
                } 
            } catch (IllegalArgumentException illegalArgumentException) {} 
        }  
    } 
    this.world.methodProfiler.b();
  }
  
  protected boolean q(Entity entity) {
    // Returns true only while the part has no rider.
    return (bE() == null);
  }
  
  public void updatePassenger(CustomArmorStand passenger) {
    updatePassenger(passenger, -1);
  }
  
  public double[] getLocationOf(int seat, CustomArmorStand passenger, int index) {
    // A part without a main returns the origin coordinates.
    if (this.main == null) return new double[3]; 
    return EntityCommon.getLocationOf(getCustom(), seat, index, this.main.aG(), passenger.getHandle().aF());
  }
  
  public void updatePassenger(CustomArmorStand passenger, int seat) {
    EntityCommon.updatePassenger(getCustom(), passenger, seat);
  }
  
  private void doSprintFunctions(EntityPlayer player) {
    // Sprinting fires the "seats.control" action of this seat.
    if (!player.isSprinting()) return; 
    int originalDelay = this.sprintDelay;
    int cooldown = AddonManager.combine(getCustom(), "seats.control.seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
    // With cooldown 20 and a last fire at tick 100, tick 115 is refused (15 < 20) and tick 120
    // fires. A negative cooldown fires only once.
    if (this.sprintDelay != Integer.MIN_VALUE && (cooldown < 0 || this.main.ticksLived - this.sprintDelay < cooldown)) return; 
    this.sprintDelay = this.main.ticksLived;
    String actions = AddonManager.combine(getCustom(), "seats.control.seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
    PlayerUseVehicleActionEvent.EnumVehicleAction action = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(actions);
    if (action != null) {
      PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent(player.getBukkitEntity(), getCustom(), action);
      Bukkit.getPluginManager().callEvent(event);
      if (event.isCancelled()) {
        // A cancelled event restores the old tick, so the attempt does not use up the cooldown.
        this.sprintDelay = originalDelay;
        return;
      } 
    } 
    EntityCommon.doActions(getCustom(), player.getBukkitEntity(), actions, "control");
  }
  
  /**
   * Index 0 holds the last fire tick of the left action and index 1 that of the right.
   */
  private int[] ASDelay = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
  
  private void doASFunctions(EntityPlayer player, int type) {
    // Side actions also require sprinting, the same as the control action.
    if (!player.isSprinting()) return; 
    int originalDelay = this.ASDelay[type];
    int cooldown = AddonManager.combine(getCustom(), "seats." + ((type == 0) ? "left" : "right") + ".seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
    if (this.ASDelay[type] != Integer.MIN_VALUE && (cooldown < 0 || this.main.ticksLived - this.ASDelay[type] < cooldown)) return; 
    this.ASDelay[type] = this.main.ticksLived;
    String actions = AddonManager.combine(getCustom(), "seats." + ((type == 0) ? "left" : "right") + ".seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
    PlayerUseVehicleActionEvent.EnumVehicleAction action = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(actions);
    if (action != null) {
      PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent(player.getBukkitEntity(), getCustom(), action);
      Bukkit.getPluginManager().callEvent(event);
      if (event.isCancelled()) {
        this.ASDelay[type] = originalDelay;
        return;
      } 
    } 
    EntityCommon.doActions(getCustom(), player.getBukkitEntity(), actions, (type == 0) ? "left" : "right");
  }
  
  private void doJumpFunctions(EntityPlayer player) {
    boolean originalBoolean = this.jumpPressed;
    int originalDelay = this.jumpDelay;
    try {
      // Reads the rider's jump flag through Main.nms.jump(). A failed read skips this tick.
      if (!Main.nms.jump().getBoolean(player)) {
        // Letting go of jump clears jumpPressed, which re-arms the negative-cooldown case.
        if (this.jumpPressed) this.jumpPressed = false; 
        return;
      } 
    } catch (Exception ignored) {
      return;
    } 
    int cooldown = AddonManager.combine(getCustom(), "seats.spacebar.seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
    // With a negative cooldown, another press is blocked only while jumpPressed is still set, so
    // it fires once per press. With a cooldown of 0 or more, it repeats every cooldown ticks while
    // held.
    if (this.jumpDelay != Integer.MIN_VALUE && (cooldown < 0 || this.main.ticksLived - this.jumpDelay < cooldown) && (cooldown >= 0 || this.jumpPressed)) return; 
    this.jumpDelay = this.main.ticksLived;
    this.jumpPressed = true;
    String actions = AddonManager.combine(getCustom(), "seats.spacebar.seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
    PlayerUseVehicleActionEvent.EnumVehicleAction action = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(actions);
    if (action != null) {
      PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent(player.getBukkitEntity(), getCustom(), action);
      Bukkit.getPluginManager().callEvent(event);
      if (event.isCancelled()) {
        // A cancelled event restores both the press flag and the tick, so the press can fire
        // again.
        this.jumpPressed = originalBoolean;
        this.jumpDelay = originalDelay;
        return;
      } 
    } 
    EntityCommon.doActions(getCustom(), player.getBukkitEntity(), actions, "spacebar");
  }
  
  protected void playEffect(String prefix, ConfigurationSection... section) {
    // A non-empty prefix reads keys such as "effect.<prefix>.type".
    if (!prefix.isEmpty()) prefix = prefix + "."; 
    try {
      // With no section given, every value is combined across add-ons; otherwise only the first
      // section is read.
      Particle particle = Particle.valueOf((section.length == 0) ? AddonManager.combine(getCustom(), "effect." + prefix + "type", "", "", AddonManager.STR_C) : section[0].getString("effect." + prefix + "type"));
      double cX = (section.length == 0) ? AddonManager.combine(getCustom(), "effect." + prefix + "offset.x", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "offset.x", 0.0D);
      double cZ = (section.length == 0) ? AddonManager.combine(getCustom(), "effect." + prefix + "offset.z", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "offset.z", 0.0D);
      double cY = (section.length == 0) ? AddonManager.combine(getCustom(), "effect." + prefix + "offset.y", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "offset.y", 0.0D);
      Vec3D offsetA = new Vec3D(cX, 0.0D, 0.0D).b(-this.yaw * 0.017453292F - 1.5707964F);
      Vec3D offsetB = new Vec3D(cZ, 0.0D, 0.0D).b(-this.yaw * 0.017453292F);
      float multiplier = MathHelper.sin(this.pitch * 0.017453292F);
      if (MathHelper.sin(this.yaw * 0.017453292F) * (offsetA.x + offsetB.x) > 0.0D || MathHelper.sin(this.yaw * 0.017453292F - 1.5707964F) * (offsetA.z + offsetB.z) > 0.0D) multiplier = 0.0F; 
      try {
        getBukkitEntity().getWorld().spawnParticle(particle, this.locX + offsetA.x + offsetB.x, this.locY + cY * (1.0F - multiplier), this.locZ + offsetA.z + offsetB.z, (section.length == 0) ? AddonManager.combine(getCustom(), "effect." + prefix + "amount", 0, 0, AddonManager.SUM_C).intValue() : section[0].getInt("effect." + prefix + "amount"), 0.0D, 0.0D, 0.0D, (section.length == 0) ? AddonManager.combine(getCustom(), "effect." + prefix + "extra", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "extra", 0.2D), (section.length == 0) ? AddonManager.combine(getCustom(), "effect." + prefix + "data", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].get("effect." + prefix + "data"));
      } catch (Exception e) {
        // If the call with data throws, the particles are spawned again without data.
        getBukkitEntity().getWorld().spawnParticle(particle, this.locX + offsetA.x + offsetB.x, this.locY + cY * (1.0F - multiplier), this.locZ + offsetA.z + offsetB.z, (section.length == 0) ? AddonManager.combine(getCustom(), "effect." + prefix + "amount", 0, 0, AddonManager.SUM_C).intValue() : section[0].getInt("effect." + prefix + "amount"), 0.0D, 0.0D, 0.0D, (section.length == 0) ? AddonManager.combine(getCustom(), "effect." + prefix + "extra", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "extra", 0.2D));
      } 
    } catch (IllegalArgumentException illegalArgumentException) {}
  }
  
  public void a(float strafe, float vertical, float forward) {
    if (this.main == null || this.main.dead) {
      this.dead = true;
      return;
    } 
    // Once ticksLived reaches fuelBurnout and EntityCommon.refuel returns true, the vehicle is
    // marked unfuelled and the rider's input is ignored.
    if (this.main.fuelBurnout <= this.main.ticksLived && EntityCommon.refuel(getCustom(), null)) {
      this.main.fuelled = false;
      return;
    } 
    this.main.fuelled = true;
    // The drive sound plays only on the main part while moving at 0.1 blocks per tick or more.
    if (getCustom().isMain() && this.motX * this.motX + this.motY * this.motY + this.motZ * this.motZ >= 0.01D) for (EnumCarPart part : EnumCarPart.values()) {
        FileConfiguration config = getCustom().getConfig(part);
        if (this.fuelled && config.isSet("sound.drive.sound") && this.ticksLived % Math.max(1, config.getInt("sound.drive.frequency", 20)) == 0L) EntityCommon.playSound(getCustom(), config.getString("sound.drive.sound")); 
      }  
    if (bE() == null || !(bE() instanceof EntityLiving)) return; 
    // Steering needs main.ownControl and steering rights for this seat.
    if (!this.main.ownControl || !getCustom().hasControlOfSteering(getCustom().getSeat())) return; 
    boolean asWasd = AddonManager.combine(getCustom(), "move.strafe.as_wasd", false, false, AddonManager.OR_C);
    // With as_wasd set, turning is done by EntityCommon.turnWasd below instead of
    // EntityCommon.turn.
    if (!asWasd) EntityCommon.turn(getCustom()); 
    this.main.P = AddonManager.combine(getCustom(), "move.climb", 0.0D, 0.0D, AddonManager.SUM_C).floatValue();
    EntityLiving living = (EntityLiving)bE();
    // At yaw 90, forwardSpeed = cos 90° = 0 and strafeSpeed = sin(-90°) = -1, so a positive bg
    // pushes motion toward negative X.
    float forwardSpeed = MathHelper.cos(this.main.yaw * 0.017453292F);
    float strafeSpeed = MathHelper.sin(-this.main.yaw * 0.017453292F);
    int forwardSign = (AddonManager.combine(getCustom(), "move.normal.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1);
    int verticalSign = (AddonManager.combine(getCustom(), "move.vertical.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1);
    double acceleration = AddonManager.combine(getCustom(), "move.normal.max_acceleration", 0.0D, 0.0D, AddonManager.SUM_C).doubleValue();
    double strafeAcceleration = AddonManager.combine(getCustom(), "move.strafe.max_acceleration", 0.0D, 0.0D, AddonManager.SUM_C).doubleValue();
    // A negative bg value applies the "move.multipliers.backwards" factor.
    if (living.bg < 0.0F) acceleration *= AddonManager.combine(getCustom(), "move.multipliers.backwards", 1.0D, 1.0D, AddonManager.MULT_C).doubleValue(); 
    acceleration *= this.main.boost[0];
    strafeAcceleration *= this.main.boost[0];
    // The factor has already been applied, so the tick on which the count reaches 0 is still
    // boosted.
    if (this.main.boost[1] > 0.0D) {
      this.main.boost[1] = this.main.boost[1] - 1.0D;
    } else {
      this.main.boost[0] = 1.0D;
    } 
    String addendum = "";
    // An unmatched status leaves addendum empty, so the key read below is "move.multipliers.".
    switch (this.main.generalStatus) {
      case ON_LAND:
        addendum = "on_land";
        break;
      case UNDER_WATER:
      case UNDER_FLOWING_WATER:
        addendum = "underwater";
        break;
      case IN_WATER:
        addendum = "in_water";
        break;
      case IN_AIR:
        addendum = "in_air";
        break;
    } 
    acceleration *= AddonManager.combine(getCustom(), "move.multipliers." + addendum, 1.0D, 1.0D, AddonManager.MULT_C).doubleValue();
    strafeAcceleration *= AddonManager.combine(getCustom(), "move.multipliers." + addendum, 1.0D, 1.0D, AddonManager.MULT_C).doubleValue();
    float pitchStrafeSpeed = MathHelper.sin(this.main.pitch * 0.017453292F);
    if (!this.main.vtol) {
      // Pitch adds a vertical share: a positive sin(pitch) lowers motY when bg is positive, unless
      // vertical reverse_directions flips it.
      this.main.motX += (forwardSign * strafeSpeed * living.bg) * acceleration;
      this.main.motY -= (verticalSign * pitchStrafeSpeed * living.bg) * acceleration;
      this.main.motZ += (forwardSign * forwardSpeed * living.bg) * acceleration;
    } else if (living.bg != 0.0F) {
      double mov = Math.copySign(AddonManager.combine(getCustom(), "move.vertical.max_acceleration", 0.0D, 0.0D, AddonManager.SUM_C).doubleValue(), living.bg) * AddonManager.combine(getCustom(), "move.fly_multipliers." + addendum, 1.0D, 1.0D, AddonManager.MULT_C).doubleValue();
      float pitchForwardSpeed = MathHelper.cos(this.main.pitch * 0.017453292F);
      this.main.motY += pitchForwardSpeed * mov;
      this.main.motX += strafeSpeed * pitchStrafeSpeed * mov;
      this.main.motZ += forwardSpeed * pitchStrafeSpeed * mov;
    } 
    // Sideways input is applied only when "move.strafe.enabled" is set by some add-on.
    if (!AddonManager.combine(getCustom(), "move.strafe.enabled", false, false, AddonManager.OR_C)) return; 
    int strafeSign = (AddonManager.combine(getCustom(), "move.strafe.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1);
    if (!asWasd) {
      this.main.motZ -= (strafeSign * strafeSpeed * living.be) * strafeAcceleration;
      this.main.motY -= (verticalSign * pitchStrafeSpeed * living.be) * strafeAcceleration;
      this.main.motX += (strafeSign * forwardSpeed * living.be) * strafeAcceleration;
    } else {
      EntityCommon.turnWasd(getCustom(), strafeSign * strafeAcceleration * living.be);
    } 
  }
  
  private EntityCommon.EnumStatus getStatus() {
    // Submersion wins first, and records boundingBox.e in highestSourceY. Water at the bottom
    // comes next (IN_WATER), then ground contact (ON_LAND). Anything else is IN_AIR.
    EntityCommon.EnumStatus eStatus = getPositionStatus();
    if (eStatus != null) {
      this.highestSourceY = getBoundingBox().e;
      return eStatus;
    } 
    if (shouldFloatUp()) return EntityCommon.EnumStatus.IN_WATER; 
    // With no touching blocks, getFriction returns 0/0 = NaN. That fails the f > 0 test, so the
    // vehicle counts as in air.
    float f = getFriction();
    if (f > 0.0F) {
      this.feltFriction = f;
      return EntityCommon.EnumStatus.ON_LAND;
    } 
    return EntityCommon.EnumStatus.IN_AIR;
  }
  
  private float floatPos() {
    AxisAlignedBB boundingBox = getBoundingBox();
    int minX = MathHelper.floor(boundingBox.a);
    int maxX = MathHelper.f(boundingBox.d);
    int minY = MathHelper.floor(boundingBox.e);
    // The Y scan runs from floor of boundingBox.e to MathHelper.f of boundingBox.e - yMotion.
    // yMotion is only set to 0 in this class.
    int maxY = MathHelper.f(boundingBox.e - this.yMotion);
    int minZ = MathHelper.floor(boundingBox.c);
    int maxZ = MathHelper.f(boundingBox.f);
    BlockPosition.PooledBlockPosition blockPosition = BlockPosition.PooledBlockPosition.s();
    try {
      // For each layer, f is the largest BlockFluids.g value among its water blocks. The inner
      // loops stop early once f reaches 1.
      for (int y = minY; y < maxY; y++) {
        float f = 0.0F;
        for (int x = minX; x < maxX; x++) {
          for (int z = minZ; z < maxZ; z++) {
            blockPosition.f(x, y, z);
            IBlockData iBlockData = this.world.getType(blockPosition);
            if (iBlockData.getMaterial() == Material.WATER)
              f = Math.max(f, BlockFluids.g(iBlockData, this.world, blockPosition)); 
            if (f >= 1.0F)
              break; 
          } 
          if (f >= 1.0F)
            break; 
        } 
        // The first layer with f below 1 returns its Y plus f.
        if (f < 1.0F)
          return blockPosition.getY() + f; 
      } 
      // If every layer reached 1, or the range was empty, the result is maxY + 1.
      return (maxY + 1);
    } finally {
      // t() runs in finally, so it is called on every exit, including the early return.
      blockPosition.t();
    } 
  }
  
  private float getFriction() {
    AxisAlignedBB boundingBox = getBoundingBox();
    // This thin slab runs from 0.001 below boundingBox.b up to boundingBox.b and is what each
    // block is tested against.
    AxisAlignedBB axisAlignedBB2 = new AxisAlignedBB(boundingBox.a, boundingBox.b - 0.001D, boundingBox.c, boundingBox.d, boundingBox.b, boundingBox.f);
    int i = MathHelper.floor(boundingBox.a) - 1;
    int j = MathHelper.f(boundingBox.d) + 1;
    int k = MathHelper.floor(boundingBox.b) - 1;
    int l = MathHelper.f(boundingBox.e) + 1;
    int i2 = MathHelper.floor(boundingBox.c) - 1;
    int j2 = MathHelper.f(boundingBox.f) + 1;
    List<AxisAlignedBB> list = Lists.newArrayList();
    float f2 = 0.0F;
    int k2 = 0;
    BlockPosition.PooledBlockPosition blockPosition = BlockPosition.PooledBlockPosition.s();
    try {
      for (int l2 = i; l2 < j; l2++) {
        for (int i3 = i2; i3 < j2; i3++) {
          // j3 counts how many of the two horizontal edges the column lies on. Corner columns (2)
          // are skipped, and the top and bottom rows are skipped on edge columns.
          int j3 = ((l2 != i && l2 != j - 1) ? 0 : 1) + ((i3 != i2 && i3 != j2 - 1) ? 0 : 1);
          if (j3 == 2)
            continue; 
          for (int k3 = k; k3 < l; k3++) {
            if (j3 > 0 && (k3 == k || k3 == l - 1))
              continue; 
            blockPosition.f(l2, k3, i3);
            IBlockData iBlockData = this.world.getType(blockPosition);
            iBlockData.a(this.world, blockPosition, axisAlignedBB2, list, this, false);
            // A block counts when iBlockData.a leaves boxes in the list. Its frictionFactor is
            // added to a running average: factors 0.6 and 0.98 average to 0.79.
            if (!list.isEmpty()) {
              f2 += iBlockData.getBlock().frictionFactor;
              k2++;
            } 
            list.clear();
          } 
        } 
      } 
    } finally {
      blockPosition.t();
    } 
    return f2 / k2;
  }
  
  private boolean shouldFloatUp() {
    AxisAlignedBB boundingBox = getBoundingBox();
    int minX = MathHelper.floor(boundingBox.a);
    int maxX = MathHelper.f(boundingBox.d);
    int minY = MathHelper.floor(boundingBox.b);
    int maxY = MathHelper.f(boundingBox.b + 0.001D);
    int minZ = MathHelper.floor(boundingBox.c);
    int maxZ = MathHelper.f(boundingBox.f);
    boolean inWater = false;
    // The value is reset before the scan so that the max below keeps only this tick's highest
    // BlockFluids.h value.
    this.highestSourceY = Double.MIN_VALUE;
    BlockPosition.PooledBlockPosition blockPosition = BlockPosition.PooledBlockPosition.s();
    try {
      for (int x = minX; x < maxX; x++) {
        for (int y = minY; y < maxY; y++) {
          for (int z = minZ; z < maxZ; z++) {
            blockPosition.f(x, y, z);
            IBlockData iBlockData = this.world.getType(blockPosition);
            if (iBlockData.getMaterial() == Material.WATER) {
              float surface = BlockFluids.h(iBlockData, this.world, blockPosition);
              this.highestSourceY = Math.max(surface, this.highestSourceY);
              // IN_WATER holds when boundingBox.b is below any water block's BlockFluids.h value.
              inWater |= boundingBox.b < surface;
            } 
          } 
        } 
      } 
    } finally {
      blockPosition.t();
    } 
    return inWater;
  }
  
  @Nullable
  private EntityCommon.EnumStatus getPositionStatus() {
    AxisAlignedBB boundingBox = getBoundingBox();
    // Only the thin layer from boundingBox.e to 0.001 above it is scanned.
    double below = boundingBox.e + 0.001D;
    int minX = MathHelper.floor(boundingBox.a);
    int maxX = MathHelper.f(boundingBox.d);
    int minY = MathHelper.floor(boundingBox.e);
    int maxY = MathHelper.f(below);
    int minZ = MathHelper.floor(boundingBox.c);
    int maxZ = MathHelper.f(boundingBox.f);
    boolean isSource = false;
    BlockPosition.PooledBlockPosition blockPosition = BlockPosition.PooledBlockPosition.s();
    try {
      for (int x = minX; x < maxX; x++) {
        for (int y = minY; y < maxY; y++) {
          for (int z = minZ; z < maxZ; z++) {
            blockPosition.f(x, y, z);
            IBlockData iBlockData = this.world.getType(blockPosition);
            // Water counts when its BlockFluids.g value is above that layer. Any non-zero LEVEL
            // returns UNDER_FLOWING_WATER at once.
            if (iBlockData.getMaterial() == Material.WATER && below < BlockFluids.g(iBlockData, this.world, blockPosition)) {
              if (iBlockData.get(BlockFluids.LEVEL) != 0)
                return EntityCommon.EnumStatus.UNDER_FLOWING_WATER; 
              isSource = true;
            } 
          } 
        } 
      } 
      // null means no water reached that layer, and getStatus moves on to its other checks.
      return isSource ? EntityCommon.EnumStatus.UNDER_WATER : null;
    } finally {
      blockPosition.t();
    } 
  }
  
  private double gravity() {
    if (AddonManager.combine(getCustom(), "move.gravity.use_custom", false, false, AddonManager.OR_C)) return AddonManager.combine(getCustom(), "move.gravity.custom", 0.0D, 0.0D, AddonManager.SUM_C).doubleValue(); 
    // By default, -0.04 is added to motY on every tick by slowDown.
    return -0.03999999910593033D;
  }
  
  public boolean isNoGravity() {
    // Reports no gravity only when the custom value is exactly 0.
    return (gravity() == 0.0D);
  }
  
  private void slowDown() {
    double motY = gravity();
    double heightPercent = 0.0D;
    // The float line defaults to 1.25 and is used both for snapping and for buoyancy scaling.
    float line = AddonManager.combine(getCustom(), "move.float.offset", 1.25F, 0.0F, AddonManager.SUM_C).floatValue();
    float friction = 0.05F;
    label56: {
      // A drop from air into any water status snaps the vehicle so that its float line sits on the
      // surface from floatPos, plus 0.101. It zeroes vertical motion and is treated as IN_WATER,
      // and friction and gravity are skipped this tick.
      if (this.lastStatus == EntityCommon.EnumStatus.IN_AIR && this.generalStatus != EntityCommon.EnumStatus.IN_AIR && this.generalStatus != EntityCommon.EnumStatus.ON_LAND) {
        this.highestSourceY = getBoundingBox().b + line;
        setPosition(this.locX, floatPos() - line + 0.101D, this.locZ);
        this.motY = 0.0D;
        this.yMotion = 0.0D;
        this.generalStatus = EntityCommon.EnumStatus.IN_WATER;
        break label56;
      } 
      switch (this.generalStatus) {
      
      case IN_AIR:
        friction = AddonManager.combine(getCustom(), "move.friction.in_air", 0.0D, 0.0D, AddonManager.SUM_C).floatValue();
        break;
      case ON_LAND:
        friction = this.feltFriction;
        // With a human rider, the stored feltFriction is halved after being used.
        if (bE() instanceof EntityHuman) this.feltFriction /= 2.0F; 
        break;
      case IN_WATER:
        friction = AddonManager.combine(getCustom(), "move.friction.in_water", 0.0D, 0.0D, AddonManager.SUM_C).floatValue();
        if (AddonManager.combine(getCustom(), "move.float.enabled", false, false, AddonManager.OR_C)) heightPercent = (this.highestSourceY - getBoundingBox().b) / line; 
        break;
      case UNDER_WATER:
        friction = AddonManager.combine(getCustom(), "move.friction.underwater", 0.0D, 0.0D, AddonManager.SUM_C).floatValue();
        // A fully submerged vehicle gets a small fixed lift of 0.01.
        if (AddonManager.combine(getCustom(), "move.float.enabled", false, false, AddonManager.OR_C)) heightPercent = 0.009999999776482582D; 
        break;
      case UNDER_FLOWING_WATER:
        // Under flowing water, gravity is replaced by a slow sink of 0.0007 per tick, with no
        // buoyancy.
        motY = -0.0007D;
        friction = AddonManager.combine(getCustom(), "move.friction.underwater", 0.0D, 0.0D, AddonManager.SUM_C).floatValue();
        break;
    } 
      
      // Friction multiplies horizontal motion each tick: 0.6 turns 0.5 into 0.3.
      this.motX *= friction;
      this.motZ *= friction;
      this.motY += motY;
      if (heightPercent > 0.0D) {
        // heightPercent 0.8 adds 0.8 * 0.0615 ≈ 0.049 to motY, and the result is then multiplied
        // by 0.75.
        this.motY += heightPercent * 0.06153846016296973D;
        this.motY *= 0.75D;
        // Pitch eases toward 0 by 1 / max(1, 1/motY) of itself. A motY of 0.5 halves the pitch and
        // 0.02 removes 2%, while a negative motY or one of 1 or more sets the pitch to 0.
        this.pitch = (float)(this.pitch + -this.pitch / Math.max(1.0D, 1.0D / this.motY));
        setHeadPose(new Vector3f(this.pitch, 0.0F, 0.0F));
        setYawPitch(this.yaw, this.pitch);
      } 
    } 
  }
  
  @Nullable
  public Entity bE() {
    List<Entity> list = bF();
    return list.isEmpty() ? null : list.get(0);
  }
}
