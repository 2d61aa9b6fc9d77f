/*
 * Installs a chest-slot accessory on buggies by having a player right-click them while holding its
 * upgrade item, and checks costs, messages and the VehicleUpgradeEvent fired. Setup writes a
 * spoiler accessory with build cost 3 and an iron ingot as its item. It also registers a listener
 * that records each upgrade in upgraded and cancels it while cancel is set. Tests reset or set
 * these static fields before the clicks they check. Each buggy is spawned at its own x, so spawn
 * can find it among vehicles left by earlier tests.
 */
package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.telvatec.vehicles.api.events.VehicleUpgradeEvent;
import net.telvatec.vehicles.nms.CustomVehicle;

public class UpgradeTest extends ServerTest {
    /**
     * Player name and part of the last upgrade event, e.g. "Steve accessory/chestplate/spoiler";
     * static because the listener is a separate object.
     */
    static String upgraded;
    /**
     * Read at every event and kept until reset, so a test that sets it must clear it before later
     * clicks.
     */
    static boolean cancel;

    public static class Upgrades implements Listener {
        @EventHandler
        void on(VehicleUpgradeEvent e) {
            upgraded = e.getWhoUpgraded().getName() + " " + e.getPart();
            e.setCancelled(cancel);
        }
    }

    // a spoiler for the chest slot, built for 3 levels
    @BeforeAll
    static void spoiler() throws Exception {
        dataFile("addons/accessory/chestplate").mkdirs();
        Files.write(dataFile("addons/accessory/chestplate/spoiler.yml").toPath(), ("name: Spoiler\nbuild_cost: 3\n"
                + "upgrade: {item: {==: org.bukkit.inventory.ItemStack, type: IRON_INGOT}, message: {success: '&aInstalled {name}.', failure: '&cYou cannot install {name}.'}}\n"
                + "display: {default: {==: org.bukkit.inventory.ItemStack, type: IRON_INGOT}}\n").getBytes(StandardCharsets.UTF_8));
        run("vrefresh");
        // Registered once for the class, so the listener stays for every test.
        Bukkit.getPluginManager().registerEvents(new Upgrades(), Main.instance);
    }

    /**
     * Finds the buggy by exact x, which works because tests pass distinct values like 0.5, 2.5 and
     * 4.5; fails the test if none matches.
     */
    static ArmorStand spawn(double x) {
        run("vspawn world " + x + " 64 0.5 {\"vehicle\":\"buggy\"}");
        for (Entity e : server.getWorld().getEntities())
            if (e instanceof CustomVehicle && e.getLocation().getX() == x) return (ArmorStand) e;
        throw new AssertionError("no buggy");
    }

    @Test
    void upgradeTakesLevelsAndItem() {
        run("join Steve");
        Player steve = server.player("Steve");
        // Level 5 so that, after the build cost of 3, the check below expects 2.
        steve.setLevel(5);
        run("Steve hold IRON_INGOT");
        ArmorStand v = spawn(0.5);
        assertTrue(run("Steve rightclick " + v.getEntityId()).contains("Steve> Installed Spoiler."));
        assertEquals("Steve accessory/chestplate/spoiler", upgraded);
        assertEquals(Material.IRON_INGOT, v.getChestplate().getType());
        assertTrue(((CustomVehicle) v).hasCustomPart(EnumCarPart.ACCESSORY_CHEST, "spoiler"));
        assertEquals(2, steve.getLevel());
        // The single held ingot is used up, leaving an empty hand.
        assertNull(steve.getItemInHand());

        steve.setLevel(3);
        // Two ingots held: one is used, so the check below expects one left.
        run("Steve hold IRON_INGOT 2");
        assertTrue(run("Steve rightclick " + spawn(2.5).getEntityId()).contains("Steve> Installed Spoiler."), "a stack of upgrade items");
        assertEquals(1, steve.getItemInHand().getAmount());
    }

    @Test
    void aSmallerTrunkKeepsWhatTheLargerOneHeld() throws Exception {
        // The rack has no upgrade item and is only given at spawn; its trunk has 18 slots, the
        // crate's 9.
        Files.write(dataFile("addons/accessory/chestplate/rack.yml").toPath(), "name: Rack\nseats: {inventory: {seat0: {size: 18}}}\n".getBytes(StandardCharsets.UTF_8));
        Files.write(dataFile("addons/accessory/chestplate/crate.yml").toPath(), ("name: Crate\nupgrade: {item: {==: org.bukkit.inventory.ItemStack, type: CHEST}}\n"
                + "seats: {inventory: {seat0: {size: 9}}}\n").getBytes(StandardCharsets.UTF_8));
        run("vrefresh");
        run("vspawn world 8.5 64 0.5 {\"vehicle\":\"buggy\",\"accessories\":{\"chestplate\":\"rack\"}}");
        CustomVehicle v = null;
        for (Entity e : server.getWorld().getEntities()) if (e instanceof CustomVehicle && e.getLocation().getX() == 8.5) v = (CustomVehicle) e;
        // Ten stacks of 64 dirt fill slots 8 to 17; the 9-slot crate keeps slot 8 and has 8 free
        // slots, so 9 stacks (576) stay and one stack of 64 drops.
        for (int slot = 8; slot < 18; slot++) v.getInventory().setItem(slot, new ItemStack(Material.DIRT, 64));
        run("join Cara");
        run("Cara hold CHEST");
        run("Cara rightclick " + v.getBukkit().getEntityId());
        assertTrue(v.hasCustomPart(EnumCarPart.ACCESSORY_CHEST, "crate"));
        assertEquals(9, v.getInventory().getSize());
        assertTrue(v.getInventory().containsAtLeast(new ItemStack(Material.DIRT), 9 * 64), "slots 9 to 16 go into free slots");
        int dropped = 0;
        // Adds up every dropped dirt item entity in the world.
        for (Entity e : server.getWorld().getEntities()) if (e instanceof Item && ((Item) e).getItemStack().getType() == Material.DIRT) dropped += ((Item) e).getItemStack().getAmount();
        assertEquals(64, dropped, "slot 17 finds no room and is dropped");
    }

    @Test
    void upgradeFailsWithoutLevelsOnceInstalledOrCancelled() {
        run("join Alex");
        Player alex = server.player("Alex");
        run("Alex hold IRON_INGOT");
        ArmorStand v = spawn(4.5);
        // Cleared so the null check shows that a failed level check fires no event.
        upgraded = null;
        assertTrue(run("Alex rightclick " + v.getEntityId()).contains("Alex> You cannot install Spoiler."), "level 0 < build cost 3");
        assertNull(upgraded);

        alex.setLevel(3);
        cancel = true;
        // A cancelled event installs nothing and sends no Spoiler message, yet the listener still
        // recorded it.
        assertFalse(run("Alex rightclick " + v.getEntityId()).contains("Spoiler"));
        cancel = false;
        assertEquals("Alex accessory/chestplate/spoiler", upgraded);
        // Cancelling also leaves the 3 levels untaken.
        assertEquals(3, alex.getLevel());
        assertEquals(Material.AIR, v.getChestplate().getType());

        alex.setLevel(0);
        run("Alex gamemode creative");
        assertTrue(run("Alex rightclick " + v.getEntityId()).contains("Alex> Installed Spoiler."), "creative builds for free");
        // In creative the held ingot is kept as well.
        assertEquals(Material.IRON_INGOT, alex.getItemInHand().getType());
        assertTrue(run("Alex rightclick " + v.getEntityId()).contains("Alex> You cannot install Spoiler."), "already installed");
    }
}
