/*
 * Exercises vehicle spawning: /vspawn from the console, a player and a command block, its JSON
 * options and error messages, and the chassis item by right-click, drop and block placement, up to
 * the per-player spawn limit. Steve joins once in addCrate and is reset before each test by clear.
 * clear runs vcleanup and removes dropped items, so each test's vehicle counts start from an empty
 * world. vehicleAt finds vehicles by x and z only, and place fires a BlockPlaceEvent itself
 * instead of relying on a click.
 */
package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /vspawn and spawning from a chassis item (right-click, drop, place; the spawn limit). */
public class SpawnTest extends ServerTest {

    /**
     * The crate accessory uses SPONGE as both its upgrade item and its display, with one seat
     * offset by z -1. The crate vehicle takes it as stock helmet, so its chassis is a block that
     * can be placed.
     */
    @BeforeAll
    static void addCrate() throws IOException {
        // a helmet add-on whose upgrade item is a block, so that it can be placed
        Files.write(dataFile("addons/helmet/crate.yml").toPath(), ("name: Crate\nupgrade:\n  item:\n    ==: org.bukkit.inventory.ItemStack\n"
                + "    type: SPONGE\ndisplay:\n  default:\n    ==: org.bukkit.inventory.ItemStack\n    type: SPONGE\nseats: {amount: 1, offset: {seat1: {z: -1.0}}}\n").getBytes(StandardCharsets.UTF_8));
        Files.write(dataFile("vehicles/crate.yml").toPath(), "name: Crate\nstock: {helmet: crate}\n".getBytes(StandardCharsets.UTF_8));
        // vrefresh loads both files; Steve then joins once for the whole class.
        run("vrefresh");
        run("join Steve");
    }

    @BeforeEach
    void clear() {
        // Resets the world and Steve before every test: vehicles and loose items go, survival mode
        // returns and the inventory is emptied, so hold sets exactly what he carries.
        run("vcleanup");
        for (Entity e : server.getWorld().getEntities()) if (e instanceof Item) e.remove();
        run("Steve gamemode survival");
        server.player("Steve").getInventory().clear();
    }

    static List<CustomVehicle> vehicles() {
        List<CustomVehicle> list = new ArrayList<>();
        for (Entity e : server.getWorld().getEntities()) if (e instanceof CustomVehicle) list.add((CustomVehicle) e);
        return list;
    }

    static CustomVehicle vehicleAt(double x, double z) {
        for (CustomVehicle v : vehicles()) {
            Location l = v.getBukkit().getLocation();
            // Matches within 1e-6 on x and z and ignores y, so a chassis spawn at y 64 above a
            // block at y 63 still matches that block's x and z.
            if (Math.abs(l.getX() - x) < 1e-6 && Math.abs(l.getZ() - z) < 1e-6) return v;
        }
        return null;
    }

    // places the held block on 8 63 8 as the server does after a click; true when the placement was cancelled
    static boolean place(Player player) {
        Block against = server.getWorld().getBlockAt(8, 63, 8);
        // The event covers the block above 8 63 8, placed against it, with canBuild true and the
        // item in hand. Nothing here places a block or takes an item, so any change in hand comes
        // from the plugin's handler.
        BlockPlaceEvent place = new BlockPlaceEvent(against.getRelative(BlockFace.UP), against, player.getItemInHand(), player, true);
        server.getServer().getPluginManager().callEvent(place);
        return place.isCancelled();
    }

    @Test
    void spawnsFromConsolePlayerAndCommandBlock() {
        // Console spawn takes world, x y z, yaw 90 and pitch 20, and the vehicle's location keeps
        // both angles.
        assertTrue(run("vspawn world 10 64 12 90 20 {\"vehicle\":\"buggy\"}").contains("CONSOLE> Vehicle successfully spawned."));
        Location l = vehicleAt(10, 12).getBukkit().getLocation();
        assertEquals(90F, l.getYaw());
        assertEquals(20F, l.getPitch());
        assertEquals("Buggy", vehicleAt(10, 12).getCarConfig().getString("name"));

        Location at = server.player("Steve").getLocation();
        // A player's spawn without coordinates uses the player's own location, and the command
        // block at 5 64 -3 uses its own.
        assertTrue(run("Steve /vspawn {\"vehicle\":\"buggy\"}").contains("Steve> Vehicle successfully spawned."));
        assertTrue(run("commandblock 5 64 -3 vspawn {\"vehicle\":\"buggy\"}").contains("Vehicle successfully spawned."));
        assertEquals(3, vehicles().size());
        assertTrue(vehicleAt(at.getX(), at.getZ()) != null && vehicleAt(5, -3) != null);
    }

