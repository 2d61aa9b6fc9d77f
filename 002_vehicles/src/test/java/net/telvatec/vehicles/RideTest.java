/*
 * Drives a van vehicle through boarding, seat changes, leaving, permissions, locks and pickup on
 * the shared test server, and checks the results through the entity ids of its stands, the rider's
 * first hotbar slot and the printed sound lines. A static listener records each seat change into
 * seatChange and cancels the change while cancelSeat is set, so both fields are shared by every
 * test in the class. The setup writes the van and its add-on files, reloads them with vrefresh and
 * then registers the listener. Each test spawns its own van at a different x with its own player,
 * so no two tests share a van or a player.
 */
package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.telvatec.vehicles.api.events.PlayerChangeSeatEvent;

public class RideTest extends ServerTest {
    /**
     * Written by the listener on every seat change and never reset, so a test reads it only right
     * after the click that caused its own change.
     */
    static String seatChange;
    /**
     * While true the listener cancels every seat change; the test sets it around a single click
     * and clears it at once so later clicks go through.
     */
    static boolean cancelSeat;

    public static class Seats implements Listener {
        @EventHandler
        void on(PlayerChangeSeatEvent e) {
            // From and to seat numbers joined by ">", with "-" when there was no previous seat:
            // boarding seat 0 from the ground gives "->0", and moving from seat 0 to seat 1 gives
            // "0>1".
            seatChange = (e.getFrom() == null ? "-" : "" + e.getFrom().getSeat()) + ">" + e.getTo().getSeat();
            e.setCancelled(cancelSeat);
        }
    }

    // a van: driver seat0, passenger seat1, dummy seat2; a stick replaces the rider's inventory; a hook locks a seat
    @BeforeAll
    static void van() throws Exception {
        // The van's stock helmet names the add-on file written next; all files must exist before
        // vrefresh at the end reloads them.
        write("vehicles/van.yml", "name: Van\nstock: {helmet: van_body}\n");
        // Besides the seats and stick, the body sets the lock sounds the tests look for in printed
        // output: NOTE_BASS when a locked seat refuses, NOTE_PLING on locking and CLICK on
        // unlocking with the key.
        write("addons/helmet/van_body.yml", "name: Van Body\nkey: {==: org.bukkit.inventory.ItemStack, type: TRIPWIRE_HOOK}\n"
                + "custom_inventory: [{==: org.bukkit.inventory.ItemStack, type: STICK}]\n"
                + "seats: {amount: 2, steers: {seat0: true}, dummy: {seat2: true}, offset: {seat1: {z: -1.0}, seat2: {z: -2.0}}}\n"
                + "sound: {lock: {locked: NOTE_BASS, toggle: {to_locked: NOTE_PLING, to_unlocked: CLICK}}}\n");
        // Bench and hitch take effect only when a test's spawn JSON names them: bench lets a click
        // on a dummy seat fall back to a free seat, and hitch lets seat1 pick up players.
        write("addons/accessory/chestplate/bench.yml", "name: Bench\nseats: {dummy_fallback: true}\n");
        write("addons/accessory/leggings/hitch.yml", "name: Hitch\nseats: {pickup_players: {seat1: true}}\n");
        run("vrefresh");
        Bukkit.getPluginManager().registerEvents(new Seats(), Main.instance);
    }

    /**
     * Creates any missing folders under the plugin's data folder and overwrites an existing file
     * with the UTF-8 text.
     */
    static void write(String path, String yaml) throws Exception {
        dataFile(path).getParentFile().mkdirs();
        Files.write(dataFile(path).toPath(), yaml.getBytes(StandardCharsets.UTF_8));
    }

    // spawns a van at x and returns the ids of its stands (main, seat1, seat2)
    static List<String> van(int x, String json) {
        List<String> before = stands();
        // The json text is spliced in after the vehicle property, so it must be empty or start
        // with a comma: ",\"owner\":\"Carl\"" yields {"vehicle":"van","owner":"Carl"}.
        run("vspawn world " + x + " 65 0 {\"vehicle\":\"van\"" + json + "}");
        run("tick 1");
        List<String> ids = stands();
        // Removing the ids that existed before leaves only this van's stands, so vans from other
        // tests don't count; exactly three must remain, in the order the entities listing prints
        // them.
        ids.removeAll(before);
        assertEquals(3, ids.size());
        return ids;
    }

    static List<String> stands() {
        List<String> ids = new ArrayList<>();
        // Takes the second whitespace-separated field of each listing line that mentions
        // EntityVehicle as the id, kept as text so it compares directly with riding().
        for (String line : run("entities").split("\n")) if (line.contains("EntityVehicle")) ids.add(line.split("\\s+")[1]);
        return ids;
    }

    static String riding(String name) {
        Entity v = server.player(name).getVehicle();
        // The entity id as text, matching the ids from stands(), or null when the player rides
        // nothing.
        return v == null ? null : "" + v.getEntityId();
    }

    static Material slot0(Player p) {
        // Type of the first hotbar slot, or null when it is empty; both the player's own item and
        // the seat's stick show up here.
        return p.getInventory().getItem(0) == null ? null : p.getInventory().getItem(0).getType();
    }

