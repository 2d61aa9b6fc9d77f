/*
 * Tests that vehicles outlive a server restart, are removed by /vcleanup and by their unoccupied
 * timer, drop their items when despawned, and are found through VehicleAPI. Before all tests,
 * helmet add-on files are written and loaded once. Before each test, every vehicle is cleared and
 * the two players are present again with their seat permissions, so each test starts from an empty
 * world. Tests locate a vehicle's main entity by its exact spawn x and z, and name entities in
 * commands by their Bukkit entity id.
 */
package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.telvatec.vehicles.api.VehicleAPI;
import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Keeping vehicles: NBT and vehicleCache.yml over a restart, /vcleanup, the despawn timer; the public API. */
public class KeepTest extends ServerTest {

    @BeforeAll
    static void addAddons() throws IOException {
        // van gives seat0 steering and a 9-slot inventory. timed and parked set an unoccupied
        // timer of 1 whose style is destroy or garage. trunk adds an IRON_INGOT upgrade item,
        // which a despawned trunk vehicle is expected to drop.
        addon("van", "seats:\n  amount: 1\n  steers:\n    seat0: true\n  inventory:\n    seat0:\n      size: 9\n");
        addon("timed", "unoccupied_timer:\n  enabled: true\n  time: 1\n  style: destroy\n");
        addon("parked", "unoccupied_timer:\n  enabled: true\n  time: 1\n  style: garage\n");
        addon("trunk", "upgrade:\n  item:\n    ==: org.bukkit.inventory.ItemStack\n    type: IRON_INGOT\nseats:\n  inventory:\n    seat0:\n      size: 9\n");
        // Reloads add-ons so the files just written are read before any test spawns with them.
        run("vrefresh");
    }

    /**
     * Prepends a name and a default DIAMOND_HOE display to the given YAML, so that YAML must hold
     * top-level keys. For example, addon("van", ...) writes addons/helmet/van.yml starting "name:
     * van".
     */
    static void addon(String name, String yaml) throws IOException {
        Files.write(dataFile("addons/helmet/" + name + ".yml").toPath(), ("name: " + name + "\ndisplay:\n  default:\n    ==: org.bukkit.inventory.ItemStack\n"
                + "    type: DIAMOND_HOE\n" + yaml).getBytes(StandardCharsets.UTF_8));
    }

    @BeforeEach
    void clear() {
        // A bare vcleanup removes every vehicle, owned or not, as the cleanup test shows.
        run("vcleanup");
        // Players are joined again here because a restart or an "Alex quit" in an earlier test may
        // leave them absent.
        join();
    }

    static void join() {
        for (String name : new String[] {"Steve", "Alex"}) {
            // Joining only an absent player avoids a second join under the same name.
            if (server.player(name) == null) run("join " + name);
            // Grants ride permission for Buggy seats 0 and 1 on every call, since a rejoined
            // player starts without them.
            for (int seat = 0; seat < 2; seat++) server.player(name).permissions().setPermission("craftmoto.ride.Buggy." + seat, true);
        }
    }

    /**
     * Only main entities match, so seat entities standing at the same x and z are skipped. The
     * 1e-6 tolerance compares spawn coordinates, and null is returned when no vehicle is there,
     * which the despawn tests rely on.
     */
    static CustomVehicle vehicleAt(double x, double z) {
        for (Entity e : server.getWorld().getEntities()) {
            if (e instanceof CustomVehicle && ((CustomVehicle) e).isMain() && Math.abs(e.getLocation().getX() - x) < 1e-6 && Math.abs(e.getLocation().getZ() - z) < 1e-6) return (CustomVehicle) e;
        }
        return null;
    }

    static int id(CustomVehicle v) {
        // This is the Bukkit entity id that the attack and rightclick commands take.
        return v.getBukkit().getEntityId();
    }

