/*
 * Declares what every vehicle entity must offer: per-part configs and health, seats and driver,
 * locking, ownership, refuelling, sounds, save data, and a link from each seat vehicle to its main
 * vehicle. The nested DockingInfo records which vehicle another is docked to, at which port and
 * whether it is the controlling side. It can also move that docked vehicle by how far a link point
 * has shifted. Callers reach the entity through getBukkit and the underlying object through
 * getHandle.
 */
package net.telvatec.vehicles.nms;

import java.util.Set;
import java.util.UUID;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.EnumCarPart;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public interface CustomVehicle {
    /**
     * Interface fields are implicitly public static final, so this single YamlConfiguration
     * instance is shared by every implementation and caller.
     */
    YamlConfiguration EMPTY_FILE = new YamlConfiguration();

    AddonManager.PropertySet cacheEntry();

    boolean hasSeatFor(Entity entity);

    FileConfiguration getConfig(EnumCarPart part);

    FileConfiguration getCarConfig();

    void reload(EnumCarPart... parts);

    void load(CustomVehicle vehicle, int seat);

    void load(String name);

    Object getHandle();

    void setCustomPart(EnumCarPart part, String path);

    boolean hasCustomPart(EnumCarPart part, String path);

    int getExtraData();

    boolean heal(EnumCarPart part, float amount);

    boolean isLocked(Entity passenger);

    String getSaveData();

    boolean isTotallyUnlocked(Entity passenger);

    boolean isDummy();

    boolean isTotallyLocked(Entity passenger);

    void playSound(String sound);

    Entity getDriver();

    boolean refuel(ItemStack itemInHand);

    float getHealthOf(EnumCarPart part);

    boolean isMain();

    CustomVehicle getMainVehicle();

    boolean hasMainVehicle();

    Entity getBukkit();

    boolean hasControlOfSteering(int seat);

    int getSeat();

    void despawn();

    int getOccupiedSeats();

    Inventory getInventory();

    void toggleLock(Player player);

    Set<CustomVehicle> seats();

    void setDisplayOf(Player player);

    UUID getOwnerUUID();

    void setOwnerUUID(UUID uniqueId);

    /**
     * Immutable once built, since all three fields are final and set only in the constructor.
     */
    class DockingInfo {
        protected final CustomVehicle dockedTo;
        protected final int port;
        protected final boolean control;

        public DockingInfo(CustomVehicle dockedTo, int port, boolean control) {
            this.dockedTo = dockedTo;
            this.port = port;
            this.control = control;
        }

        public CustomVehicle getVehicleDockedTo() {
            return dockedTo;
        }

        public int getPortDockedTo() {
            return port;
        }

        public boolean isControlling() {
            return control;
        }

        /**
         * Works only on the vehicle and info passed in, not on this instance's own fields; each
         * array must hold at least three coordinates in x, y, z order.
         */
        public boolean teleport(CustomVehicle vehicle, DockingInfo info, double[] linkSeatNew, double[] linkSeatOld) {
            // A docked vehicle in another world is left where it is, and true is returned without
            // any teleport.
            if (info.getVehicleDockedTo().getBukkit().getWorld() != vehicle.getBukkit().getWorld())
                return true;

            // Shifts the vehicle's position by the change in link point per axis, e.g. x 10 with
            // new 2 and old 0.5 gives 11.5.
            Location loc = vehicle.getBukkit().getLocation().add(linkSeatNew[0] - linkSeatOld[0], linkSeatNew[1] - linkSeatOld[1], linkSeatNew[2] - linkSeatOld[2]);

            // Keeps the docked entity's own heading instead of the vehicle's yaw carried over from
            // its location.
            loc.setYaw(info.getVehicleDockedTo().getBukkit().getLocation().getYaw());
            info.getVehicleDockedTo().getBukkit().teleport(loc, PlayerTeleportEvent.TeleportCause.PLUGIN);

            // False signals that the docked vehicle was moved.
            return false;
        }
    }
}
