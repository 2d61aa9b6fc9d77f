/*
 * Spawns a truck that burns one coal for 40 ticks and a tanker whose fuel item is two coal, and
 * checks when each can be driven. The truck is refuelled by right-clicking it, or a block while
 * riding, with coal in hand. Once fuel runs out, coal from its trunk is used, and with show_status
 * it prints an action-bar gauge every 10 ticks. The setup writes both files, restarts and
 * refreshes. drive measures the z gained over 10 ticks of forward input.
 */
package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Fuel: no fuel, no driving; the fuel item refuels; fuel burns out; the trunk feeds the engine; the action-bar gauge. */
public class FuelTest extends ServerTest {

    @BeforeAll
    static void truck() throws IOException {
        dataFile("addons/helmet").mkdirs();
        Files.write(dataFile("vehicles/truck.yml").toPath(), "name: Truck\nstock: {helmet: truck_body}\n".getBytes(StandardCharsets.UTF_8));
        Files.write(dataFile("addons/helmet/truck_body.yml").toPath(), ("name: Truck Body\nseats: {steers: {seat0: true}, inventory: {seat0: {size: 9}}}\n"
                + "move: {normal: {max_acceleration: 0.05}, turn: {sensitivity: 1.0}}\n"
                + "fuel: {item: {==: org.bukkit.inventory.ItemStack, type: COAL}, burn_time: 40, show_status: {enabled: true, period: 10, character: '|'}}\n")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(dataFile("vehicles/tanker.yml").toPath(), "name: Tanker\nstock: {helmet: tanker_body}\n".getBytes(StandardCharsets.UTF_8));
        Files.write(dataFile("addons/helmet/tanker_body.yml").toPath(), ("name: Tanker Body\nseats: {steers: {seat0: true}, inventory: {seat0: {size: 9}}}\nmove: {normal: {max_acceleration: 0.05}}\n"
                + "fuel: {item: {==: org.bukkit.inventory.ItemStack, type: COAL, amount: 2}, burn_time: 40}\n").getBytes(StandardCharsets.UTF_8));
        restart();
        run("vrefresh"); // the plugin's static vehicle and add-on lists outlive a restart in one JVM
    }

    /** How far the truck goes while Steve drives it forward for 10 ticks. */
    static double drive(Entity truck) {
        double z = truck.getLocation().getZ();
        run("Steve move 1 0 10");
        run("tick 10");
        // Only z is compared, since forward at the spawn yaw is +z.
        return truck.getLocation().getZ() - z;
    }

    @Test
    void fuelItemRefuelsAndFuelBurnsOut() {
        run("vspawn world 0 65 0 {\"vehicle\":\"truck\"}");
        run("join Steve");
        run("op Steve");
        Entity truck = server.getWorld().getEntities().stream().filter(e -> e instanceof CustomVehicle).findFirst().get();
        run("Steve rightclick " + truck.getEntityId());
        run("tick 5");
        // Riding with no fuel, 10 ticks of input leave z unchanged.
        assertEquals(0.0, drive(truck), 1e-6, "no fuel, no driving");

        // Steve already rides, so right-clicking the truck with three coal burns exactly one and
        // leaves two in hand.
        run("Steve hold COAL 3");
        run("Steve rightclick " + truck.getEntityId());
        assertEquals(2, server.player("Steve").getItemInHand().getAmount(), "right-clicking the truck burns one coal");
        String gauge = run("tick 10");
        // A fresh burn shows as a full bar of the configured '|' character.
        assertTrue(gauge.contains("Steve> [action bar] [||||||||||||||||||||]"), gauge);
        assertTrue(drive(truck) > 0.5, "fuelled, it drives");

        // By now more than the 40-tick burn time has passed since refuelling, so the truck no
        // longer moves.
        run("tick 40");
        assertEquals(0.0, drive(truck), 1e-6, "burnt out");
        // Right-clicking a block with coal while riding also refuels, using one more coal.
        run("Steve rightclick 0 63 5");
        assertEquals(1, server.player("Steve").getItemInHand().getAmount(), "using coal while riding refuels too");
        assertTrue(drive(truck) > 0.5);

        run("tick 40");
        ((CustomVehicle) truck).getInventory().addItem(new ItemStack(Material.COAL));
        assertTrue(drive(truck) > 0.5, "coal in the trunk feeds the engine");
        assertTrue(!((CustomVehicle) truck).getInventory().containsAtLeast(new ItemStack(Material.COAL), 1));
    }

    @Test
    void fewerFuelItemsThanItTakesDoNotRefuel() {
        run("vspawn world 20 65 0 {\"vehicle\":\"tanker\"}");
        run("tick 1");
        run("join Alex");
        run("op Alex");
        Entity tanker = server.getWorld().getEntities().stream().filter(e -> e instanceof CustomVehicle && e.getLocation().getX() == 20).findFirst().get();
        // Alex holds one coal while the tanker needs two, so the right-click only mounts him and
        // the coal stays in hand.
        run("Alex hold COAL");
        run("Alex rightclick " + tanker.getEntityId());
        assertEquals(1, server.player("Alex").getItemInHand().getAmount(), "one coal of the two the tanker takes");
        assertEquals(tanker, server.player("Alex").getVehicle());
        double z = tanker.getLocation().getZ();
        run("Alex move 1 0 10");
        run("tick 10");
        assertEquals(z, tanker.getLocation().getZ(), 1e-6, "no fuel, no driving");
        run("Alex sneak");
        run("vcleanup");
    }
}
