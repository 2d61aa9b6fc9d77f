/*
 * Builds the per-version vehicle, anvil and NMSManager classes for versions other than the running
 * v1_8_R2 one, and checks that they behave as the running classes do. Vehicles are built the way
 * spawn code builds them and must match a spawned vehicle after load. Anvils are opened by
 * reflection and fed items through each version's CraftItemStack, and their result and level cost
 * are checked. The helpers combine and call reach every version's methods by name through NMSu,
 * because these classes share no common type.
 */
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

import net.minecraft.server.v1_13_R1.MinecraftKey;
import net.telvatec.vehicles.nms.CustomVehicle;
import net.telvatec.vehicles.nms.NMSu;
import net.telvatec.vehicles.nms.NMSu.RefClass;
import net.telvatec.vehicles.nms.NMSu.RefField;
import net.telvatec.vehicles.nms.reflect.CustomEntityType;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The classes issues 6 and 16 added for the versions the stand-in doesn't run as, on those versions' stand-ins, against the running v1_8_R2 ones. */
public class PerVersionTest extends ServerTest {

    @Test
    void standsOfEachVersionAnswerAsTheRunningOne() {
        run("vspawn world 0 65 0 {\"vehicle\":\"buggy\"}");
        // The running vehicle is found through the class the loaded NMS manager reports.
        CustomVehicle running = (CustomVehicle) server.getWorld().getEntitiesByClass(Main.nms.vehicleClass()).iterator().next();
        assertTrue(running.isMain());
        assertEquals("Buggy", running.getCarConfig().getString("name"));
        // built as the spawn code does: the EntityVehicle at a position, its CustomArmorStand, load(vehicle)
        for (CustomVehicle v : new CustomVehicle[] {
                new net.telvatec.vehicles.nms.v1_9_R2.EntityVehicle(new net.minecraft.server.v1_9_R2.World(), 0, 65, 0).getCustom(),
                new net.telvatec.vehicles.nms.v1_10_R1.EntityVehicle(new net.minecraft.server.v1_10_R1.World(), 0, 65, 0).getCustom(),
                new net.telvatec.vehicles.nms.v1_12_R1.EntityVehicle(new net.minecraft.server.v1_12_R1.World(), 0, 65, 0).getCustom() }) {
            // A fresh vehicle has no config until load. Afterwards it must match the spawned one,
            // holding the very same config instance.
            assertNull(v.getCarConfig());
            v.load("buggy");
            assertEquals(running.isMain(), v.isMain());
            assertEquals(running.getSeat(), v.getSeat());
            assertSame(running.getCarConfig(), v.getCarConfig());
        }
    }

    @Test
    void anvilOfEachVersionCombinesHelmetAndAccessories() throws IOException {
        // Two accessories: wheels with build_cost 3 upgraded by GOLD_HOE, and a seat with
        // build_cost 2 upgraded by IRON_HOE.
        addon("boots/buggy_wheels", "Buggy Wheels", 3, "GOLD_HOE");
        addon("chestplate/buggy_seat", "Buggy Seat", 2, "IRON_HOE");
        run("vrefresh");
        for (String v : new String[] { "v1_8_R3", "v1_9_R1", "v1_9_R2", "v1_10_R1", "v1_11_R1", "v1_12_R1", "v1_13_R1" }) {
            // opened as nms.reflect.NMSManager opens it: the tile from (world, location, fake), then its container
            Object tile = NMSu.getRefClass("net.telvatec.vehicles.nms." + v + ".CustomContainerAnvil.CustomTileEntityContainerAnvil").findConstructor(3)
                    .create(NMSu.getRefClass("org.bukkit.craftbukkit." + v + ".CraftWorld").findConstructor(0).create(), new Location(null, 1, 64, 1), false);
            Object anvil = call(tile, "createContainer", null, null);
            // 1.8 to 1.10 keep the level cost in vanilla's field a
            RefField<Integer> cost = NMSu.getRefClass(anvil.getClass()).getField(Integer.parseInt(v.split("_")[1]) < 11 ? "a" : "repairCharge");
            // Combining keeps the chassis type and durability, adds the wheels' lore and costs the
            // wheels' 3.
            ItemStack chassis = combine(v, anvil, new ItemStack(Material.DIAMOND_HOE, 1, (short) 1), new ItemStack(Material.GOLD_HOE));
            assertEquals(Material.DIAMOND_HOE, chassis.getType(), v);
            assertEquals(1, chassis.getDurability(), v);
            assertEquals(Arrays.asList(ChatColor.RESET + "Buggy Wheels"), chassis.getItemMeta().getLore(), v);
            assertEquals(3, cost.of(anvil).get(), v);

            // Lore is compared as a set because its order is not checked. The cost 5 equals 3 plus
            // the seat's 2.
            assertEquals(new HashSet<>(Arrays.asList(ChatColor.RESET + "Buggy Wheels", ChatColor.RESET + "Buggy Seat")),
                    new HashSet<>(combine(v, anvil, chassis, new ItemStack(Material.IRON_HOE)).getItemMeta().getLore()), v);
            assertEquals(5, cost.of(anvil).get(), v);
        }
    }

    @Test
    void newNmsManagersRegisterTheVehicleType() {
        // Loading registers custom_vehicle under a String key in 1.9 and under a MinecraftKey in
        // 1.13.
        new net.telvatec.vehicles.nms.v1_9_R1.NMSManager().load();
        new net.telvatec.vehicles.nms.v1_13_R1.NMSManager().load();
        assertSame(CustomEntityType.VEHICLE.custom_clazz, net.minecraft.server.v1_9_R1.EntityTypes.c.get("custom_vehicle"));
        assertSame(CustomEntityType.VEHICLE.custom_clazz, net.minecraft.server.v1_13_R1.EntityTypes.b.get(new MinecraftKey("custom_vehicle")));
    }

    // puts the two items in the anvil's input slots, through that version's CraftItemStack, and returns its result
    private static ItemStack combine(String v, Object anvil, ItemStack first, ItemStack second) {
        // Slots 0 and 1 are the inputs, and the result is read from slot 2 as a Bukkit copy.
        RefClass craft = NMSu.getRefClass("org.bukkit.craftbukkit." + v + ".inventory.CraftItemStack");
        call(call(anvil, "getSlot", 0), "set", craft.findMethodByName("asNMSCopy").call(first));
        call(call(anvil, "getSlot", 1), "set", craft.findMethodByName("asNMSCopy").call(second));
        return (ItemStack) craft.findMethodByName("asBukkitCopy").call(call(call(anvil, "getSlot", 2), "getItem"));
    }

    private static Object call(Object on, String method, Object... args) {
        // Methods are looked up on the runtime class by name and argument count, so overloads such
        // as getSlot(int) resolve without a version's types.
        return NMSu.getRefClass(on.getClass()).findMethodByName(method, args.length).of(on).call(args);
    }

    private static void addon(String path, String name, int cost, String item) throws IOException {
        // The boots and chestplate folders may not exist yet, so they are created first.
        dataFile("addons/accessory/" + path + ".yml").getParentFile().mkdirs();
        Files.write(dataFile("addons/accessory/" + path + ".yml").toPath(), ("name: " + name + "\nbuild_cost: " + cost
                + "\nupgrade:\n  item:\n    ==: org.bukkit.inventory.ItemStack\n    type: " + item + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
