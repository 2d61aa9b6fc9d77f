/*
 * Boots the test server and checks the plugin's boot log, then has the console spawn a buggy, an
 * opped player right-click it until riding, and the stop command disable the plugin.
 */
package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class StartTest extends ServerTest {

    @Test
    void startsSpawnsSeatsAndStops() throws Exception {
        assertTrue(bootLog.contains("[Craftmoto] Using reflexive NMS management for v1_8_R2."), bootLog);
        assertTrue(bootLog.contains("[Craftmoto] Vehicles at the ready; 1 stock vehicles loaded."));
        assertTrue(bootLog.contains("[Craftmoto] Add-ons prepped; 1 add-ons loaded."));

        assertTrue(run("vspawn world 0 65 0 {\"vehicle\":\"buggy\"}").contains("CONSOLE> Vehicle successfully spawned."));
        String entities = run("entities");
        assertTrue(entities.contains("EntityVehicle"), entities);
        // trim drops leading whitespace, which split would otherwise turn into an empty first
        // token; the second token is then taken as the buggy's entity id.
        String id = entities.trim().split("\\s+")[1];

        run("join Steve");
        run("op Steve");
        run("Steve rightclick " + id);
        assertTrue(server.player("Steve").getVehicle() != null);

        String stop = run("stop");
        assertTrue(stop.contains("Disabling Craftmoto"), stop);
        assertTrue(!Main.instance.isEnabled());
    }
}
