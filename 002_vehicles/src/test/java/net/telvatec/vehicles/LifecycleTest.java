/*
 * Tests start-up and shutdown: the change log and resource-pack unpacking are driven by the
 * version stored in version.cm, and stopping the server gives riders back the player inventory
 * that a seat's custom inventory replaced.
 */
package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

public class LifecycleTest extends ServerTest {

    /**
     * Reads the whole of version.cm as the stored version string.
     */
    private static String version() throws IOException {
        return new String(Files.readAllBytes(dataFile("version.cm").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void updateShowsTheChangeLogAndUnpacksThePack() throws IOException {
        // On a first start the whole change log is printed, and the current version 1.0.713 is
        // written.
        assertTrue(bootLog.contains("[Craftmoto] Support for old versions of CrackShot."), "a first start lists every change");
        assertEquals("1.0.713", version());

        // Setting an older stored version and deleting the pack makes the restart act as an update
        // from 1.0.609: only later changes are listed, the pack is unpacked again and the version
        // is rewritten.
        Files.write(dataFile("version.cm").toPath(), "1.0.609".getBytes(StandardCharsets.UTF_8));
        dataFile("Craftmoto Vehicles.zip").delete();
        restart();
        assertTrue(bootLog.contains("[Craftmoto] Thanks for updating Craftmoto. Welcome to the future of Minecraft vehicles."), bootLog);
        assertTrue(bootLog.contains("[Craftmoto] Added the ability to set offsets on seat0."));
        assertFalse(bootLog.contains("Fixed all the issues with anvils"), "changes before 1.0.609 are not listed");
        assertTrue(bootLog.contains("[Craftmoto] Unpacking an updated version of the Craftmoto Resource Pack to /plugins/Craftmoto/Craftmoto Vehicles.zip."));
        assertTrue(dataFile("Craftmoto Vehicles.zip").isFile());
        assertEquals("1.0.713", version());

        // When the stored version equals the current one, no update greeting is printed.
        restart();
        assertFalse(bootLog.contains("Thanks for updating"), "same version");
    }

    @Test
    void stopGivesRidersTheirInventoriesBack() throws IOException {
        // Appends a STICK custom_inventory to buggy_body, and vrefresh loads it.
        Files.write(dataFile("addons/helmet/buggy_body.yml").toPath(), "custom_inventory:\n- ==: org.bukkit.inventory.ItemStack\n  type: STICK\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        run("vrefresh");
        run("vspawn world 0 65 0 {\"vehicle\":\"buggy\"}");
        // With the buggy as the only entity, the second whitespace token of the listing is its id.
        String id = run("entities").trim().split("\\s+")[1];
        run("join Steve");
        run("op Steve");
        run("Steve hold DIAMOND");
        Player steve = server.player("Steve");
        run("Steve rightclick " + id);
        // While seated, slot 0 shows the seat's STICK instead of the DIAMOND that Steve held.
        assertEquals(Material.STICK, steve.getInventory().getItem(0).getType(), "riding with the seat's inventory");

        run("stop");
        assertEquals(Material.DIAMOND, steve.getInventory().getItem(0).getType());
    }
}
