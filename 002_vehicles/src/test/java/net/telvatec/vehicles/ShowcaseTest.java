/*
 * Checks /vshowcase end to end. The command is refused from the console and in front of a blocked
 * area, and otherwise places a showcase vehicle in front of the player. That vehicle carries the
 * Buggy look, can't be ridden, blocks a repeat within a minute and is gone after enough ticks.
 */
package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.*;

import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;

public class ShowcaseTest extends ServerTest {

    @Test
    void showsEveryVehicleForAWhile() {
        run("vrefresh"); // the plugin's static lists may still hold vehicles of earlier test classes
        assertTrue(run("vshowcase").contains("CONSOLE> This is a player-only command."));
        run("join Steve");
        run("op Steve");
        run("Steve hold STONE");
        // Right-clicking with stone puts a block in front of Steve, so the command refuses.
        run("Steve rightclick -4 63 5");
        assertTrue(run("Steve /vshowcase").contains("Steve> The area in front of you must be clear and level to use this command."));

        // After turning around the area is clear; twenty ticks later the showcase stands at x
        // -3.5, z -5.0.
        run("Steve look 180 0");
        run("Steve /vshowcase");
        run("tick 20");
        ArmorStand shown = null;
        for (Entity e : server.getWorld().getEntities()) {
            if (e instanceof CustomVehicle) shown = (ArmorStand) e;
        }
        assertEquals(-3.5, shown.getLocation().getX());
        assertEquals(-5.0, shown.getLocation().getZ());
        assertEquals(ChatColor.GREEN + "Buggy Body", shown.getCustomName());
        assertEquals(Material.DIAMOND_HOE, shown.getHelmet().getType());
        assertEquals(0.2, shown.getHeadPose().getY(), 0.01);
        run("Steve rightclick " + shown.getEntityId());
        // Clicking the showcase seats nobody.
        assertNull(server.player("Steve").getVehicle());
        assertTrue(run("Steve /vshowcase").contains("Steve> You can only use this command once per minute."));
        run("tick 600");
        assertTrue(shown.isDead());
    }
}
