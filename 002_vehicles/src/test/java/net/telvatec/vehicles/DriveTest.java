/*
 * Checks driving physics by spawning vehicles on a flat row at different x and seating an opped
 * player. The player's movement input is fed with move, and positions are compared after a counted
 * number of ticks. spawn finds the main stand by its x, so each test uses its own x to keep
 * vehicles apart. Besides the stock buggy, some tests first write their own vehicle and body files
 * and run vrefresh. Those files cover a frequency of 0 for the idle sound and effects, strafing,
 * and a passenger seat that may not steer.
 */
package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;

import net.telvatec.vehicles.nms.CustomVehicle;

public class DriveTest extends ServerTest {

    // spawns a vehicle at x and returns its main stand
    static Entity spawn(double x, String vehicle) {
        run("vspawn world " + x + " 64 0.5 {\"vehicle\":\"" + vehicle + "\"}");
        run("tick 1");
        for (Entity e : server.getWorld().getEntities())
            if (e instanceof CustomVehicle && ((CustomVehicle) e).isMain() && e.getLocation().getX() == x) return e;
        throw new AssertionError("no " + vehicle);
    }

    @Test
    void driverMovesTurnsAndFrictionStops() {
        run("join Steve");
        run("op Steve");
        Entity v = spawn(0.5, "buggy");
        run("Steve rightclick " + v.getEntityId());
        run("tick 10");
        // Riding alone gives no input, so the buggy stays at its spawn z.
        assertEquals(0.5, v.getLocation().getZ(), 1e-9, "no input, no motion");

        // Forward input 1 with no sideways input for 20 ticks; at yaw 0 forward is +z, so x must
        // stay 0.5.
        run("Steve move 1 0 20");
        run("tick 20");
        Location a = v.getLocation();
        assertEquals(0.5, a.getX(), 1e-9);
        assertTrue(a.getZ() > 1.7 && a.getZ() < 2.1, "0.05 a tick forward along yaw 0: " + a);
        assertEquals(a.getZ(), server.player("Steve").getLocation().getZ(), 1e-9, "the driver rides along");
        run("tick 10");
        // After input stops it coasts less than 0.15 in 10 ticks. One more tick adds nothing, so
        // friction brings it to a full stop instead of slowing forever.
        double coasted = v.getLocation().getZ() - a.getZ();
        assertTrue(coasted > 0 && coasted < 0.15, "friction stops it: " + coasted);
        run("tick 1");
        assertEquals(a.getZ() + coasted, v.getLocation().getZ(), 1e-9);

        // Yaw 90 faces -x. In 20 ticks the buggy turns only partway toward the look (yaw between 5
        // and 45), and the curve pulls x below a's x.
        run("Steve look 90 0");
        run("Steve move 1 0 20");
        run("tick 20");
        Location b = v.getLocation();
        assertTrue(b.getYaw() > 5 && b.getYaw() < 45 && b.getX() < a.getX(), "turns toward the driver's look: " + b);
        // Negative forward input drives backwards, more than one block toward -z from b.
        run("Steve move -1 0 20");
        run("tick 20");
        assertTrue(v.getLocation().getZ() < b.getZ() - 1, "backwards");
    }

    @Test
    void inTheAirTheAirFrictionHolds() {
        run("join Ada");
        run("op Ada");
        Entity v = spawn(20.5, "buggy");
        // Teleported to y 200 so it stays airborne for all 10 ticks of input.
        v.teleport(new Location(v.getWorld(), 20.5, 200, 0.5));
        run("Ada rightclick " + v.getEntityId());
        run("Ada move 1 0 10");
        run("tick 10");
        assertTrue(v.getLocation().getY() < 199 && v.getLocation().getZ() > 1.7, "falls, coasting with the buggy's in_air friction 0.91, not the ground's 0.6: " + v.getLocation());
    }

