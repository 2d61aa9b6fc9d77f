package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.permission.Permission;
import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_8_R2.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.MethodName.class)
public class ShopTest extends ServerTest {
    static final Map<String, Double> balances = new HashMap<>();

    static void write(String path, String yaml) throws Exception {
        dataFile(path).getParentFile().mkdirs();
        Files.write(dataFile(path).toPath(), yaml.getBytes(StandardCharsets.UTF_8));
    }

    /** The shop's item with this name and its lore, or null. */
    static String entry(CraftPlayer player, String name) {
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
        return run(player.getName() + " click " + entry(player, name).split(" ")[0]);
    }

    static CustomVehicle vehicleOf(CraftPlayer player) {
        for (Entity e : server.getWorld().getEntities()) {
            if (e instanceof CustomVehicle && player.getUniqueId().equals(((CustomVehicle) e).getOwnerUUID())) {
                return (CustomVehicle) e;
            }
        }
        return null;
    }

    @Test
    void buysForFree() throws Exception {
        write("addons/accessory/chestplate/horn.yml", "name: Horn\nbuy_cost: 5\nupgrade: {item: {==: org.bukkit.inventory.ItemStack, type: NOTE_BLOCK}}\n");
        run("vrefresh");
        assertTrue(run("vshop").contains("CONSOLE> This is a player-only command."));
        run("join Alex");
        CraftPlayer alex = server.player("Alex");
        run("Alex /vshop");
        assertNull(entry(alex, "Buggy"));
        alex.permissions().setPermission("craftmoto.buy.Buggy", true);
        alex.permissions().setPermission("craftmoto.buy.Horn", true);
        run("Alex /vshop 7");
        assertEquals("0 Vehicle|free!", entry(alex, "Buggy"));
        assertEquals("1 Accessory|free!", entry(alex, "Horn"));

        run("Alex click 0");
        CustomVehicle bought = vehicleOf(alex);
        assertEquals(alex.getLocation().toVector(), bought.getBukkit().getLocation().toVector());
        assertEquals(InventoryType.CRAFTING, alex.getOpenInventory().getType());
        buy(alex, "Horn");
        assertTrue(alex.getInventory().contains(new ItemStack(Material.NOTE_BLOCK)));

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
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dataFile("../Vault.jar")))) {
            zip.putNextEntry(new ZipEntry("plugin.yml"));
            zip.write(("name: Vault\nversion: 1\nmain: " + Bank.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        write("vehicles/buggy.yml", new String(Files.readAllBytes(dataFile("vehicles/buggy.yml").toPath()), StandardCharsets.UTF_8)
                .replace("buy_cost: 0.0", "buy_cost: 10"));
        write("vehicles/ghost.yml", "name: Ghost\nbuy_cost: 3\nstock: {helmet: none}\n");
        restart();
        assertTrue(bootLog.contains("[Craftmoto] Vault registered; Banks are open for business."), bootLog);
        run("join Bob");
        CraftPlayer bob = server.player("Bob");
        for (String name : Arrays.asList("Buggy", "Horn", "Ghost")) {
            bob.permissions().setPermission("craftmoto.buy." + name, true);
        }
        balances.put("Bob", 12.0);
        run("Bob /vshop");
        assertTrue(entry(bob, "Buggy").endsWith(" Vehicle|$10.00"));
        assertTrue(entry(bob, "Horn").endsWith(" Accessory|$5.00"));

        buy(bob, "Buggy");
        assertNotNull(vehicleOf(bob));
        assertEquals(2.0, balances.get("Bob"));
        assertTrue(buy(bob, "Horn").contains("Bob> You cannot afford $5.00 for this."));
        assertFalse(bob.getInventory().contains(new ItemStack(Material.NOTE_BLOCK)));
        assertEquals(2.0, balances.get("Bob"));

        balances.put("Bob", 8.0);
        buy(bob, "Horn");
        assertTrue(bob.getInventory().contains(new ItemStack(Material.NOTE_BLOCK)));
        assertEquals(3.0, balances.get("Bob"));
        assertTrue(bob.hasPermission("craftmoto.spawn.Horn"));
        assertTrue(buy(bob, "Ghost").contains("Bob> Unable to purchase. Your vehicle may be missing a chassis!"));
        assertEquals(3.0, balances.get("Bob"));
    }

    @Test
    void turnsPages() throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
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
        assertEquals("Vehicles Page 2", cara.getOpenInventory().getTopInventory().getItem(17).getItemMeta().getDisplayName());
        run("Cara click 17");
        assertEquals("Vehicles Page 1", cara.getOpenInventory().getTopInventory().getItem(9).getItemMeta().getDisplayName());
    }

    @AfterAll
    static void closeShop() throws Exception {
        // the plugin's classes outlive this server: later test classes must not find these files or this economy
        dataFile("vehicles/ghost.yml").delete();
        dataFile("addons/accessory/chestplate/horn.yml").delete();
        run("vrefresh");
        for (String field : Arrays.asList("econ", "perm")) {
            java.lang.reflect.Field f = Vault.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** A Vault standing in for the real one: an economy and a permission provider. */
    public static class Bank extends JavaPlugin {
        @Override
        public void onLoad() {
            Bukkit.getServicesManager().register(Economy.class, new Economy() {
                public boolean isEnabled() { return true; }

                public String getName() { return "Bank"; }

                public String format(double amount) { return String.format("$%.2f", amount); }

                public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getName(), 0.0); }

                public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

                public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
                    if (!has(player, amount)) return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE, "poor");
                    return depositPlayer(player, -amount);
                }

                public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
                    balances.put(player.getName(), getBalance(player) + amount);
                    return new EconomyResponse(amount, getBalance(player), EconomyResponse.ResponseType.SUCCESS, null);
                }
            }, this, ServicePriority.Normal);
            Bukkit.getServicesManager().register(Permission.class, new Permission() {
                public String getName() { return "Bank"; }

                public boolean isEnabled() { return true; }

                public boolean playerHas(String world, String player, String permission) { return Bukkit.getPlayerExact(player).hasPermission(permission); }

                public boolean playerAdd(String world, String player, String permission) {
                    ((CraftPlayer) Bukkit.getPlayerExact(player)).permissions().setPermission(permission, true);
                    return true;
                }
            }, this, ServicePriority.Normal);
        }
    }
}
