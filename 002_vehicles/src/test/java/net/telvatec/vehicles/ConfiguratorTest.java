package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import net.minecraft.server.v1_8_R2.PacketDataSerializer;
import net.minecraft.server.v1_8_R2.PacketPlayInCustomPayload;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ConfiguratorTest extends ServerTest {

    @BeforeAll
    static void players() {
        run("join Steve");
        run("op Steve");
        run("join Alex");
    }

    // display and upgrade item into the configurator anvil, named by the client's rename packet; taking the result creates the file
    private static String configure(String part, String name) {
        run("Steve /vconfig " + part);
        for (String item : new String[] {"DIAMOND_HOE:3 0", "STICK 1"}) {
            run("Steve hold " + item.split(" ")[0]);
            run("Steve click 30");
            run("Steve click " + item.split(" ")[1]);
        }
        Main.nms.handleAnvilPacket(server.player("Steve"), new PacketPlayInCustomPayload("MC|ItemName", new PacketDataSerializer(name.getBytes(StandardCharsets.UTF_8))));
        return run("Steve click 2");
    }

    @Test
    void anvilThenChatEditorMakesAVehicle() {
        assertTrue(configure("vehicle", "jeep").contains("Steve> What would you like to edit? Press TAB"));
        assertTrue(run("Steve tab").contains("Steve> [tab] Cancel, Cost, Parts"));
        assertTrue(run("Steve chat parts").contains("Steve> Which part do you want to edit?"));
        assertTrue(run("Steve tab").contains("Steve> [tab] Boots, Cancel, Chestplate, Helmet, Left Arm, Leggings, Right Arm"));
        assertTrue(run("Steve chat helmet").contains("Steve> Please enter the part name."));
        assertTrue(run("Steve tab").contains("Steve> [tab] buggy_body, Cancel"));
        assertTrue(run("Steve chat buggy_body").contains("Steve> Updated!"));
        run("Steve chat cost");
        assertTrue(run("Steve chat 12.5").contains("Steve> Updated!"));
        assertTrue(run("Steve chat done").contains("Steve> Finished editing and saved file."));

        YamlConfiguration yml = YamlConfiguration.loadConfiguration(dataFile("vehicles/jeep.yml"));
        assertEquals("jeep", yml.getString("name"));
        assertEquals("buggy_body", yml.getString("stock.helmet"));
        assertEquals(12.5, yml.getDouble("buy_cost"));
        assertEquals(Material.DIAMOND_HOE, yml.getItemStack("display").getType());
        run("vrefresh");
        assertTrue(run("vspawn world 5 65 5 {\"vehicle\":\"jeep\"}").contains("CONSOLE> Vehicle successfully spawned."));
    }

    @Test
    void addonEditorRulesAndErrors() {
        assertTrue(run("vconfig helmet").contains("This is a player-only command."));
        assertTrue(run("Alex /vconfig helmet").contains("Alex> You don't have permission to do this!"));
        assertTrue(run("Steve /vconfig wheel").contains("Steve> /vconfig <vehicle|helmet|"));
        assertTrue(configure("helmet", "buggy_body").contains("Steve> The file 'buggy_body' already exists!"));

        configure("helmet", "spare");
        assertTrue(run("Steve tab").contains("Steve> [tab] Cancel, Costs, De"));
        assertTrue(run("Steve chat wheels").contains("Steve> Invalid input. Please try again."));
        run("Steve chat costs");
        run("Steve chat build cost");
        assertTrue(run("Steve chat lots").contains("Steve> Invalid input. Please try again."));
        assertTrue(run("Steve chat 7").contains("Steve> Updated!"));
        assertTrue(run("Steve chat cancel").contains("Steve> Finished editing and saved file."));
        assertEquals(7, YamlConfiguration.loadConfiguration(dataFile("addons/helmet/spare.yml")).getInt("build_cost"));
        assertTrue(run("Steve chat hello").contains("<Steve> hello"));
    }
}