    @Test
    void ridesChangesSeatsAndLeaves() {
        run("join Alex");
        run("op Alex");
        run("Alex hold DIRT 5");
        Player alex = server.player("Alex");
        List<String> v = van(0, "");

        // Boarding the main stand seats Alex in seat 0 and swaps his five dirt in slot 0 for the
        // van's stick.
        run("Alex rightclick " + v.get(0));
        assertEquals(v.get(0), riding("Alex"));
        assertEquals("->0", seatChange);
        assertEquals(Material.STICK, slot0(alex));
        // Dropping while seated keeps the stick in slot 0 and puts no stick item into the world.
        run("Alex drop");
        assertEquals(Material.STICK, slot0(alex));
        for (Entity e : server.getWorld().getEntities())
            assertFalse(e instanceof Item && ((Item) e).getItemStack().getType() == Material.STICK, "the seat's stick stays with the seat");

        // Clicking the passenger stand moves Alex from seat 0 to seat 1 without leaving the van,
        // and the stick stays in his hand.
        run("Alex rightclick " + v.get(1));
        assertEquals(v.get(1), riding("Alex"));
        assertEquals("0>1", seatChange);
        assertEquals(Material.STICK, slot0(alex));
        run("Alex rightclick " + v.get(2));
        assertEquals(v.get(1), riding("Alex"), "a dummy seat can't be taken");

        // Sneaking leaves the van and gives back exactly the stack held before boarding: five dirt
        // in slot 0.
        run("Alex sneak");
        assertNull(riding("Alex"));
        assertEquals(5, alex.getInventory().getItem(0).getAmount());
        assertEquals(Material.DIRT, slot0(alex));

        run("Alex sneak");
        run("Alex rightclick " + v.get(0));
        assertEquals(Material.STICK, slot0(alex));
        // Quitting while seated also hands the player's own items back.
        run("Alex quit");
        assertEquals(Material.DIRT, slot0(alex));
    }

    @Test
    void permissionDummyFallbackCancelAndDeath() {
        run("join Bob");
        run("Bob hold DIRT");
        Player bob = server.player("Bob");
        // This van carries the bench accessory, which turns on the dummy-seat fallback.
        List<String> v = van(6, ",\"accessories\":{\"chestplate\":\"bench\"}");

        // Bob is no operator and holds no ride permission yet, so the driver seat refuses him with
        // the locked sound.
        assertTrue(run("Bob rightclick " + v.get(0)).contains("Bob> (sound NOTE_BASS)"));
        assertNull(riding("Bob"));
        // Permissions for seats 1 and 2 still leave seat 0 closed, because it needs its own node,
        // craftmoto.ride.Van.0.
        for (String seat : new String[] { "1", "2" })
            server.player("Bob").permissions().setPermission("craftmoto.ride.Van." + seat, true);
        assertTrue(run("Bob rightclick " + v.get(0)).contains("Bob> (sound NOTE_BASS)"), "seat 0 needs craftmoto.ride.Van.0");
        // A click on dummy seat2 places Bob in seat1, the free seat he is allowed.
        run("Bob rightclick " + v.get(2));
        assertEquals(v.get(1), riding("Bob"), "the dummy seat falls back to the free seat");

        run("Bob sneak");
        run("Bob sneak");
        // The listener cancels this boarding, so Bob stays on foot and keeps his dirt instead of
        // getting the stick.
        cancelSeat = true;
        run("Bob rightclick " + v.get(1));
        cancelSeat = false;
        assertNull(riding("Bob"));
        assertEquals(Material.DIRT, slot0(bob));

        run("Bob rightclick " + v.get(1));
        assertEquals(Material.STICK, slot0(bob));
        // Bob is killed while seated; his drops hold his own dirt and never the seat's stick.
        bob.damage(100);
        List<Material> drops = new ArrayList<>();
        for (Entity e : server.getWorld().getEntities()) if (e instanceof Item) drops.add(((Item) e).getItemStack().getType());
        assertTrue(drops.contains(Material.DIRT) && !drops.contains(Material.STICK), drops.toString());
    }

    @Test
    void seatPicksUpAPlayerWhoWalksIn() {
        run("join Erin");
        List<String> v = van(18, ",\"accessories\":{\"leggings\":\"hitch\"}");
        // Erin is moved onto the location of the seat1 stand instead of clicking it; the following
        // tick lets the hitch seat take her.
        for (Entity e : server.getWorld().getEntities()) if (("" + e.getEntityId()).equals(v.get(1))) server.player("Erin").teleport(e.getLocation());
        run("tick 1");
        assertEquals(v.get(1), riding("Erin"), "pickup_players lets the seat take her");
    }

    @Test
    void keyTogglesLockOwnerStaysUnlocked() {
        run("join Carl");
        run("join Dana");
        for (String p : new String[] { "Carl", "Dana" })
            server.player(p).permissions().setPermission("craftmoto.ride.Van.0", true);
        List<String> v = van(12, ",\"owner\":\"Carl\"");

        run("Carl hold TRIPWIRE_HOOK");
        // A click with the key item from the body file toggles the lock on, plays NOTE_PLING and
        // seats nobody.
        assertTrue(run("Carl rightclick " + v.get(0)).contains("Carl> (sound NOTE_PLING)"));
        assertNull(riding("Carl"));
        // Dana, who isn't the owner, is refused with NOTE_BASS while the van is locked.
        assertTrue(run("Dana rightclick " + v.get(0)).contains("Dana> (sound NOTE_BASS)"));
        assertNull(riding("Dana"));
        run("Carl hold STONE");
        // With another item in hand the click is an ordinary boarding, and the owner gets in
        // despite the lock.
        run("Carl rightclick " + v.get(0));
        assertEquals(v.get(0), riding("Carl"), "the owner rides a locked seat");
        run("Carl sneak");

        run("Carl hold TRIPWIRE_HOOK");
        // A second key click unlocks the van (CLICK), after which Dana can board.
        assertTrue(run("Carl rightclick " + v.get(0)).contains("Carl> (sound CLICK)"));
        run("Dana rightclick " + v.get(0));
        assertEquals(v.get(0), riding("Dana"));
    }
}
