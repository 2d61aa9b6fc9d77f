/*
 * Checks the garage. Stored vehicles are kept as a list under vehicles in a per-player YAML file
 * named by UUID, and /vgarage opens a menu whose items bring them back. Tests run in method-name
 * order because storesOnPurchaseExitAndDeathWithinCapacity appends to buggy_body.yml and changes
 * config.yml, and those changes persist; that test sorts last. A vehicle can be stored by sneaking
 * and right-clicking it, by leaving it, on purchase or on death. A manual store is refused above
 * the capacity, which craftmoto.garage.N permissions raise.
 */
package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_8_R2.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.MethodName.class)
public class GarageTest extends ServerTest {

    /**
     * Reloads the file on each call, so it always reflects the latest save.
     */
    static List<String> garage(String player) {
        return YamlConfiguration.loadConfiguration(dataFile("garages/" + server.player(player).getUniqueId() + ".yml")).getStringList("vehicles");
    }

    /**
     * Skips dead entities, so a stored vehicle no longer counts; returns null when nothing matches
     * the exact x and z.
     */
    static Entity vehicleAt(double x, double z) {
        for (Entity e : server.getWorld().getEntities()) {
            if (e instanceof CustomVehicle && !e.isDead() && e.getLocation().getX() == x && e.getLocation().getZ() == z) return e;
        }
        return null;
    }

    /** A buggy of this owner at x 64 z, set up (one tick). */
    static Entity spawn(String owner, int x, int z) {
        run("vspawn world " + x + " 64 " + z + " {\"vehicle\":\"buggy\",\"owner\":\"" + owner + "\"}");
        run("tick 1");
        return vehicleAt(x, z);
    }

    /** Sneak + right-click. */
    static void store(String player, Entity vehicle) {
        // Sneak is sent before and after the right-click, so the player sneaks only for that
        // click.
        run(player + " sneak");
        run(player + " rightclick " + vehicle.getEntityId());
        run(player + " sneak");
    }

    static Inventory open(String player) {
        run(player + " /vgarage");
        run("tick 1");
        Inventory shown = server.player(player).getOpenInventory().getTopInventory();
        // The title is compared without colour codes.
        assertEquals("Craftmoto Garage", ChatColor.stripColor(shown.getTitle()));
        return shown;
    }

    @Test
    void bringsBackWhatWasStored() {
        assertTrue(run("vgarage").contains("CONSOLE> This is a player-only command."));
        run("join Steve");
        Entity buggy = spawn("Steve", 5, 5);
        store("Steve", buggy);
        // Storing removes the buggy from the world and adds one list entry.
        assertTrue(buggy.isDead());
        assertEquals(1, garage("Steve").size());

        ItemMeta shown = open("Steve").getItem(0).getItemMeta();
        assertEquals("Vehicle 1", ChatColor.stripColor(shown.getDisplayName()));
        // The first lore line shows the stored world and block position.
        assertEquals("world (5, 64, 5)", ChatColor.stripColor(shown.getLore().get(0)));
        // Clicking the entry respawns the buggy at its stored spot and removes it from the list.
        run("Steve click 0");
        run("tick 1");
        assertNotNull(vehicleAt(5, 5));
        assertTrue(garage("Steve").isEmpty());
    }

    @Test
    void leavesAVehicleWhoseMainSeatIsLockedToThePlayer() {
        run("join Eve");
        run("vspawn world 11 64 11 {\"vehicle\":\"buggy\",\"locked\":{\"seat0\":true}}");
        run("vspawn world 14 64 11 {\"vehicle\":\"buggy\"}");
        run("tick 2");
        Entity locked = vehicleAt(11, 11), free = vehicleAt(14, 11);
        // Without craftmoto.ride.Buggy.0, Eve cannot store even the unlocked buggy.
        store("Eve", free);
        assertFalse(free.isDead(), "Eve may not ride seat 0");
        server.player("Eve").permissions().setPermission("craftmoto.ride.Buggy.0", true);
        // With the ride permission, the buggy whose seat0 is locked is still refused, while the
        // free one is then stored.
        store("Eve", locked);
        assertFalse(locked.isDead(), "seat 0 is locked");
        store("Eve", free);
        assertTrue(free.isDead());
        assertEquals(1, garage("Eve").size());
    }

    @Test
    void storesOnPurchaseExitAndDeathWithinCapacity() throws Exception {
        // Appends on_exit, on_purchase and on_death (at health 0.5) to the stock buggy body, then
        // refreshes.
        Files.write(dataFile("addons/helmet/buggy_body.yml").toPath(),
                "    on_exit: true\n    on_purchase: true\n    on_death: {enabled: true, health: 0.5}\n".getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        config.set("garage.capacity", 1);
        // With save_location false, a vehicle taken out appears at the player, as the teleport
        // before the last click shows.
        config.set("garage.save_location", false);
        config.save(dataFile("config.yml"));
        run("vrefresh");
        run("join Alex");
        CraftPlayer alex = server.player("Alex");
        alex.permissions().setPermission("craftmoto.buy.Buggy", true);
        alex.permissions().setPermission("craftmoto.ride.Buggy.0", true);
        for (int i = 1; i <= 2; i++) { // bought ones go in even when it is full
            run("Alex /vshop");
            run("Alex click 0");
            run("tick 2");
            assertEquals(i, garage("Alex").size());
        }
        // Two vehicles are stored against a capacity of 1, so the manual store is refused.
        Entity buggy = spawn("Alex", 8, 8);
        store("Alex", buggy);
        assertFalse(buggy.isDead());
        // After craftmoto.garage.2 is granted, the same store goes through and the list reaches 3.
        alex.permissions().setPermission("craftmoto.garage.2", true);
        store("Alex", buggy);
        assertTrue(buggy.isDead());
        assertEquals(3, garage("Alex").size());

        alex.permissions().setPermission("craftmoto.garage.3", true);
        buggy = spawn("Alex", 8, 8);
        run("Alex rightclick " + buggy.getEntityId());
        assertEquals(buggy, alex.getVehicle());
        // With on_exit, leaving the buggy by sneaking stores it; the tick in between lets the
        // dismount be handled.
        run("Alex sneak");
        run("tick 1");
        run("Alex sneak");
        assertTrue(buggy.isDead());
        assertEquals(4, garage("Alex").size());

        alex.permissions().setPermission("craftmoto.garage.4", true);
        buggy = spawn("Alex", 8, 8);
        // In creative one attack kills the buggy, and on_death stores it instead of losing it.
        run("Alex gamemode creative");
        run("Alex attack " + buggy.getEntityId());
        assertTrue(buggy.isDead());
        assertEquals(5, garage("Alex").size());

        // Slot 4 is the fifth entry, the one stored on death; it comes back at the player's
        // position with health 10.0 and leaves 4 entries.
        assertEquals(Material.DIAMOND_HOE, open("Alex").getItem(4).getType());
        alex.teleport(new Location(server.getWorld(), 2.5, 64, 2.5));
        run("Alex click 4");
        run("tick 1");
        assertEquals(10.0, ((LivingEntity) vehicleAt(2.5, 2.5)).getHealth());
        assertEquals(4, garage("Alex").size());
    }
}
