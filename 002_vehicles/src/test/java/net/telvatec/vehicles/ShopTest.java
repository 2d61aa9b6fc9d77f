/*
 * Tests the /vshop inventory shop: entries listed per buy permission, free purchases without
 * Vault, charging a Vault balance, refused purchases and paging. The tests run in method-name
 * order and build on each other: buysForFree writes the Horn accessory and deletes the Vault jar,
 * buysWithVault reinstalls Vault and reuses Horn, and turnsPages runs on the server the first two
 * leave behind. entry finds a shop item by its plain name in the open top inventory, buy reopens
 * the shop and clicks that item's slot, and vehicleOf finds a bought vehicle by its owner.
 * closeShop removes the added files so that later test classes, which share the plugin's classes,
 * don't list them.
 */
package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_8_R2.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Method-name order runs buysForFree, buysWithVault and turnsPages in that sequence. buysWithVault
 * relies on the Horn file written earlier, and its install copies without replacing, so the copy
 * would fail if the Vault jar still existed.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class ShopTest extends ServerTest {

    /**
     * Creates missing folders under the plugin's data folder and overwrites the file with the
     * UTF-8 text.
     */
    static void write(String path, String yaml) throws Exception {
        dataFile(path).getParentFile().mkdirs();
        Files.write(dataFile(path).toPath(), yaml.getBytes(StandardCharsets.UTF_8));
    }

    /** The shop's item with this name and its lore, or null. */
    static String entry(CraftPlayer player, String name) {
        // Asserts that the open top inventory is the shop by its colour-stripped title. It then
        // returns the first slot whose stripped display name matches, as the slot number and the
        // lore lines joined by "|", for example "0 Vehicle|free!".
        Inventory shop = player.getOpenInventory().getTopInventory();
        assertEquals("Craftmoto Shop", ChatColor.stripColor(shop.getTitle()));
        for (int i = 0; i < shop.getSize(); i++) {
            ItemStack item = shop.getItem(i);
            if (item != null && ChatColor.stripColor(item.getItemMeta().getDisplayName()).equals(name)) {
                return i + " " + ChatColor.stripColor(String.join("|", item.getItemMeta().getLore()));
            }
        }
        return null;
    }

    static String buy(CraftPlayer player, String name) {
        run(player.getName() + " /vshop");
        // The shop is reopened first because a purchase closes it; the slot to click is the first
        // word of entry's result.
        return run(player.getName() + " click " + entry(player, name).split(" ")[0]);
    }

    static CustomVehicle vehicleOf(CraftPlayer player) {
        for (Entity e : server.getWorld().getEntities()) {
            // Returns the first vehicle in the world's entity list whose owner UUID is the
            // player's.
            if (e instanceof CustomVehicle && player.getUniqueId().equals(((CustomVehicle) e).getOwnerUUID())) {
                return (CustomVehicle) e;
            }
        }
        return null;
    }

    @Test
    void buysForFree() throws Exception {
        // Horn costs 5 but must show as free once Vault is gone; buying it hands out its
        // NOTE_BLOCK upgrade item.
        write("addons/accessory/chestplate/horn.yml", "name: Horn\nbuy_cost: 5\nupgrade: {item: {==: org.bukkit.inventory.ItemStack, type: NOTE_BLOCK}}\n");
        // Deleting the jar keeps Vault out of the next start, and vaultGone clears the hooks the
        // earlier start left in static fields.
        plugin("Vault").delete();
        restart();
        vaultGone();
        run("vrefresh");
        assertTrue(run("vshop").contains("CONSOLE> This is a player-only command."));
        run("join Alex");
        CraftPlayer alex = server.player("Alex");
        run("Alex /vshop");
        // Without craftmoto.buy.Buggy the shop lists no Buggy.
        assertNull(entry(alex, "Buggy"));
        alex.permissions().setPermission("craftmoto.buy.Buggy", true);
        alex.permissions().setPermission("craftmoto.buy.Horn", true);
        run("Alex /vshop 7");
        // With no economy both entries show "free!": Buggy in slot 0 and Horn in slot 1.
        assertEquals("0 Vehicle|free!", entry(alex, "Buggy"));
        assertEquals("1 Accessory|free!", entry(alex, "Horn"));

        // Buying spawns the Buggy at Alex's exact position and closes the shop, which leaves his
        // own CRAFTING view open.
        run("Alex click 0");
        CustomVehicle bought = vehicleOf(alex);
        assertEquals(alex.getLocation().toVector(), bought.getBukkit().getLocation().toVector());
        assertEquals(InventoryType.CRAFTING, alex.getOpenInventory().getType());
        buy(alex, "Horn");
        assertTrue(alex.getInventory().contains(new ItemStack(Material.NOTE_BLOCK)));

        // Revoking craftmoto.shop.vehicles blocks both /vshop vehicles and the plain /vshop.
        // /vshop accessories still opens, listing Horn but not Buggy, until
        // craftmoto.shop.accessories is revoked as well.
        alex.permissions().setPermission("craftmoto.shop.vehicles", false);
        assertTrue(run("Alex /vshop vehicles").contains("Alex> You don't have permission to do this!"));
        assertTrue(run("Alex /vshop").contains("Alex> You don't have permission to do this!"));
        run("Alex /vshop accessories");
        assertNull(entry(alex, "Buggy"));
        assertNotNull(entry(alex, "Horn"));
        alex.permissions().setPermission("craftmoto.shop.accessories", false);
        assertTrue(run("Alex /vshop accessories").contains("Alex> You don't have permission to do this!"));
    }

    @Test
    void buysWithVault() throws Exception {
        install("Vault");
        // Raises Buggy's price by replacing the exact text "buy_cost: 0.0" in the example file;
        // without that text the file is written back unchanged.
        write("vehicles/buggy.yml", new String(Files.readAllBytes(dataFile("vehicles/buggy.yml").toPath()), StandardCharsets.UTF_8)
                .replace("buy_cost: 0.0", "buy_cost: 10"));
        // Ghost's stock helmet is none, which makes its purchase fail later.
        write("vehicles/ghost.yml", "name: Ghost\nbuy_cost: 3\nstock: {helmet: none}\n");
        restart();
        assertTrue(bootLog.contains("[Craftmoto] Vault registered; Banks are open for business."), bootLog);
        run("join Bob");
        CraftPlayer bob = server.player("Bob");
        for (String name : Arrays.asList("Buggy", "Horn", "Ghost")) {
            run("perm Bob craftmoto.buy." + name);
        }
        // eco sets the balance rather than adding to it: 12 − 10 for Buggy leaves $2.00, and after
        // eco Bob 8 the $5.00 Horn leaves $3.00 (adding would give $5.00).
        run("eco Bob 12");
        String shop = run("Bob /vshop");
        assertTrue(shop.contains("'Buggy' Vehicle | $10.00") && shop.contains("'Horn' Accessory | $5.00"), shop);

        buy(bob, "Buggy");
        assertNotNull(vehicleOf(bob));
        assertTrue(run("Bob inventory").contains("Bob> level 0, balance $2.00"));
        // At $2.00 the $5.00 Horn is refused: no item is given and nothing is charged.
        assertTrue(buy(bob, "Horn").contains("Bob> You cannot afford $5.00 for this."));
        assertFalse(bob.getInventory().contains(new ItemStack(Material.NOTE_BLOCK)));
        assertTrue(run("Bob inventory").contains("balance $2.00"));

        run("eco Bob 8");
        buy(bob, "Horn");
        assertTrue(bob.getInventory().contains(new ItemStack(Material.NOTE_BLOCK)));
        assertTrue(run("Bob inventory").contains("balance $3.00"));
        // A purchase also grants the matching craftmoto.spawn permission.
        assertTrue(bob.hasPermission("craftmoto.spawn.Horn"));
        // Ghost fails for lack of a chassis and costs nothing, so the balance stays at $3.00.
        assertTrue(buy(bob, "Ghost").contains("Bob> Unable to purchase. Your vehicle may be missing a chassis!"));
        assertTrue(run("Bob inventory").contains("balance $3.00"));
    }

    @Test
    void turnsPages() throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        // The page size is saved to config.yml and reloaded by vrefresh before the ten extra cars
        // are added.
        config.set("page_size", 9);
        config.save(dataFile("config.yml"));
        run("vrefresh");
        for (int i = 0; i < 10; i++) { // more than the 3 vehicle files the loader takes, as the MySQL loader adds them
            YamlConfiguration car = new YamlConfiguration();
            car.set("name", "Car" + i);
            car.set("buy_cost", 1);
            VehicleManager.sideload("car" + i, car);
        }
        run("join Cara");
        run("op Cara");
        CraftPlayer cara = server.player("Cara");
        run("Cara /vshop vehicles");
        // With more vehicles than one page holds, slot 17 of the first page carries the link to
        // page 2, and clicking it opens a page whose slot 9 links back to page 1.
        assertEquals("Vehicles Page 2", cara.getOpenInventory().getTopInventory().getItem(17).getItemMeta().getDisplayName());
        run("Cara click 17");
        assertEquals("Vehicles Page 1", cara.getOpenInventory().getTopInventory().getItem(9).getItemMeta().getDisplayName());
    }

    // what a fresh JVM has without Vault: the plugin's classes, and their hook, outlive a restart here
    static void vaultGone() throws Exception {
        // Both fields are static, so they are set on no instance; getDeclaredField with
        // setAccessible reaches them whatever their visibility.
        for (String field : Arrays.asList("econ", "perm")) {
            java.lang.reflect.Field f = Vault.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @AfterAll
    static void closeShop() throws Exception {
        // the plugin's classes outlive this server: later test classes must not find these files
        dataFile("vehicles/ghost.yml").delete();
        dataFile("addons/accessory/chestplate/horn.yml").delete();
        // Reloading drops the deleted vehicle and accessory from the plugin's lists.
        run("vrefresh");
    }
}
