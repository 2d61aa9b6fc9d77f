/*
 * Sends command lines through run and checks the text printed back for the vrefresh, vinspect and
 * vconfig commands. Each printed line starts with the sender's name. The tests also read server
 * state: config values, player metadata and the open inventory. write puts YAML into the plugin
 * data folder, and idOf picks a vehicle's id out of the entities listing. In refreshLoadsNewFiles
 * the order matters, because files written to disk change nothing until vrefresh runs.
 */
package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.craftbukkit.v1_8_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.junit.jupiter.api.Test;

public class CommandTest extends ServerTest {

    /**
     * Creates any missing parent folders first, so a new subfolder such as addons/helmet can be
     * written; an existing file is replaced, not appended to.
     */
    static void write(String path, String yaml) throws Exception {
        dataFile(path).getParentFile().mkdirs();
        Files.write(dataFile(path).toPath(), yaml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Scans the entities listing for the first line that mentions EntityVehicle and contains the
     * name in single quotes. It returns that line's second whitespace-separated token, which the
     * tests pass to rightclick, and it throws when no line matches.
     */
    static String idOf(String name) {
        for (String line : run("entities").split("\n"))
            if (line.contains("EntityVehicle") && line.contains("'" + name + "'")) return line.split("\\s+")[1];
        throw new AssertionError("no " + name);
    }

    @Test
    void refreshLoadsNewFiles() throws Exception {
        write("vehicles/racer.yml", "name: Racer\nstock:\n  helmet: racer_body\n");
        write("addons/helmet/racer_body.yml", "name: Racer Body\ninspect:\n- '&aRacer body: light.'\n");
        // Only the file on disk changes here; the loaded config keeps page_size 36 until a real
        // refresh, which the assertions below check on both sides.
        Files.write(dataFile("config.yml").toPath(), "page_size: 18\n".getBytes(StandardCharsets.UTF_8));
        String spawn = "vspawn world 0.5 64 -3 {\"vehicle\":\"racer\"}";
        // The new vehicle file is not loaded yet, so the spawn is refused.
        assertTrue(run(spawn).contains("CONSOLE> Vehicle racer is not setup properly."));

        run("join Alex");
        // Alex was never opped, so the refresh is refused.
        assertTrue(run("Alex /vrefresh").contains("Alex> You don't have permission to do this!"));
        // With an extra argument the command only prints its usage line and reloads nothing, so
        // page_size is still the old value afterwards.
        assertTrue(run("vrefresh now").contains("CONSOLE> /vrefresh"));
        assertEquals(36, Main.instance.getConfig().getInt("page_size"));

        String out = run("vrefresh");
        assertTrue(out.contains("CONSOLE> Craftmoto has been refreshed: config, vehicles and add-ons reloaded."), out);
        // The racer and its body count as one of the two stock vehicles and one of the two
        // add-ons.
        assertTrue(out.contains("Vehicles at the ready; 2 stock vehicles loaded.") && out.contains("Add-ons prepped; 2 add-ons loaded."), out);
        assertEquals(18, Main.instance.getConfig().getInt("page_size"));
        assertTrue(run(spawn).contains("CONSOLE> Vehicle successfully spawned."));
        // Yaw 180 faces -z, toward the racer spawned at z -3, so vinspect finds it by line of
        // sight.
        run("Alex look 180 0");
        assertTrue(run("Alex /vinspect").contains("Alex> Racer body: light."));
    }

    @Test
    void inspectRiddenOrLookedAt() {
        // The console is refused before any lookup, because inspecting needs a player.
        assertTrue(run("vinspect").contains("CONSOLE> This is a player-only command."));
        run("join Steve");
        assertTrue(run("Steve /vinspect").contains("Steve> Look at or ride a vehicle to inspect it."));

        run("vspawn world 0.5 64 3 {\"vehicle\":\"buggy\"}");
        // Yaw 90 faces away from the buggy at z 3, so it is not found; yaw 0 faces +z and finds
        // it.
        run("Steve look 90 0");
        assertTrue(run("Steve /vinspect").contains("Steve> Look at or ride a vehicle to inspect it."));
        run("Steve look 0 0");
        assertTrue(run("Steve /vinspect").contains("Steve> Buggy: one seat, drives on land."));

        // Steve is opped before the right-click, so he can mount; the ridden buggy is then
        // inspected even while he faces away at yaw 180.
        run("op Steve");
        run("Steve rightclick " + idOf("Buggy"));
        run("Steve look 180 0");
        assertTrue(run("Steve /vinspect").contains("Steve> Buggy: one seat, drives on land."));
    }

    @Test
    void configChecksPartAndOpensConfigurator() {
        assertTrue(run("vconfig vehicle").contains("CONSOLE> This is a player-only command."));
        run("join Mia");
        run("op Mia");
        String usage = "Mia> /vconfig <vehicle|helmet|chestplate|leggings|boots|left_arm|right_arm>";
        assertTrue(run("Mia /vconfig").contains(usage));
        // wheel is not one of the listed parts, so it gets the same usage line as no argument.
        assertTrue(run("Mia /vconfig wheel").contains(usage));
        Player mia = server.player("Mia");
        assertFalse(mia.hasMetadata("cmconfig.action"));

        // The part name is matched regardless of case: Left_Arm selects the left arm.
        run("Mia /vconfig Left_Arm");
        // Each part stores 2 plus its ordinal in cmconfig.action, while vehicle stores 1, so each
        // choice gets a distinct value.
        assertEquals(2 + EnumCarPart.ACCESSORY_LEFT_ARM.ordinal(), mia.getMetadata("cmconfig.action").get(0).asInt());
        assertEquals(InventoryType.ANVIL, mia.getOpenInventory().getTopInventory().getType());
        assertEquals("CustomContainerAnvil", ((CraftPlayer) mia).getHandle().activeContainer.getClass().getSimpleName());
        run("Mia /vconfig vehicle");
        assertEquals(1, mia.getMetadata("cmconfig.action").get(0).asInt());
    }
}
