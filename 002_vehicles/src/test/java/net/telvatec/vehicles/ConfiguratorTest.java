/*
 * Drives the in-game configurator end to end. vconfig opens an anvil that takes a display item, an
 * upgrade item and a name, and taking its result creates the file and starts a chat editor. Steve
 * works that editor with chat lines and TAB completion. Each test uses its own file name and then
 * reads back the YAML written to the data folder. The rover test goes further: it spawns the new
 * add-on and rides it to show that seats, horn, fuel and speed take effect. Steve (opped) and Alex
 * (not opped) join once for the whole class.
 */
package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ConfiguratorTest extends ServerTest {

    /**
     * Runs once before all tests, so every test can rely on Steve being an operator and Alex not.
     */
    @BeforeAll
    static void players() {
        run("join Steve");
        run("op Steve");
        run("join Alex");
    }

    // display and upgrade item into the configurator anvil, named in its name field; taking the result creates the file
    private static String configure(String part, String name) {
        run("Steve /vconfig " + part);
        // Each entry is an item spec and a target slot. The item is held, clicked at slot 30, then
        // clicked into anvil slot 0 or 1, so the hoe lands in slot 0 and the stick in slot 1.
        for (String item : new String[] {"DIAMOND_HOE:3 0", "STICK 1"}) {
            run("Steve hold " + item.split(" ")[0]);
            run("Steve click 30");
            run("Steve click " + item.split(" ")[1]);
        }
        run("Steve rename " + name);
        // Slot 2 is the anvil result; the returned output holds either the editor's first prompt
        // or an error such as an existing file.
        return run("Steve click 2");
    }

    @Test
    void anvilThenChatEditorMakesAVehicle() {
        // The name typed into the anvil becomes both the file name jeep.yml and its name key.
        assertTrue(configure("vehicle", "jeep").contains("Steve> What would you like to edit? Press TAB"));
        // TAB offers the menu entries sorted alphabetically, with Cancel among them.
        assertTrue(run("Steve tab").contains("Steve> [tab] Cancel, Cost, Parts"));
        assertTrue(run("Steve chat parts").contains("Steve> Which part do you want to edit?"));
        assertTrue(run("Steve tab").contains("Steve> [tab] Boots, Cancel, Chestplate, Helmet, Left Arm, Leggings, Right Arm"));
        assertTrue(run("Steve chat helmet").contains("Steve> Please enter the part name."));
        // Part name completion offers the existing helmet add-ons, here buggy_body.
        assertTrue(run("Steve tab").contains("Steve> [tab] buggy_body, Cancel"));
        assertTrue(run("Steve chat buggy_body").contains("Steve> Updated!"));
        run("Steve chat cost");
        // The cost accepts a decimal and is saved under buy_cost.
        assertTrue(run("Steve chat 12.5").contains("Steve> Updated!"));
        assertTrue(run("Steve chat done").contains("Steve> Finished editing and saved file."));

        YamlConfiguration yml = YamlConfiguration.loadConfiguration(dataFile("vehicles/jeep.yml"));
        assertEquals("jeep", yml.getString("name"));
        assertEquals("buggy_body", yml.getString("stock.helmet"));
        assertEquals(12.5, yml.getDouble("buy_cost"));
        assertEquals(Material.DIAMOND_HOE, yml.getItemStack("display").getType());
        // The new vehicle file can only be spawned after vrefresh reloads vehicles.
        run("vrefresh");
        assertTrue(run("vspawn world 5 65 5 {\"vehicle\":\"jeep\"}").contains("CONSOLE> Vehicle successfully spawned."));
    }

    @Test
    void addonEditorRulesAndErrors() {
        // The console is refused before the permission check, which only Alex's line reaches.
        assertTrue(run("vconfig helmet").contains("This is a player-only command."));
        assertTrue(run("Alex /vconfig helmet").contains("Alex> You don't have permission to do this!"));
        assertTrue(run("Steve /vconfig wheel").contains("Steve> /vconfig <vehicle|helmet|"));
        // An existing add-on name is refused when the anvil result is taken, so no editor opens.
        assertTrue(configure("helmet", "buggy_body").contains("Steve> The file 'buggy_body' already exists!"));

        configure("helmet", "spare");
        // Only the start of the completion list is checked.
        assertTrue(run("Steve tab").contains("Steve> [tab] Cancel, Costs, De"));
        // wheels is not a menu entry, so the editor repeats its prompt.
        assertTrue(run("Steve chat wheels").contains("Steve> Invalid input. Please try again."));
        run("Steve chat costs");
        run("Steve chat build cost");
        // build cost expects a number: lots is rejected and the prompt stays open, so 7 is still
        // accepted by the next line.
        assertTrue(run("Steve chat lots").contains("Steve> Invalid input. Please try again."));
        assertTrue(run("Steve chat 7").contains("Steve> Updated!"));
        // Cancel also ends by saving, as the build_cost read back from spare.yml shows.
        assertTrue(run("Steve chat cancel").contains("Steve> Finished editing and saved file."));
        assertEquals(7, YamlConfiguration.loadConfiguration(dataFile("addons/helmet/spare.yml")).getInt("build_cost"));
        // Once the editor has ended, chat lines reach normal chat again instead of the editor.
        assertTrue(run("Steve chat hello").contains("<Steve> hello"));
    }

    // removing from a list that was never set: TAB lists nothing to remove, and no entry can be removed
    @Test
    void removingFromAnUnsetList() {
        configure("helmet", "plain");
        run("Steve chat display");
        run("Steve chat inspection");
        run("Steve chat remove");
        // The whole output after trimming is compared, so no entry besides Cancel may appear.
        assertEquals("Steve> [tab] Cancel", run("Steve tab").trim());
        // Index 0 is out of range for the empty list and is rejected.
        assertTrue(run("Steve chat 0").contains("Steve> Invalid input. Please try again."));
        run("Steve chat cancel");
    }

    // seats are listed by their names, also those with only underwater settings or an inventory
    @Test
    void seatsWithUnderwaterOrInventoryOnly() {
        configure("helmet", "diver");
        // Each path starts again from seats. add seat creates the next seat, seat0 and then seat1;
        // the first gets only an underwater setting, the second only an inventory size. The final
        // seats opens the seat list for the TAB check.
        for (String line : new String[] {"seats", "add seat", "underwater effects", "allowed", "yes",
                "seats", "add seat", "inventory", "size", "9", "seats"}) {
            assertFalse(run("Steve chat " + line).contains("Invalid input"), line);
        }
        // Seats are listed by name after the fixed entries Add Seat and Cancel.
        assertTrue(run("Steve tab").contains("Steve> [tab] Add Seat, Cancel, seat0, seat1"));
        run("Steve chat cancel");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(dataFile("addons/helmet/diver.yml"));
        // Settings are keyed by setting first and seat second, as in
        // seats.underwater.allowed.seat0 and seats.inventory.seat1.size.
        assertTrue(yml.getBoolean("seats.underwater.allowed.seat0"));
        assertEquals(9, yml.getInt("seats.inventory.seat1.size"));
    }

    // a file that can't be written is not reported as saved
    @Test
    void unsavedFileIsNotReportedSaved() throws Exception {
        configure("helmet", "lost");
        File file = dataFile("addons/helmet/lost.yml");
        // Replacing the created file with a directory of the same name makes the later save fail.
        assertTrue(file.delete() && file.mkdir());
        run("Steve chat costs");
        run("Steve chat build cost");
        run("Steve chat 7");
        String done = run("Steve chat done");
        assertFalse(done.contains("saved file"), done);
        assertTrue(done.contains("Steve> Finished editing; unable to save the file"), done);
        // Removes the empty directory again so that the path is free for other tests.
        file.delete();
    }

    // seat0 steers and has a trunk (no fuel in it: fuel is needed), seat1 behind it horns on the spacebar; key, fuel, HP, speed
    @Test
    void chatEditorMenusMakeARideableAddon() throws Exception {
        configure("helmet", "rover");
        // seat0 is made to steer and get a 9-slot trunk, and seat1 is offset 1.5 blocks behind
        // with a horn on the spacebar. Then come the key item, the fuel item with burn time 40, HP
        // 8, speed 0.05, the display slot override and the glue target.
        for (String line : new String[] {"seats", "add seat", "able to steer", "yes", "seats", "seat0", "inventory", "size", "9",
                "seats", "add seat", "offset", "z", "-1.5", "seats", "seat1", "spacebar action", "action", "horn",
                "effects", "sounds", "horn", "NOTE_PLING", "hold TRIPWIRE_HOOK", "key item", "continue", "hold COAL", "fuelling", "item",
                "continue", "fuelling", "burn time", "40", "health", "hp", "8", "movement", "w/s keys", "speed", "0.05",
                "display", "override slot", "helmet", "display", "glue to seat", "seat0"}) {
            // Lines starting with hold are player commands that put an item in hand for the key
            // item or fuel item menu to read; all other lines are sent as chat.
            assertFalse(run("Steve " + (line.startsWith("hold") ? "" : "chat ") + line).contains("Invalid input"), line);
        }
        assertTrue(run("Steve chat done").contains("Steve> Finished editing and saved file."));

        YamlConfiguration yml = YamlConfiguration.loadConfiguration(dataFile("addons/helmet/rover.yml"));
        // amount is 1 with two seats configured: in the spawned rover seat0 is the main stand and
        // seat1 the one extra seat entity.
        assertEquals(1, yml.getInt("seats.amount"));
        assertTrue(yml.getBoolean("seats.steers.seat0"));
        assertEquals(9, yml.getInt("seats.inventory.seat0.size"));
        assertEquals(-1.5, yml.getDouble("seats.offset.seat1.z"));
        assertEquals("horn", yml.getString("seats.spacebar.seat1.action"));
        assertEquals(Material.TRIPWIRE_HOOK, yml.getItemStack("key").getType());
        assertEquals(Material.COAL, yml.getItemStack("fuel.item").getType());
        assertEquals(40, yml.getInt("fuel.burn_time"));
        assertEquals(8.0, yml.getDouble("shield.health"));
        // The w/s keys speed is saved as the normal max_acceleration.
        assertEquals(0.05, yml.getDouble("move.normal.max_acceleration"));
        assertEquals("helmet", yml.getString("placement_override"));
        assertEquals("seat0", yml.getString("glue_to"));

        // A vehicle file using rover as its helmet makes the add-on spawnable once vrefresh loads
        // it.
        Files.write(dataFile("vehicles/rover.yml").toPath(), "name: Rover\nstock: {helmet: rover}\n".getBytes(StandardCharsets.UTF_8));
        run("vrefresh");
        run("vspawn world 30 65 0 {\"vehicle\":\"rover\"}");
        // One tick lets the spawned rover set up its seat entity.
        run("tick 1");
        ArmorStand rover = null, seat1 = null;
        // Only entities past x 25 belong to this rover; the main stand is the rover and the other
        // stand is seat1.
        for (Entity e : server.getWorld().getEntities())
            if (e instanceof CustomVehicle && e.getLocation().getX() > 25) if (((CustomVehicle) e).isMain()) rover = (ArmorStand) e; else seat1 = (ArmorStand) e;
        // HP 8 from the editor becomes both the maximum and the starting health.
        assertEquals(8.0, rover.getMaxHealth());
        assertEquals(8.0, rover.getHealth());

        // Stone is neither the key nor the fuel item, so the right-click only mounts.
        run("Steve hold STONE");
        run("Steve rightclick " + seat1.getEntityId());
        run("tick 1");
        assertEquals(seat1, server.player("Steve").getVehicle());
        // Jumping on seat1 fires its spacebar horn, and the NOTE_PLING sound appears in the next
        // tick's output.
        run("Steve jump");
        assertTrue(run("tick 1").contains("Steve> (sound NOTE_PLING)"));

        // Right-clicking the main stand moves Steve to seat0, the steering seat.
        run("Steve rightclick " + rover.getEntityId());
        double z = rover.getLocation().getZ();
        run("Steve move 1 0 10");
        run("tick 10");
        // The trunk holds no coal, so there is no fuel to burn and the rover stays put.
        assertEquals(z, rover.getLocation().getZ(), 1e-6, "no fuel, no driving");
        // Right-clicking the rover with coal in hand refuels it, after which the same 10 ticks of
        // input move it.
        run("Steve hold COAL");
        run("Steve rightclick " + rover.getEntityId());
        run("Steve move 1 0 10");
        run("tick 10");
        assertTrue(rover.getLocation().getZ() - z > 0.5, "fuelled, it drives");
    }
}
