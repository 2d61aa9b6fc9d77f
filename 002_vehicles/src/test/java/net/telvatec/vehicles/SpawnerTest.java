/*
 * Exercises vehicle spawners on the test server, driven by command strings given to run and
 * checked against run's output or the world's entities. /vspawn with spawner data puts a spawner
 * item in the player's hand. Right-clicking a block places it, and after some ticks the spawner
 * has made the vehicle. One test also gives the vehicle an accessory read from the data folder
 * after vrefresh, then deletes that file between making and placing a second spawner. The last
 * test covers a console sender and bad spawner data.
 */
package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

public class SpawnerTest extends ServerTest {

    @Test
    void placedSpawnerSpawnsTheVehicle() {
        run("join Steve");
        run("op Steve");
        assertTrue(run("Steve /vspawn {\"vehicle\":\"buggy\",\"spawner\":{}}").contains("Steve> Vehicle spawner placed in your inventory."));
        ItemStack item = server.player("Steve").getItemInHand();
        assertEquals(Material.MOB_SPAWNER, item.getType());
        assertTrue(item.getItemMeta().getLore().contains(ChatColor.RESET + "vehicle: buggy"), item.getItemMeta().getLore().toString());

        // Clicking block 2 63 2 places the held spawner; the next check expects it one block up,
        // at y 64.
        String placed = run("Steve rightclick 2 63 2");
        assertEquals(Material.MOB_SPAWNER, server.getWorld().getBlockAt(2, 64, 2).getType());
        assertTrue(!placed.contains("invalid"), placed);
        // The test relies on the placed spawner having made its vehicle within these 25 ticks.
        run("tick 25");
        String entities = run("entities");
        assertTrue(entities.contains("EntityVehicle CustomArmorStand 'Buggy'"), entities);
    }

    @Test
    void spawnerWithVehicleAndAccessories() throws Exception {
        // Files.write does not create missing folders, so the accessory folder is made first.
        dataFile("addons/accessory/chestplate").mkdirs();
        Files.write(dataFile("addons/accessory/chestplate/spoiler.yml").toPath(), ("name: Spoiler\n"
                + "upgrade: {item: {==: org.bukkit.inventory.ItemStack, type: IRON_INGOT}}\n").getBytes(StandardCharsets.UTF_8));
        run("vrefresh");
        run("join Bea");
        run("op Bea");
        assertTrue(run("Bea /vspawn {\"vehicle\":\"buggy\",\"accessories\":{\"chestplate\":\"spoiler\"},\"spawner\":{}}")
                .contains("Bea> Vehicle spawner placed in your inventory."), "the buggy brings its stock helmet");
        run("Bea rightclick 9 63 9");
        run("tick 25");
        boolean spoiler = false;
        for (Entity e : server.getWorld().getEntities())
            spoiler |= e instanceof CustomVehicle && ((CustomVehicle) e).hasCustomPart(EnumCarPart.ACCESSORY_CHEST, "spoiler");
        assertTrue(spoiler);

        // a spawner whose spoiler is gone since: the vehicle can't be loaded, and none is left half made
        run("Bea /vspawn {\"vehicle\":\"buggy\",\"accessories\":{\"chestplate\":\"spoiler\"},\"spawner\":{}}");
        // This spawner item was made while the spoiler still existed; deleting the file and
        // refreshing before placing it means the spoiler fails to resolve only when the spawner
        // fires.
        Files.delete(dataFile("addons/accessory/chestplate/spoiler.yml").toPath());
        run("vrefresh");
        // Placed at negative x, so the loop below can tell any vehicle this spawner made from the
        // first buggy, whose spawner sits at positive x.
        run("Bea rightclick -9 63 -9");
        assertTrue(run("tick 25").contains("[Craftmoto] Unable to load a vehicle from NBT data"));
        for (Entity e : server.getWorld().getEntities())
            assertTrue(!(e instanceof CustomVehicle) || e.getLocation().getX() > 0, e.getLocation().toString());
    }

    @Test
    void badSpawnerDataAndSenders() {
        // The console is refused a spawner item even with a world and coordinates given.
        assertTrue(run("vspawn world 0 65 0 {\"vehicle\":\"buggy\",\"spawner\":{}}").contains("CONSOLE> Can only give spawners to players."));
        run("join Alex");
        assertTrue(run("Alex /vspawn {\"vehicle\":\"buggy\",\"spawner\":5}").contains("Alex> Unable to initialize spawner data. Should look like:"));
        // A delay that is not a number is still accepted when the item is made; it fails only once
        // the spawner is placed.
        assertTrue(run("Alex /vspawn {\"vehicle\":\"buggy\",\"spawner\":{\"delay\":\"soon\"}}").contains("Alex> Vehicle spawner placed in your inventory."));
        assertTrue(run("Alex rightclick 5 63 5").contains("Alex> Craftmoto spawner is invalid."), "its delay is no number");
    }
}