    @Test
    void spawnSetsAccessoriesOwnerLocksAndGivesSpawners() {
        run("join Alex");
        // Both players may ride seat 0 of Buggy and seat 1 of Crate, so the refusals below come
        // from the locks alone.
        for (String name : new String[] {"Steve", "Alex"}) for (String seat : new String[] {"Buggy.0", "Crate.1"}) server.player(name).permissions().setPermission("craftmoto.ride." + seat, true);
        run("vspawn world 3 64 3 {\"vehicle\":\"buggy\",\"owner\":\"Steve\",\"locked\":{\"seat0\":true}}");
        run("vspawn world 3 64 9 {\"vehicle\":\"crate\",\"locked\":{\"seat1\":true}}");
        run("tick 2");
        CustomVehicle locked = vehicleAt(3, 3);
        assertEquals(server.player("Steve").getUniqueId(), locked.getOwnerUUID());
        // Alex, who isn't the owner, can't board the locked seat0, and the crate's first seat
        // (seat1) refuses him as well; owner Steve gets in.
        run("Alex rightclick " + locked.getBukkit().getEntityId());
        assertNull(server.player("Alex").getVehicle());
        run("Alex rightclick " + vehicleAt(3, 9).seats().iterator().next().getBukkit().getEntityId());
        assertNull(server.player("Alex").getVehicle(), "seat1 is locked too");
        run("Steve rightclick " + locked.getBukkit().getEntityId());
        assertEquals(locked, server.player("Steve").getVehicle());
        run("Steve sneak");
        run("Steve sneak");
        run("vcleanup");

        // accessories only, owner given as a UUID
        run("vspawn world 6 64 6 {\"accessories\":{\"helmet\":\"crate\"},\"owner\":\"" + server.player("Alex").getUniqueId() + "\"}");
        // A helmet accessory alone makes a vehicle, and owner accepts a UUID text as well as a
        // name.
        CustomVehicle crate = vehicleAt(6, 6);
        assertTrue(crate.hasCustomPart(EnumCarPart.HELMET, "crate"));
        assertEquals(server.player("Alex").getUniqueId(), crate.getOwnerUUID());
        run("Alex quit");

        // With spawner data the command puts a MOB_SPAWNER item in the inventory whose lore holds
        // the delay, and it reports that instead of a spawn.
        assertTrue(run("Steve /vspawn {\"vehicle\":\"buggy\",\"spawner\":{\"delay\":5}}").contains("Steve> Vehicle spawner placed in your inventory."));
        ItemStack spawner = server.player("Steve").getInventory().getItem(0);
        assertEquals(Material.MOB_SPAWNER, spawner.getType());
        assertTrue(spawner.getItemMeta().getLore().contains(ChatColor.RESET + "Delay: 5"));
        assertEquals(2, vehicles().size());
    }

    @Test
    void spawnErrors() {
        // Each malformed command prints its message and spawns nothing, as the empty list after
        // them shows; usage is the start of the usage line.
        String usage = "CONSOLE> /vspawn [world] [x y z [yaw pitch]] {";
        assertTrue(run("vspawn").contains(usage));
        assertTrue(run("vspawn {\"vehicle\":\"buggy\"}").contains("CONSOLE> You must specify coordinates as a console."));
        assertTrue(run("vspawn nowhere 1 64 1 {}").contains("CONSOLE> World 'nowhere' doesn't exist."));
        // With only two numbers the JSON text is read as z, so the coordinate set can't be parsed.
        assertTrue(run("vspawn world 1 64 {\"vehicle\":\"buggy\"}").contains("CONSOLE> Unable to parse coordinate set (1, 64, {\"vehicle\":\"buggy\"})"));
        String out = run("vspawn world 1 64 1");
        assertTrue(out.contains("CONSOLE> Not enough arguments were specified to spawn a vehicle!") && out.contains(usage), out);
        // Unquoted keys fail JSON parsing, while an array parses but isn't an object.
        assertTrue(run("vspawn world 1 64 1 {vehicle:buggy}").contains("CONSOLE> Unable to parse JSON. Make sure you use quotation marks"));
        out = run("vspawn world 1 64 1 [\"buggy\"]");
        assertTrue(out.contains("CONSOLE> You must specify valid JSON.") && out.contains(usage), out);
        out = run("vspawn world 1 64 1 {\"owner\":\"Bob\"}");
        // An unknown owner is only a warning; the spawn fails because neither vehicle nor
        // accessories is given.
        assertTrue(out.contains("CONSOLE> Owner Bob could not be found. Ignoring.") && out.contains("CONSOLE> JSON does not specify 'vehicle' or 'accessories' property."), out);
        assertTrue(run("vspawn world 1 64 1 {\"vehicle\":\"nope\"}").contains("CONSOLE> Vehicle nope is not setup properly. Must exist and specify a stock helmet."));
        assertTrue(run("vspawn world 1 64 1 {\"accessories\":{\"chestplate\":\"x\"}}").contains("CONSOLE> Must specify a helmet accessory."));
        // spawner must be an object, so the number 5 is refused.
        out = run("vspawn world 1 64 1 {\"vehicle\":\"buggy\",\"spawner\":5}");
        assertTrue(out.contains("CONSOLE> Unable to initialize spawner data."), out);
        assertTrue(vehicles().isEmpty());

        // bad parts are skipped, bad lock data reported, and the vehicle still spawns
        out = run("vspawn world 1 64 1 {\"vehicle\":\"buggy\",\"accessories\":{\"wing\":\"x\",\"helmet\":\"nope\"},\"locked\":5}");
        assertTrue(out.contains("CONSOLE> Invalid JSON tag: wing. Skipping.") && out.contains("CONSOLE> File nope does not exist in helmet. Skipping.")
                && out.contains("CONSOLE> Lock data wasn't specified correctly.") && out.contains("CONSOLE> Vehicle successfully spawned."), out);
        // The partly bad command still yields exactly one vehicle.
        assertEquals(1, vehicles().size());
    }

