package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.MethodName.class) // the last one starts the server without ProtocolLib
public class AnvilTest extends ServerTest {

    @BeforeAll
    static void addonsAndAnvil() throws IOException {
        // Each add-on gets its own upgrade item. The nameless one exists to trigger the
        // missing-name error.
        addon("accessory/boots/buggy_wheels", "name: Buggy Wheels\nbuild_cost: 3\n", "GOLD_HOE");
        addon("accessory/chestplate/buggy_seat", "name: Buggy Seat\nbuild_cost: 2\n", "IRON_HOE");
        addon("accessory/leggings/nameless", "", "STONE_HOE");
        run("vrefresh");
        run("join Steve");
        run("Steve hold ANVIL");
        // Places the anvil on top of 1 63 1, at 1 64 1, where the tests open it.
        run("Steve rightclick 1 63 1");
    }

    private static void addon(String path, String yml, String item) throws IOException {
        dataFile("addons/" + path + ".yml").getParentFile().mkdirs();
        Files.write(dataFile("addons/" + path + ".yml").toPath(), (yml + "upgrade:\n  item:\n    ==: org.bukkit.inventory.ItemStack\n    type: " + item + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @AfterEach
    void rejoin() {
        // Quitting and rejoining closes any open anvil, so the next test starts with no container
        // open.
        run("Steve quit");
        run("join Steve");
    }

    private static String container() { return server.player("Steve").getHandle().activeContainer.getClass().getSimpleName(); }

    /**
     * Slot 30 holds the item in the player's part of the anvil view. Clicking it picks the item
     * up, and the second click drops it into the target slot.
     */
    private static String put(String item, int slot) {
        run("Steve hold " + item);
        run("Steve click 30");
        return run("Steve click " + slot);
    }

    private static net.minecraft.server.v1_8_R2.ItemStack carried() { return server.player("Steve").getHandle().inventory.getCarried(); }

    private static ItemStack slot(int i) { return server.player("Steve").getOpenInventory().getTopInventory().getItem(i); }

    @Test
    void helmetAndAccessoriesMakeAChassisThatSpawnsTheVehicle() throws Exception {
        Player steve = server.player("Steve");
        run("Steve rightclick 1 64 1");
        assertEquals("CustomContainerAnvil", container());
        put("DIAMOND_HOE:1", 0);
        put("STICK", 1);
        assertNull(slot(2), "not an add-on");
        run("Steve click 1");
        // Slot -999 is outside the window, so the click throws away the carried item.
        run("Steve click -999");
        assertTrue(put("STONE_HOE", 1).contains("specifies the upgrade.item property but not the name property! Must specify name."));
        run("Steve click 1");
        run("Steve click -999");

        put("GOLD_HOE", 1);
        assertEquals(Arrays.asList(ChatColor.RESET + "Buggy Wheels"), slot(2).getItemMeta().getLore());
        run("Steve click 2");
        // Unpaid, the result stays in slot 2 and nothing goes onto the cursor.
        assertTrue(slot(2) != null && carried() == null, "level 0 can't pay 3 levels");
        run("Steve xp 10");
        run("Steve click 2");
        // 10 levels minus the wheels' build cost of 3 gives 7.
        assertEquals(7, steve.getLevel());
        run("Steve click 0");
        put("IRON_HOE", 1);
        assertEquals(2, slot(2).getItemMeta().getLore().size());
        run("Steve click 2");
        assertEquals(2, steve.getLevel(), "wheels 3 + seat 2");

        // The finished chassis goes to hand and is dropped; 30 ticks later it has spawned the
        // vehicle.
        run("Steve click 30");
        run("Steve drop");
        run("tick 30");
        CustomVehicle vehicle = (CustomVehicle) server.getWorld().getEntitiesByClass(Main.nms.vehicleClass()).iterator().next();
        assertEquals("Buggy Body", vehicle.getConfig(EnumCarPart.HELMET).getString("name"));
        assertEquals("Buggy Wheels", vehicle.getConfig(EnumCarPart.ACCESSORY_BOOTS).getString("name"));
        assertEquals("Buggy Seat", vehicle.getConfig(EnumCarPart.ACCESSORY_CHEST).getString("name"));
    }

    @Test
    void renameThenVanillaAnvilWithoutProtocolLib() throws Exception {
        run("Steve rightclick 1 64 1");
        put("DIAMOND_SWORD", 0);
        run("Steve rename Excalibur");
        assertEquals("Excalibur", slot(2).getItemMeta().getDisplayName());
        // One level pays for the rename, leaving 0.
        run("Steve xp 1");
        run("Steve click 2");
        assertEquals(0, server.player("Steve").getLevel());
        assertEquals("Excalibur", carried().getName());

        plugin("ProtocolLib").delete();
        restart();
        Main.protocol = null; // what a fresh JVM has: the plugin's classes outlive a restart here
        assertTrue(bootLog.contains("[Craftmoto] ProtocolLib is not installed. Anvil support will be disabled."));
        run("join Steve");
        run("Steve hold ANVIL");
        run("Steve rightclick 1 63 1");
        run("Steve rightclick 1 64 1");
        assertEquals("ContainerAnvil", container());
        put("DIAMOND_SWORD", 0);
        run("Steve rename Excalibur");
        assertEquals("Excalibur", slot(2).getItemMeta().getDisplayName(), "the vanilla anvil renames");
    }
}
