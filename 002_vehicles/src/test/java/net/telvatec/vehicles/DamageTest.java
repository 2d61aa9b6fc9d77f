/*
 * Spawns a tank whose body has 4 health and whose chest and leg add-ons are shields of 1 health
 * each. Alex hits it while Steve rides, and the tests read the health of the main stand and of
 * each part. A listener registered once in the setup counts shield damage and break events into
 * static fields; through cancelShields it can also cancel the shield event. The setup writes the
 * files, restarts and then refreshes. A second test checks that a buggy killed by a fall ends its
 * tick without an exception.
 */
package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.telvatec.vehicles.api.events.AccessoryBreakEvent;
import net.telvatec.vehicles.api.events.AccessoryTakeDamageEvent;
import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Shields share the damage, parts break, heal items heal, and the vehicle dies at 0 health. */
public class DamageTest extends ServerTest {
    /**
     * Never reset, so the assertions compare running totals: 2 after the first hit and 4 after the
     * second.
     */
    static int shieldHits, breaks;
    /**
     * Read by the listener on each shield damage event; it is true around one hit only.
     */
    static boolean cancelShields;

    @BeforeAll
    static void tank() throws IOException {
        write("vehicles/tank.yml", "name: Tank\nstock: {helmet: tank_body, chestplate: tank_plate, legs: tank_skirt}\n");
        // Hitting a block with the PAPER heal item adds 0.5 health; the single extra seat steers
        // and has a 9-slot trunk.
        write("addons/helmet/tank_body.yml", "name: Tank Body\nshield: {health: 4}\nheal: {item: {==: org.bukkit.inventory.ItemStack, type: PAPER}, amount: 0.5}\n"
                + "seats: {amount: 1, steers: {seat0: true}, inventory: {seat0: {size: 9}}}\n");
        write("addons/accessory/chestplate/tank_plate.yml", "name: Plate\nshield: {health: 1}\nbroken: '&c{name} broke!'\n");
        write("addons/accessory/leggings/tank_skirt.yml", "name: Skirt\nshield: {health: 1}\nbroken: '&c{name} broke!'\n");
        restart();
        run("vrefresh"); // the plugin's static vehicle and add-on lists outlive a restart in one JVM
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void on(AccessoryTakeDamageEvent e) {
                shieldHits++;
                e.setCancelled(cancelShields);
            }

            @EventHandler
            void on(AccessoryBreakEvent e) {
                breaks++;
            }
        }, Main.instance);
    }

    static void write(String path, String text) throws IOException {
        File file = dataFile(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Alex hits the tank once and the hurt time runs out; returns what was printed. */
    static String hit(Entity tank) {
        String out = run("Alex attack " + tank.getEntityId());
        run("tick 20");
        return out;
    }

    @Test
    void shieldsShareDamagePartsBreakHealAndDeath() {
        run("vspawn world 0 65 0 {\"vehicle\":\"tank\"}");
        run("tick 1");
        ArmorStand tank = null, seat = null;
        for (Entity e : server.getWorld().getEntities())
            if (e instanceof CustomVehicle) if (((CustomVehicle) e).isMain()) tank = (ArmorStand) e; else seat = (ArmorStand) e;
        CustomVehicle v = (CustomVehicle) tank;
        run("join Steve");
        run("join Alex");
        run("op Steve");
        run("Steve rightclick " + seat.getEntityId());
        assertEquals(seat, server.player("Steve").getVehicle());
        assertEquals(4.0, tank.getHealth(), 1e-4);

        run("Steve attack " + tank.getEntityId());
        // Steve is riding the tank, so his own attack does no damage.
        assertEquals(4.0, tank.getHealth(), 1e-4, "a rider cannot hurt his own vehicle");

        // Cancelling both shield events lets the whole hit of 1 reach the body, so 4 becomes 3,
        // while both events are still counted.
        cancelShields = true;
        hit(tank);
        cancelShields = false;
        assertEquals(2, shieldHits);
        assertEquals(3.0, tank.getHealth(), 1e-4, "cancelled shields let all the damage through");

        // Uncancelled, the shields take 3/4 of the hit. The body loses the other quarter, going
        // from 3 to 2.75, and the shields together drop from 2 to 1.25.
        hit(tank);
        assertEquals(4, shieldHits);
        assertEquals(1.25, v.getHealthOf(EnumCarPart.ACCESSORY_CHEST) + v.getHealthOf(EnumCarPart.ACCESSORY_LEGS), 1e-4, "the shields took 3/4");
        assertEquals(2.75, tank.getHealth(), 1e-4);

        // Two more hits use up the shields' remaining 1.25 and break both. Each prints its broken
        // text with {name} filled in, and both are removed from the vehicle. Over those two hits
        // the body loses 0.75, going from 2.75 to 2.0.
        String broke = hit(tank) + hit(tank);
        assertTrue(broke.contains("Steve> Plate broke!") && broke.contains("Steve> Skirt broke!"), broke);
        assertEquals(2, breaks);
        assertTrue(!v.hasCustomPart(EnumCarPart.ACCESSORY_CHEST, "tank_plate") && !v.hasCustomPart(EnumCarPart.ACCESSORY_LEGS, "tank_skirt"));
        assertEquals(2.0, tank.getHealth(), 1e-4);

        run("Steve hold PAPER");
        // Right-clicking a block with the heal item while riding heals the tank by 0.5, from 2.0
        // to 2.5.
        run("Steve rightclick 3 63 3");
        assertEquals(2.5, tank.getHealth(), 1e-4, "the heal item heals");

        // With 2.5 health left, three hits of 1 bring it to 0. The tank and its seat die, Steve is
        // dismounted and the diamond put in the trunk drops as an item.
        v.getInventory().addItem(new ItemStack(Material.DIAMOND));
        for (int i = 0; i < 3; i++) hit(tank);
        assertTrue(tank.isDead() && seat.isDead(), "dead at 0 health");
        assertNull(server.player("Steve").getVehicle());
        assertTrue(server.getWorld().getEntities().stream().anyMatch(e -> e instanceof Item && ((Item) e).getItemStack().getType() == Material.DIAMOND), "drops its trunk");
    }

    @Test
    void aFallThatKillsTheVehicleEndsItsTick() {
        // Spawned at y 120 so the fall over 60 ticks kills it.
        run("vspawn world 20 120 20 {\"vehicle\":\"buggy\"}");
        String landing = run("tick 60");
        // The vehicle must be gone and the output must contain no exception, so the tick that
        // killed it does not go on using the dead vehicle.
        assertTrue(!landing.contains("Exception") && server.getWorld().getEntities().stream().noneMatch(e -> e instanceof CustomVehicle), landing);
    }
}