    @Test
    void spawnsFromChassisItem() {
        Player steve = server.player("Steve");
        // Three buggy chassis items, as the buggy_body helmet asserted below shows, so each use
        // can be counted.
        run("Steve hold DIAMOND_HOE:1 3");
        // Right-clicking the block at 3 63 7 spawns on top of it at y 64, owned by Steve, and uses
        // one item (3 to 2).
        run("Steve rightclick 3 63 7");
        CustomVehicle clicked = vehicleAt(3, 7);
        assertEquals(64.0, clicked.getBukkit().getLocation().getY());
        assertTrue(clicked.hasCustomPart(EnumCarPart.HELMET, "buggy_body"));
        assertEquals(steve.getUniqueId(), clicked.getOwnerUUID());
        assertEquals(2, steve.getItemInHand().getAmount());

        run("Steve drop");
        // A dropped chassis turns into a vehicle between 23 and 25 ticks after the drop, and its
        // item entity is gone.
        run("tick 23");
        assertEquals(1, vehicles().size());
        run("tick 2");
        assertEquals(2, vehicles().size());
        assertFalse(run("entities").contains("EntityItem"));

        // In creative the right-click spawns without using the item, so the count stays at 1.
        run("Steve gamemode creative");
        run("Steve rightclick 3 63 9");
        assertTrue(vehicleAt(3, 9) != null);
        assertEquals(1, steve.getItemInHand().getAmount());

        // Craftmoto's right-click spawn cancels the click, so a chassis block reaches placement only when another
        // plugin denies the click but allows the item; the server then fires the BlockPlaceEvent
        run("Steve gamemode survival");
        run("Steve hold SPONGE 2");
        // Placing a SPONGE chassis is cancelled, yet it spawns the crate at x 8, z 8 and uses one
        // of the two items.
        assertTrue(place(steve));
        assertTrue(vehicleAt(8, 8).hasCustomPart(EnumCarPart.HELMET, "crate"));
        assertEquals(1, steve.getItemInHand().getAmount());
    }

    @Test
    void droppedStackSpawnsOneVehicleAndATakenItemNone() {
        run("Steve hold DIAMOND_HOE:1 3");
        // Dropping the whole stack of three spawns a single vehicle, and the other two stay
        // together as one stack on the ground.
        run("Steve drop all");
        run("tick 25");
        assertEquals(1, vehicles().size());
        List<Integer> left = new ArrayList<>();
        for (Entity e : server.getWorld().getEntities()) if (e instanceof Item) left.add(((Item) e).getItemStack().getAmount());
        assertEquals("[2]", left.toString(), "the rest of the stack stays on the ground");

        // an item taken before the vehicle comes (a hopper, lava, merged into another) spawns none
        for (Entity e : server.getWorld().getEntities()) if (e instanceof Item) e.remove();
        run("Steve hold DIAMOND_HOE:1");
        run("Steve drop");
        // The item is removed before its delay ends, so the count stays at the earlier vehicle.
        for (Entity e : server.getWorld().getEntities()) if (e instanceof Item) e.remove();
        run("tick 25");
        assertEquals(1, vehicles().size());
    }

    @Test
    void spawnLimitStopsDropPlaceAndRightClick() {
        Player steve = server.player("Steve");
        // Nine buggies owned by Steve at z 0, 3, … 24; after these, none of the chassis paths
        // spawns another.
        for (int i = 0; i < 9; i++) run("vspawn world 20 64 " + i * 3 + " {\"vehicle\":\"buggy\",\"owner\":\"Steve\"}");
        run("Steve hold DIAMOND_HOE:1");
        run("Steve drop");
        // Thirty ticks is past the 25 that spawned a vehicle before, yet the dropped item remains
        // and no tenth vehicle appears.
        run("tick 30");
        assertTrue(run("entities").contains("EntityItem"));
        assertEquals(9, vehicles().size());

        run("Steve hold SPONGE");
        // Placement is still cancelled even though nothing spawns, and the right-click spawns
        // nothing and leaves the held item unused.
        assertTrue(place(steve));
        run("Steve rightclick 3 63 7");
        assertEquals(9, vehicles().size());
        assertEquals(1, steve.getItemInHand().getAmount());
    }
}