    @Test
    void aZeroIdleFrequencyPlaysEveryTick() throws Exception {
        dataFile("addons/helmet").mkdirs();
        Files.write(dataFile("vehicles/idler.yml").toPath(), "name: Idler\nstock: {helmet: idler_body}\n".getBytes(StandardCharsets.UTF_8));
        // The idle sound and both effects are given frequency 0. Two ticks must then print the
        // idle sound and no exception, so 0 plays on every tick.
        Files.write(dataFile("addons/helmet/idler_body.yml").toPath(), ("name: Idler Body\nseats: {steers: {seat0: true}}\nsound: {idle: {sound: NOTE_BASS, frequency: 0}}\n"
                + "effect: {type: SMOKE, frequency: 0, hurt: {type: SMOKE, health_cutoff: 1000, frequency: 0}}\n").getBytes(StandardCharsets.UTF_8));
        run("vrefresh");
        run("join Kai");
        run("op Kai");
        Entity v = spawn(30.5, "idler");
        run("Kai rightclick " + v.getEntityId());
        String printed = run("tick 2");
        assertTrue(printed.contains("Kai> (sound NOTE_BASS)") && !printed.contains("Exception"), printed);
    }

    @Test
    void strafingGoesSquareToTheHeading() throws Exception {
        dataFile("addons/helmet").mkdirs();
        Files.write(dataFile("vehicles/crab.yml").toPath(), "name: Crab\nstock: {helmet: crab_body}\n".getBytes(StandardCharsets.UTF_8));
        Files.write(dataFile("addons/helmet/crab_body.yml").toPath(), "name: Crab Body\nseats: {steers: {seat0: true}}\nmove: {strafe: {enabled: true, max_acceleration: 0.05}}\n"
                .getBytes(StandardCharsets.UTF_8));
        run("vrefresh");
        run("join Eve");
        run("op Eve");
        // Spawned with yaw 45, the same as Eve's look, so steering does not turn it during the
        // test.
        run("vspawn world 40.5 64 0.5 45 0 {\"vehicle\":\"crab\"}");
        run("tick 1");
        Entity v = server.getWorld().getEntities().stream().filter(e -> e instanceof CustomVehicle && e.getLocation().getX() == 40.5).findFirst().get();
        run("Eve look 45 0");
        run("Eve rightclick " + v.getEntityId());
        // Sideways input only. At yaw 45 the left side is the +x+z diagonal, so x and z grow by
        // the same amount.
        run("Eve move 0 1 10");
        run("tick 10");
        Location l = v.getLocation();
        assertTrue(l.getX() - 40.5 > 0.3 && Math.abs((l.getX() - 40.5) - (l.getZ() - 0.5)) < 0.01, "facing yaw 45, the crab strafes left along +x+z: " + l);
    }

    @Test
    void passengerWithoutSteeringCannotDrive() throws Exception {
        dataFile("addons/helmet").mkdirs();
        Files.write(dataFile("vehicles/duo.yml").toPath(), "name: Duo\nstock: {helmet: duo_body}\n".getBytes(StandardCharsets.UTF_8));
        // Only seat0 may steer; seat1 just gets an offset one block behind.
        Files.write(dataFile("addons/helmet/duo_body.yml").toPath(), ("name: Duo Body\nseats: {amount: 1, steers: {seat0: true}, offset: {seat1: {z: -1.0}}}\n"
                + "move: {normal: {max_acceleration: 0.05}}\n").getBytes(StandardCharsets.UTF_8));
        run("vrefresh");
        run("join Pia");
        run("op Pia");
        Entity v = spawn(10.5, "duo");
        // The first entry of seats() is the passenger seat that Pia mounts, not the steering
        // seat0.
        CustomVehicle seat = ((CustomVehicle) v).seats().iterator().next();
        run("Pia rightclick " + seat.getBukkit().getEntityId());
        assertEquals(seat.getBukkit(), server.player("Pia").getVehicle());
        run("Pia move 1 0 20");
        run("tick 20");
        // The main stand never moves, even though Pia gives input for 20 ticks.
        assertEquals(0.5, v.getLocation().getZ(), 1e-9);
    }
}
