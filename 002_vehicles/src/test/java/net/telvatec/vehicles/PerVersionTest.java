package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import net.minecraft.server.v1_12_R1.BlockPosition;
import net.telvatec.vehicles.nms.CustomVehicle;
import net.telvatec.vehicles.nms.v1_12_R1.CustomContainerAnvil;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_12_R1.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The classes issue 6 added for 1.9.4, 1.10 and 1.12, on those versions' stand-ins, against the running v1_8_R2 ones. */
public class PerVersionTest extends ServerTest {

    @Test
    void standsOfEachVersionAnswerAsTheRunningOne() {
        run("vspawn world 0 65 0 {\"vehicle\":\"buggy\"}");
        CustomVehicle running = (CustomVehicle) server.getWorld().getEntitiesByClass(Main.nms.vehicleClass()).iterator().next();
        assertTrue(running.isMain());
        assertEquals("Buggy", running.getCarConfig().getString("name"));
        // built as the spawn code does: the EntityVehicle at a position, its CustomArmorStand, load(vehicle)
        for (CustomVehicle v : new CustomVehicle[] {
                new net.telvatec.vehicles.nms.v1_9_R2.EntityVehicle(new net.minecraft.server.v1_9_R2.World(), 0, 65, 0).getCustom(),
                new net.telvatec.vehicles.nms.v1_10_R1.EntityVehicle(new net.minecraft.server.v1_10_R1.World(), 0, 65, 0).getCustom(),
                new net.telvatec.vehicles.nms.v1_12_R1.EntityVehicle(new net.minecraft.server.v1_12_R1.World(), 0, 65, 0).getCustom() }) {
            assertNull(v.getCarConfig());
            v.load("buggy");
            assertEquals(running.isMain(), v.isMain());
            assertEquals(running.getSeat(), v.getSeat());
            assertSame(running.getCarConfig(), v.getCarConfig());
        }
    }

    @Test
    void anvilOf112CombinesHelmetAndAccessories() throws IOException {
        addon("boots/buggy_wheels", "Buggy Wheels", 3, "GOLD_HOE");
        addon("chestplate/buggy_seat", "Buggy Seat", 2, "IRON_HOE");
        run("vrefresh");
        CustomContainerAnvil anvil = new CustomContainerAnvil(null, new net.minecraft.server.v1_12_R1.World(), new BlockPosition(1, 64, 1), false);
        anvil.getSlot(0).set(CraftItemStack.asNMSCopy(new ItemStack(Material.DIAMOND_HOE, 1, (short) 1)));
        anvil.getSlot(1).set(CraftItemStack.asNMSCopy(new ItemStack(Material.GOLD_HOE)));
        ItemStack chassis = CraftItemStack.asBukkitCopy(anvil.getSlot(2).getItem());
        assertEquals(Material.DIAMOND_HOE, chassis.getType());
        assertEquals(1, chassis.getDurability());
        assertEquals(Arrays.asList(ChatColor.RESET + "Buggy Wheels"), chassis.getItemMeta().getLore());
        assertEquals(3, anvil.repairCharge);

        anvil.getSlot(0).set(CraftItemStack.asNMSCopy(chassis));
        anvil.getSlot(1).set(CraftItemStack.asNMSCopy(new ItemStack(Material.IRON_HOE)));
        assertEquals(new HashSet<>(Arrays.asList(ChatColor.RESET + "Buggy Wheels", ChatColor.RESET + "Buggy Seat")),
                new HashSet<>(CraftItemStack.asBukkitCopy(anvil.getSlot(2).getItem()).getItemMeta().getLore()));
        assertEquals(5, anvil.repairCharge);
    }

    private static void addon(String path, String name, int cost, String item) throws IOException {
        dataFile("addons/accessory/" + path + ".yml").getParentFile().mkdirs();
        Files.write(dataFile("addons/accessory/" + path + ".yml").toPath(), ("name: " + name + "\nbuild_cost: " + cost
                + "\nupgrade:\n  item:\n    ==: org.bukkit.inventory.ItemStack\n    type: " + item + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
