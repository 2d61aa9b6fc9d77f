/*
 * Exercises the NMSu reflection helpers on the running v1_8_R2 server, and AddonManager.combine
 * over a vehicle's helmet and its accessories. getRefClass expands {me} to the running version's
 * vehicle nms package and resolves nested classes written with dots; fields and methods are then
 * bound to an instance with of before get, set or call.
 */
package net.telvatec.vehicles;

import static net.telvatec.vehicles.nms.NMSu.getRefClass;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import net.telvatec.vehicles.nms.CustomVehicle;
import net.telvatec.vehicles.nms.NMSu.RefClass;
import net.telvatec.vehicles.nms.v1_8_R2.CustomContainerAnvil;

import org.bukkit.craftbukkit.v1_8_R2.entity.CraftPlayer;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;

public class NmsuTest extends ServerTest {

    /**
     * Takes the first vehicle entity whose z equals the spawn z exactly, and fails the test when
     * there is none.
     */
    static CustomVehicle spawned(double z) {
        for (Entity e : server.getWorld().getEntities())
            if (e instanceof CustomVehicle && e.getLocation().getZ() == z) return (CustomVehicle) e;
        throw new AssertionError("no vehicle");
    }

    @Test
    void lookupsOnTheRunningServer() {
        run("vspawn world 0 64 3 {\"vehicle\":\"buggy\"}");
        CustomVehicle buggy = spawned(3);
        // {me} resolves to the v1_8_R2 package, and a dotted inner name finds the nested class.
        assertEquals(CustomContainerAnvil.CustomTileEntityContainerAnvil.class,
                getRefClass("{me}.CustomContainerAnvil.CustomTileEntityContainerAnvil").getRealClass());
        assertThrows(RuntimeException.class, () -> getRefClass("{me}.CustomContainerAnvil.Missing"));

        // EntityLiving's private health, looked up on EntityVehicle, set through the Bukkit wrapper
        RefClass vehicle = getRefClass("{me}.EntityVehicle");
        // A private field declared on a superclass is still found by name, and setting it changes
        // what the Bukkit wrapper reports.
        vehicle.getField("health").of(buggy).set(7.0F);
        assertEquals(7.0, ((ArmorStand) buggy).getHealth());
        assertSame(buggy, vehicle.findMethodByName("getCustom").of(buggy).call());
        // Unlike the one-argument form above, getField("health", true) fails for this field.
        assertThrows(RuntimeException.class, () -> vehicle.getField("health", true));

        // a(String) among CustomContainerAnvil's a(IInventory), a(EntityHuman)...
        run("join Steve");
        run("op Steve");
        // /vconfig opens the plugin's anvil as Steve's active container.
        run("Steve /vconfig vehicle");
        Object anvil = ((CraftPlayer) server.player("Steve")).getHandle().activeContainer;
        RefClass anvilClass = getRefClass("{me}.CustomContainerAnvil");
        // The call with one String picks a(String) among the overloads named a, and itemName reads
        // back what it set.
        anvilClass.findMethodByName("a").of(anvil).call("Racer");
        assertEquals("Racer", anvilClass.getField("itemName").of(anvil).get());
    }

    @Test
    void combineOverHelmetAndAccessory() throws Exception {
        Files.write(dataFile("addons/accessory/boots/turbo.yml").toPath(), ("name: Turbo\nmove:\n  normal:\n    max_acceleration: 0.03\n"
                + "  friction:\n    in_air: 0.5\ninspect:\n- Turbo\n").getBytes(StandardCharsets.UTF_8));
        run("vrefresh");
        run("vspawn world 0 64 -3 {\"vehicle\":\"buggy\",\"accessories\":{\"boots\":\"turbo\"}}");
        CustomVehicle buggy = spawned(-3);
        // SUM_C adds the values: the total is 0.08 with turbo's 0.03, so the rest contributes
        // 0.05. MULT_C multiplies them: 0.455 is turbo's 0.5 times 0.91.
        assertEquals(0.08, AddonManager.combine(buggy, "move.normal.max_acceleration", 0.0, 0.0, AddonManager.SUM_C).doubleValue(), 1e-9);
        assertEquals(0.455, AddonManager.combine(buggy, "move.friction.in_air", 1.0, 1.0, AddonManager.MULT_C).doubleValue(), 1e-9);
        // LIST_C joins the lists, and only turbo defines inspect.
        assertEquals(Arrays.asList("Turbo"), AddonManager.combine(buggy, "inspect", new ArrayList<>(), new ArrayList<>(), AddonManager.LIST_C));
    }
}