    @Test
    void vehiclesComeBackAfterARestart() throws IOException {
        // Arguments are world, x, y, z, yaw and pitch, then the JSON; yaw 90 is checked after the
        // restart. Both seats are locked, so only the owner Steve may board.
        run("vspawn world 4 64 4 90 0 {\"vehicle\":\"buggy\",\"accessories\":{\"helmet\":\"van\"},\"owner\":\"Steve\",\"locked\":{\"seat0\":true,\"seat1\":true}}");
        run("tick 2");
        run("Steve attack " + id(vehicleAt(4, 4)));
        // A single attack leaves the main entity at 19 health, which must survive the restart for
        // both the stand and its helmet.
        assertEquals(19.0, ((ArmorStand) vehicleAt(4, 4)).getHealth(), 1e-6);
        vehicleAt(4, 4).getInventory().addItem(new ItemStack(Material.STICK));

        server.stop();
        // The cache holds a single entry for the one vehicle even though it is made of several
        // entities.
        assertEquals(1, YamlConfiguration.loadConfiguration(dataFile("vehicleCache.yml")).getStringList("vehicles").size());
        // with garage.save_location off, cached vehicles still come back where they were
        Path config = dataFile("config.yml").toPath();
        // Rewrites config.yml as text before restart, so the plugin starts with save_location off.
        Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8).replace("save_location: true", "save_location: false").getBytes(StandardCharsets.UTF_8));
        restart();
        // Loading the cache on start removes the file.
        assertFalse(dataFile("vehicleCache.yml").exists());
        CustomVehicle v = vehicleAt(4, 4);
        assertEquals(90F, v.getBukkit().getLocation().getYaw());
        assertTrue(v.hasCustomPart(EnumCarPart.HELMET, "van"));
        assertEquals("Buggy", v.getCarConfig().getString("name"));
        assertEquals(19.0, ((ArmorStand) v).getHealth(), 1e-6);
        assertEquals(19.0, v.getHealthOf(EnumCarPart.HELMET), 1e-6);
        run("tick 1");
        assertTrue(v.getInventory().containsAtLeast(new ItemStack(Material.STICK), 1), "the trunk keeps its stick");
        CustomVehicle seat = v.seats().iterator().next();
        join();
        // Alex is not the owner and both seats are locked, so neither click seats him, on the main
        // entity or on the seat.
        run("Alex rightclick " + id(v));
        run("Alex rightclick " + id(seat));
        assertNull(server.player("Alex").getVehicle());
        // The owner gets onto a locked seat.
        run("Steve rightclick " + id(seat));
        assertEquals(seat, server.player("Steve").getVehicle());
        run("Steve sneak");
        run("Steve sneak");
    }

    @Test
    void cleanupRemovesEveryCraftmotoEntityOrAnOwners() {
        // Checked before anything spawns, so a player's run reports zero.
        assertTrue(run("Steve /vcleanup").contains("Steve> 0 Craftmoto entities have been removed."));
        run("vspawn world 4 64 8 {\"vehicle\":\"buggy\",\"accessories\":{\"helmet\":\"van\"},\"owner\":\"Steve\"}");
        run("vspawn world 8 64 8 {\"vehicle\":\"buggy\",\"owner\":\"Alex\"}");
        run("vspawn world 12 64 8 {\"vehicle\":\"buggy\"}");
        run("tick 1");
        run("Alex quit"); // an owner who is offline is still known by name
        // An unknown name matches no owner and removes nothing.
        assertTrue(run("vcleanup Bob").contains("CONSOLE> 0 Craftmoto entities have been removed."));
        String out = run("Steve /vcleanup " + server.player("Steve").getUniqueId());
        // Counts are of entities, not vehicles: Steve's one vehicle with the van helmet removes 2,
        // while each plain buggy removes 1. A player's run is also logged to the console.
        assertTrue(out.contains("Steve> 2 Craftmoto entities have been removed.") && out.contains("CONSOLE> [Craftmoto] Steve cleaned up 2 Craftmoto entities."), out);
        // The lowercase name still matches the offline Alex.
        assertTrue(run("vcleanup alex").contains("CONSOLE> 1 Craftmoto"));
        // The unowned buggy survives both owner cleanups, and only the bare vcleanup takes it.
        assertTrue(vehicleAt(12, 8) != null);
        assertTrue(run("vcleanup").contains("CONSOLE> 1 Craftmoto"));
        assertFalse(run("entities").contains("EntityVehicle"));
    }

    @Test
    void unusedVehiclesDespawn() {
        // Four vehicles at z 0, 3, 6 and 9: timed unowned, timed and ridden, parked and owned, and
        // parked and unowned.
        run("vspawn world 10 64 0 {\"accessories\":{\"helmet\":\"timed\"}}");
        run("vspawn world 10 64 3 {\"accessories\":{\"helmet\":\"timed\"}}");
        run("vspawn world 10 64 6 {\"accessories\":{\"helmet\":\"parked\"},\"owner\":\"Steve\"}");
        run("vspawn world 10 64 9 {\"accessories\":{\"helmet\":\"parked\"}}");
        server.player("Alex").permissions().setPermission("craftmoto.ride", true);
        // The ridden vehicle at z 3 is occupied, so its timer must not remove it.
        run("Alex rightclick " + id(vehicleAt(10, 3)));
        // The timer has not fired after 39 ticks but has after 41.
        run("tick 39");
        assertTrue(vehicleAt(10, 0) != null && vehicleAt(10, 6) != null);
        run("tick 2");
        assertNull(vehicleAt(10, 0));
        // The unowned parked vehicle stays, having no owner's garage to go to, while the owned one
        // leaves the world.
        assertTrue(vehicleAt(10, 3) != null && vehicleAt(10, 9) != null);
        assertNull(vehicleAt(10, 6));
        // The owned parked vehicle lands in Steve's garage file, which is named by his UUID.
        YamlConfiguration garage = YamlConfiguration.loadConfiguration(dataFile("garages/" + server.player("Steve").getUniqueId() + ".yml"));
        assertEquals(1, garage.getStringList("vehicles").size());
        run("Alex sneak");
        run("Alex sneak");
    }

    @Test
    void aDespawnedVehicleDropsItsPartsAndItsTrunk() {
        run("vspawn world 14 64 14 {\"vehicle\":\"buggy\",\"accessories\":{\"helmet\":\"trunk\"}}");
        run("tick 1");
        CustomVehicle v = vehicleAt(14, 14);
        v.getInventory().addItem(new ItemStack(Material.DIAMOND));
        // Despawning directly skips any timer. Drops are then collected from the Item entities in
        // the world: the DIAMOND from the trunk and the IRON_INGOT from the trunk helmet's upgrade
        // item.
        v.despawn();
        List<Material> drops = new ArrayList<>();
        for (Entity e : server.getWorld().getEntities()) if (e instanceof Item) drops.add(((Item) e).getItemStack().getType());
        assertTrue(drops.contains(Material.DIAMOND) && drops.contains(Material.IRON_INGOT), drops.toString());
    }

    @Test
    void apiFindsWhatAPlayerRides() {
        Player steve = server.player("Steve");
        run("vspawn world 0 64 12 {\"vehicle\":\"buggy\",\"accessories\":{\"helmet\":\"van\"},\"owner\":\"Steve\"}");
        run("vspawn world 4 64 12 {\"vehicle\":\"buggy\",\"owner\":\"Steve\"}");
        run("tick 1");
        CustomVehicle van = vehicleAt(0, 12);
        // A player riding nothing gets null and seat -1, while getVehiclesOf still counts both of
        // Steve's owned vehicles.
        assertNull(VehicleAPI.getVehicleOf(steve));
        assertEquals(-1, VehicleAPI.getSeat(steve));
        assertEquals(2, VehicleAPI.getVehiclesOf(steve));
        assertEquals(0, VehicleAPI.getVehiclesOf(server.player("Alex")));

        // The first seat entity of the van is a separate vehicle: getVehicleOf returns it,
        // getMainVehicle leads back to the van, and its seat index is 1.
        CustomVehicle seat = van.seats().iterator().next();
        run("Steve rightclick " + id(seat));
        assertEquals(seat, VehicleAPI.getVehicleOf(steve));
        assertEquals(van, VehicleAPI.getVehicleOf(steve).getMainVehicle());
        assertEquals(1, VehicleAPI.getSeat(steve));
        // Right-clicking the main entity seats Alex in seat 0, and getVehicleOf then returns the
        // main vehicle itself.
        run("Alex rightclick " + id(van));
        assertEquals(van, VehicleAPI.getVehicleOf(server.player("Alex")));
        assertEquals(0, VehicleAPI.getSeat(server.player("Alex")));
        run("Alex sneak");
        run("Alex sneak");
        run("Steve sneak");
        run("Steve sneak");
    }
}
