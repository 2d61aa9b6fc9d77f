// Stand-in base for compile-only CraftBukkit entities: every method of the Bukkit entity interfaces, throwing.
package standin.inert;

import java.util.List;
import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.EulerAngle;
import org.bukkit.permissions.PermissionAttachment;

/**
 * Every method throws UnsupportedOperationException, so a subclass compiles against CraftBukkit's
 * entity signatures but cannot act as a live entity. Any call made at runtime fails.
 */
public abstract class InertEntity {
    private static UnsupportedOperationException no() { return new UnsupportedOperationException("compile-only stand-in"); }

    public boolean addPassenger(Entity a) { throw no(); }
    public boolean addPotionEffect(PotionEffect a, boolean b) { throw no(); }
    public void chat(String a) { throw no(); }
    public void closeInventory() { throw no(); }
    public void damage(double a) { throw no(); }
    public boolean eject() { throw no(); }
    public EulerAngle getBodyPose() { throw no(); }
    public ItemStack getBoots() { throw no(); }
    public ItemStack getChestplate() { throw no(); }
    public String getCustomName() { throw no(); }
    public String getDisplayName() { throw no(); }
    public int getEntityId() { throw no(); }
    public EntityEquipment getEquipment() { throw no(); }
    public GameMode getGameMode() { throw no(); }
    public EulerAngle getHeadPose() { throw no(); }
    public double getHealth() { throw no(); }
    public ItemStack getHelmet() { throw no(); }
    public Inventory getInventory() { throw no(); }
    public ItemStack getItemInHand() { throw no(); }
    public EulerAngle getLeftArmPose() { throw no(); }
    public EulerAngle getLeftLegPose() { throw no(); }
    public ItemStack getLeggings() { throw no(); }
    public int getLevel() { throw no(); }
    public Location getLocation() { throw no(); }
    public double getMaxHealth() { throw no(); }
    public List<MetadataValue> getMetadata(String a) { throw no(); }
    public String getName() { throw no(); }
    public InventoryView getOpenInventory() { throw no(); }
    public Entity getPassenger() { throw no(); }
    public List<Entity> getPassengers() { throw no(); }
    public Player getPlayer() { throw no(); }
    public int getRemainingAir() { throw no(); }
    public boolean getRemoveWhenFarAway() { throw no(); }
    public EulerAngle getRightArmPose() { throw no(); }
    public EulerAngle getRightLegPose() { throw no(); }
    public Server getServer() { throw no(); }
    public int getTicksLived() { throw no(); }
    public EntityType getType() { throw no(); }
    public UUID getUniqueId() { throw no(); }
    public Entity getVehicle() { throw no(); }
    public World getWorld() { throw no(); }
    public void giveExpLevels(int a) { throw no(); }
    public boolean hasMetadata(String a) { throw no(); }
    public boolean hasPermission(String a) { throw no(); }
    public boolean isCustomNameVisible() { throw no(); }
    public boolean isDead() { throw no(); }
    public boolean isOnline() { throw no(); }
    public boolean isOp() { throw no(); }
    public boolean isPermissionSet(String a) { throw no(); }
    public PermissionAttachment addAttachment(Plugin a, String b, boolean c) { throw no(); }
    public boolean isSmall() { throw no(); }
    public boolean isSneaking() { throw no(); }
    public boolean isValid() { throw no(); }
    public boolean isVisible() { throw no(); }
    public boolean leaveVehicle() { throw no(); }
    public InventoryView openInventory(Inventory a) { throw no(); }
    public boolean performCommand(String a) { throw no(); }
    public void removeMetadata(String a, Plugin b) { throw no(); }
    public void remove() { throw no(); }
    public void sendMessage(String[] a) { throw no(); }
    public void sendMessage(String a) { throw no(); }
    public void setBodyPose(EulerAngle a) { throw no(); }
    public void setBoots(ItemStack a) { throw no(); }
    public void setChestplate(ItemStack a) { throw no(); }
    public void setCustomNameVisible(boolean a) { throw no(); }
    public void setCustomName(String a) { throw no(); }
    public void setGameMode(GameMode a) { throw no(); }
    public void setHeadPose(EulerAngle a) { throw no(); }
    public void setHealth(double a) { throw no(); }
    public void setHelmet(ItemStack a) { throw no(); }
    public void setItemInHand(ItemStack a) { throw no(); }
    public void setLeftArmPose(EulerAngle a) { throw no(); }
    public void setLeftLegPose(EulerAngle a) { throw no(); }
    public void setLeggings(ItemStack a) { throw no(); }
    public void setLevel(int a) { throw no(); }
    public void setMaxHealth(double a) { throw no(); }
    public void setMetadata(String a, MetadataValue b) { throw no(); }
    public void setOp(boolean a) { throw no(); }
    public boolean setPassenger(Entity a) { throw no(); }
    public void setRemainingAir(int a) { throw no(); }
    public void setRemoveWhenFarAway(boolean a) { throw no(); }
    public void setRightArmPose(EulerAngle a) { throw no(); }
    public void setRightLegPose(EulerAngle a) { throw no(); }
    public void setSmall(boolean a) { throw no(); }
    public void setSneaking(boolean a) { throw no(); }
    public void setVisible(boolean a) { throw no(); }
    public Entity.Spigot spigot() { throw no(); }
    public boolean teleport(Location a, PlayerTeleportEvent.TeleportCause b) { throw no(); }
    public boolean teleport(Location a) { throw no(); }
}
