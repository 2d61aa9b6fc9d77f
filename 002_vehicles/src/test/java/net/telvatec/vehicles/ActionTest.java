/*
 * Integration tests for seat actions, driven by text commands against the ServerTest server. Setup
 * writes a jet vehicle file, registers a listener that cancels whichever action the static cancel
 * field names, and joins and ops Steve. Each test rewrites the jet body addon with its own seat
 * keys and calls ride() to spawn a jet at a chosen x and seat Steve. It then sends input commands
 * and ticks, checking run output, positions, helmets and open inventories. Because cancel is
 * static and shared, a test sets it only around the sprint it wants cancelled and then resets it
 * to null.
 */
package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.telvatec.vehicles.api.events.PlayerUseVehicleActionEvent;
import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Seat actions on the jump, sprint, A and D keys (PlayerUseVehicleActionEvent), and a seat's CrackShot gun. */
public class ActionTest extends ServerTest {
    /**
     * A YAML-serialized ItemStack template; %s is filled with the material name.
     */
    static final String ITEM = "{==: org.bukkit.inventory.ItemStack, type: %s}";
    /**
     * Null means no action is cancelled.
     */
    static PlayerUseVehicleActionEvent.EnumVehicleAction cancel;

    @BeforeAll
    static void jet() throws IOException {
        write(dataFile("vehicles/jet.yml"), "name: Jet\nstock: {helmet: jet_body}\n");
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void on(PlayerUseVehicleActionEvent e) {
                // Also sets cancelled to false for every action that does not match cancel.
                e.setCancelled(e.getAction() == cancel);
            }
        }, Main.instance);
        run("join Steve");
        run("op Steve");
    }

    static void write(File file, String text) throws IOException {
        // Creates any missing parent directories; Files.write then overwrites an existing file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Gives the jet's body these keys, spawns a jet at x and seats Steve in it. */
    static ArmorStand ride(int x, String keys) throws IOException {
        // The body shows IRON_HOE by default and GOLD_HOE at data 2, and its horn is NOTE_PLING;
        // the test's seat keys are appended after the movement settings.
        write(dataFile("addons/helmet/jet_body.yml"), "name: Jet Body\ndisplay: {default: " + String.format(ITEM, "IRON_HOE") + ", two: {data: 2, item: "
                + String.format(ITEM, "GOLD_HOE") + "}}\nsound: {horn: NOTE_PLING}\nmove: {normal: {max_acceleration: 0.05}, vertical: {max_acceleration: 0.5}, turn: {sensitivity: 1.0}}\n" + keys);
        run("vrefresh");
        run("vspawn world " + x + " 65 0 {\"vehicle\":\"jet\"}");
        run("tick 1");
        // If Steve still rides an earlier jet, two sneaks get him off before he boards the new
        // one.
        if (server.player("Steve").getVehicle() != null) {
            run("Steve sneak");
            run("Steve sneak");
        }
        ArmorStand jet = jetAt(x);
        run("Steve rightclick " + jet.getEntityId());
        run("tick 1");
        // Fails unless the right click seated Steve on this particular jet.
        assertEquals(jet, server.player("Steve").getVehicle());
        return jet;
    }

    static ArmorStand jetAt(int x) {
        for (Entity e : server.getWorld().getEntities())
            if (e instanceof CustomVehicle && ((CustomVehicle) e).isMain() && e.getLocation().getBlockX() == x) return (ArmorStand) e;
        throw new AssertionError("no jet at " + x);
    }

    static void sprint(int ticks) {
        // Sprint on, then the given ticks, then sprint off; the tests use this to fire the control
        // action.
        run("Steve sprint");
        run("tick " + ticks);
        run("Steve sprint");
    }

    @Test
    void jumpHornsSprintFliesAndAListenerCancels() throws IOException {
        ArmorStand jet = ride(0, "seats: {steers: {seat0: true}, spacebar: {seat0: {action: horn, cooldown: 100}}, control: {seat0: {action: fly}}}\n");
        // Jump fires the spacebar action, so the horn appears in that tick's output.
        run("Steve jump");
        assertTrue(run("tick 1").contains("Steve> (sound NOTE_PLING)"));
        // The 100-tick cooldown keeps the second jump silent.
        run("Steve jump");
        assertFalse(run("tick 1").contains("(sound"), "the horn cools down");

        double y = jet.getLocation().getY();
        // The first flight is cancelled by the listener, so the jet must not rise; the second must
        // climb more than 0.5 in three ticks.
        cancel = PlayerUseVehicleActionEvent.EnumVehicleAction.FLY;
        sprint(3);
        cancel = null;
        assertTrue(jet.getLocation().getY() <= y, "a listener cancelled the flight");
        sprint(3);
        assertTrue(jet.getLocation().getY() > y + 0.5, "flies up from " + y + ": " + jet.getLocation());
    }

    @Test
    void dataCyclesTheModelAndVtolLifts() throws IOException {
        ArmorStand jet = ride(10, "seats: {steers: {seat0: true}, spacebar: {seat0: {action: data, cycle: [1, 2]}}, control: {seat0: {action: vtol}}}\n");
        // The first jump shows the data-2 gold hoe, and the second goes back to the default iron
        // hoe.
        run("Steve jump");
        run("tick 1");
        assertEquals(Material.GOLD_HOE, jet.getHelmet().getType());
        run("Steve jump");
        run("tick 1");
        assertEquals(Material.IRON_HOE, jet.getHelmet().getType());

        // With VTOL cancelled, ten ticks of forward input must not lift the jet.
        cancel = PlayerUseVehicleActionEvent.EnumVehicleAction.VTOL;
        sprint(1);
        cancel = null;
        Location before = jet.getLocation();
        run("Steve move 1 0 10");
        run("tick 10");
        assertTrue(jet.getLocation().getY() <= before.getY(), "a listener cancelled the VTOL");
        // Uncancelled, the same input lifts the jet by more than one block while x stays within
        // 0.1.
        sprint(1);
        before = jet.getLocation();
        run("Steve move 1 0 10");
        run("tick 10");
        assertTrue(jet.getLocation().getY() > before.getY() + 1, "lifted: " + jet.getLocation());
        assertEquals(before.getX(), jet.getLocation().getX(), 0.1);
        sprint(1);
    }

    @Test
    void aCustomHornPlaysWithoutItsSuffixes() throws IOException {
        // the later sound key wins: name~category~volume~pitch
        ride(70, "seats: {steers: {seat0: true}, spacebar: {seat0: {action: horn}}}\nsound: {horn: 'jet.horn~PLAYERS~2.0~0.5'}\n");
        run("Steve jump");
        // The output names only jet.horn, without the category, volume and pitch suffixes.
        assertTrue(run("tick 1").contains("Steve> (sound jet.horn)"));
    }

    @Test
    void boostPushesHarder() throws IOException {
        ArmorStand jet = ride(20, "seats: {steers: {seat0: true}, control: {seat0: {action: boost, boost: 4, boost_duration: 100}}}\n");
        double z = jet.getLocation().getZ();
        run("Steve move 1 0 10");
        run("tick 10");
        // plain is the distance covered in ten ticks without a boost.
        double plain = jet.getLocation().getZ() - z;
        // Twenty idle ticks pass before z is measured again, then a sprint fires boost 4.
        run("tick 20");
        z = jet.getLocation().getZ();
        sprint(1);
        run("Steve move 1 0 10");
        run("tick 10");
        // The boosted ten ticks must cover more than twice plain.
        assertTrue(jet.getLocation().getZ() - z > 2 * plain, plain + " vs " + (jet.getLocation().getZ() - z));
    }

    @Test
    void inventoryOpensTheTrunkUnlessTheRiderHasACustomInventory() throws IOException {
        String trunk = "seats: {steers: {seat0: true}, spacebar: {seat0: {action: inventory}}, inventory: {seat0: {size: 5, title: Trunk}}}\n";
        ride(30, trunk);
        run("Steve jump");
        run("tick 1");
        assertEquals("Trunk", server.player("Steve").getOpenInventory().getTopInventory().getTitle());
        // The title is Trunk, and the window has 9 slots even though the configured size is 5.
        assertEquals(9, server.player("Steve").getOpenInventory().getTopInventory().getSize());
        server.player("Steve").closeInventory();

        // A second jet at x 32 adds a custom_inventory, and with it the spacebar must not open the
        // trunk.
        ride(32, trunk + "custom_inventory: [" + String.format(ITEM, "STICK") + "]\n");
        run("Steve jump");
        run("tick 1");
        assertFalse("Trunk".equals(server.player("Steve").getOpenInventory().getTopInventory().getTitle()), "no trunk while the seat lends an inventory");
        run("Steve sneak");
        run("Steve sneak");
    }

    @Test
    void aAndDRunTheSeatsSideActionsWhileSprinting() throws IOException {
        ride(60, "seats: {steers: {seat0: true}, left: {seat0: {action: horn}}}\n");
        // Moving with 1 as the second argument (A) plays nothing while Steve is not sprinting.
        run("Steve move 0 1 1");
        assertFalse(run("tick 1").contains("(sound"), "not sprinting");
        run("Steve sprint");
        run("Steve move 0 1 1");
        assertTrue(run("tick 1").contains("Steve> (sound NOTE_PLING)"), "A");
        // With -1 (D) there is no configured right action, so no sound plays.
        run("Steve move 0 -1 1");
        assertFalse(run("tick 1").contains("(sound"), "D has no action");
        run("Steve sprint");
    }

    @Test
    void aSideActionWithANegativeCooldownFiresOnce() throws IOException {
        // A cooldown of -1 lets the left action fire on the first tick only.
        ride(70, "seats: {steers: {seat0: true}, left: {seat0: {action: horn, cooldown: -1}}}\n");
        run("Steve sprint");
        run("Steve move 0 1 2");
        assertTrue(run("tick 1").contains("Steve> (sound NOTE_PLING)"), "A");
        assertFalse(run("tick 1").contains("(sound"), "once");
        run("Steve sprint");
    }

    @Test
    void dockAndUndock() throws IOException {
        File config = dataFile("config.yml");
        // Enables dock_as_controller by replacing that exact text in config.yml.
        write(config, new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).replace("dock_as_controller: false", "dock_as_controller: true"));
        write(dataFile("vehicles/tug.yml"), "name: Tug\nstock: {helmet: tug_body}\n");
        // The tug has port0 with a 100-block range in each axis, and its seats reference port0.
        write(dataFile("addons/helmet/tug_body.yml"), "name: Tug Body\ndocking_ports: {range: {port0: {x: 100, y: 100, z: 100}}, type: {port0: 1}}\n"
                + "seats: {spacebar: {seat0: {ports: [port0]}}, control: {seat0: {ports: [port0]}}}\n");
        // The dock list starts with bad, which triggers the warning asserted below, before port0
        // with a z offset of 2.
        ArmorStand jet = ride(40, "docking_ports: {range: {port0: {x: 100, y: 100, z: 100}}, type: {port0: 1}, offset: {port0: {z: 2}}}\n"
                + "seats: {steers: {seat0: true}, spacebar: {seat0: {action: dock, ports: [bad, port0]}}, control: {seat0: {action: undock, ports: [port0]}}}\n");
        run("vspawn world 44 65 0 {\"vehicle\":\"tug\"}");
        // Both tugs lie within port0's range.
        run("vspawn world 36 65 0 {\"vehicle\":\"tug\"}"); // a second tug in range: the first one found docks
        run("tick 10"); // they land: off the ground their bodies keep no speed (friction in_air 0)
        ArmorStand other = jetAt(44), spare = jetAt(36);
        run("Steve jump");
        assertTrue(run("tick 1").contains("[Craftmoto] Docking port bad isn't specified properly! Should look like portX."));
        run("Steve move 1 0 10");
        run("tick 10");
        assertTrue(jet.getLocation().getZ() > 0.5, "drives");
        assertEquals(jet.getLocation().getX() + 2, other.getLocation().getX(), 0.01, "the docked tug follows, off by port0's offset");
        assertEquals(jet.getLocation().getZ(), other.getLocation().getZ(), 0.01);
        assertEquals(0.0, spare.getLocation().getZ(), 0.01, "the second tug stays");

        // The sprint runs the undock action, so the jet then pulls ahead of the tug.
        sprint(1);
        run("Steve move 1 0 10");
        run("tick 10");
        assertTrue(jet.getLocation().getZ() - other.getLocation().getZ() > 0.5, "undocked, it drives off alone");
    }

    @Test
    void shootFiresTheSeatsGunThroughCrackShot() throws IOException {
        // Fails with the whole boot log unless CrackShot was hooked at boot.
        assertTrue(bootLog.contains("[Craftmoto] Weapons online; CrackShot is hooked."), bootLog);
        ride(50, "seats: {steers: {seat0: true}, control: {seat0: {action: shoot}}, gun: {seat0: {gun: Rocket, click: left}}}\n");
        // Steve holds an apple, and it must still be in his hand after the seat's gun fires.
        run("Steve hold APPLE");
        run("Steve sprint");
        assertTrue(run("tick 1").contains("CONSOLE> [CrackShot] Steve fired Rocket (left click)."));
        run("Steve sprint");
        assertEquals(Material.APPLE, server.player("Steve").getItemInHand().getType());

        // A seat with a shoot action but no gun entry fires nothing.
        ride(52, "seats: {steers: {seat0: true}, control: {seat0: {action: shoot}}}\n");
        run("Steve sprint");
        assertFalse(run("tick 1").contains("fired"), "a seat without a gun does not fire");
        run("Steve sprint");
    }
}
