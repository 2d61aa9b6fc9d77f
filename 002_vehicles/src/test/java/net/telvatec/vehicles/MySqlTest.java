package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Vehicles, add-ons and garages kept in the MariaDB on 127.0.0.1 (database, user and password craftmoto). */
public class MySqlTest extends ServerTest {
    /**
     * Steve's UUID as the garages table and the garage file names store it.
     */
    private static final String STEVE = "5627dd98-e6be-3c21-b8a8-e92344183641";

    @Test
    void connectsLoadsFromSqlAndKeepsGarages() throws Exception {
        // Clearing rows from an earlier run first keeps every count below starting from zero.
        cleanUp();
        useMySql("craftmoto", "craftmoto");
        assertTrue(bootLog.contains("[Craftmoto] Connection established; MySQL is connected."), bootLog);
        // Waits until 32 tables exist: vehicles, garages and every table whose name starts with
        // accessory.
        await(() -> count("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'craftmoto'"
                + " AND (table_name IN ('vehicles', 'garages') OR table_name LIKE 'accessory%')") == 32);

        // a vehicle and its add-on that exist only in the database, uploaded as the plugin uploads them
        SQLManager.pushToMySQL(null, yaml("name: dbcar\nbuy_cost: 5\ndisplay: {==: org.bukkit.inventory.ItemStack, type: DIAMOND_HOE, damage: 7}\nstock: {helmet: db_body}\n"));
        SQLManager.pushToMySQL(EnumCarPart.HELMET, yaml("name: db_body\ndisplay: {default: {==: org.bukkit.inventory.ItemStack, type: DIAMOND_HOE, damage: 8}}\n"
                + "seats: {steers: {seat0: true}, spacebar: {seat0: {action: data, cycle: [1, 2], ports: [port0], boost: 1.5, boost_duration: 40}}}\ndocking_ports: {offset: {port0: {x: 1.5}}, type: {port0: 2}}\n"
                + "move: {normal: {max_acceleration: 0.05}}\ngarage: {can_be_stored: {on_right_click: true}}\n"));
        // One row in each of the four tables makes the sum 4.
        await(() -> count("SELECT COUNT(*) FROM vehicles WHERE name = 'dbcar'") + count("SELECT COUNT(*) FROM accessory_helmet WHERE name = 'db_body'")
                + count("SELECT COUNT(*) FROM accessory_helmet_seats WHERE name = 'db_body'") + count("SELECT COUNT(*) FROM accessory_helmet_docking WHERE name = 'db_body'") == 4);
        restart();
        await(() -> printed().contains("[Craftmoto] Cloud vehicles have landed; 1 stock MySQL vehicles loaded from MySQL.")
                && printed().contains("[Craftmoto] Cloud add-ons parsed; 1 Helmet add-ons loaded from MySQL."));
        // a seat's cycle and ports come back as lists, its boost and boost duration apart, its docking port with its settings
        FileConfiguration body = AddonManager.get(EnumCarPart.HELMET, "db_body");
        // After the reload, the seat's boost and duration are separate values, cycle and ports are
        // lists again, and the docking port keeps its offset and type.
        assertEquals(1.5, body.getDouble("seats.spacebar.seat0.boost"));
        assertEquals(40, body.getInt("seats.spacebar.seat0.boost_duration"));
        assertEquals(Arrays.asList(1, 2), body.getList("seats.spacebar.seat0.cycle"));
        assertEquals(Arrays.asList("port0"), body.getList("seats.spacebar.seat0.ports"));
        assertEquals(1.5, body.getDouble("docking_ports.offset.port0.x"));
        assertEquals(2, body.getInt("docking_ports.type.port0"));

        assertTrue(run("vspawn world 5 65 5 {\"vehicle\":\"dbcar\"}").contains("CONSOLE> Vehicle successfully spawned."));
        ArmorStand car = vehicle("dbcar");
        // The helmet durability is read only after two ticks, and its 8 comes from db_body's
        // display damage.
        server.tick(2);
        assertEquals(8, car.getHelmet().getDurability());

        // garaged into the garages table, listed from it and taken out again
        run("join Steve");
        run("op Steve");
        // Sneaking then right-clicking is how these tests store a vehicle in a garage.
        run("Steve sneak");
        run("Steve rightclick " + car.getEntityId());
        // Storing writes one garages row for Steve and removes the car from the world.
        await(() -> count("SELECT COUNT(*) FROM garages WHERE uuid = '" + STEVE + "'") == 1 && vehicle("dbcar") == null);
        run("Steve /vgarage");
        await(() -> server.player("Steve").getOpenInventory().getTopInventory().getItem(0) != null);
        // Clicking slot 0 of the /vgarage menu takes the car out, deleting the row.
        run("Steve click 0");
        await(() -> count("SELECT COUNT(*) FROM garages WHERE uuid = '" + STEVE + "'") == 0 && vehicle("dbcar") != null);
        // While MySQL is in use, no garage YAML file is written.
        assertFalse(dataFile("garages/" + STEVE + ".yml").exists());

        // while the garages table can't be read the vehicle stays out, and can be garaged once it can
        update("RENAME TABLE garages TO garages_away");
        run("Steve rightclick " + vehicle("dbcar").getEntityId());
        await(() -> printed().contains("Unable to parse garage for unknown garage " + STEVE));
        update("RENAME TABLE garages_away TO garages");
        // After renaming the table back, the same click stores the car.
        run("Steve rightclick " + vehicle("dbcar").getEntityId());
        await(() -> count("SELECT COUNT(*) FROM garages WHERE uuid = '" + STEVE + "'") == 1 && vehicle("dbcar") == null);
    }

    @Test
    void refusedConnectionKeepsYamlFiles() throws Exception {
        useMySql("craftmoto", "wrong");
        assertFalse(bootLog.contains("Connection established"), bootLog);
        assertTrue(bootLog.contains("[Craftmoto] Vehicles at the ready; 1 stock vehicles loaded."), bootLog);
        // A refused login leaves no connection manager, and vehicles come from the YAML files.
        assertNull(Main.sql.getConnectionManager());
        buggyGoesToTheGarageFile();
    }

    @Test
    void tablesThatCannotBeMadeKeepYamlFiles() throws Exception {
        useMySql("craftmoto_one", "craftmoto"); // an account that may hold one connection at a time
        assertTrue(bootLog.contains("[Craftmoto] Unable to create the MySQL tables: "), bootLog);
        buggyGoesToTheGarageFile();
    }

    @AfterAll
    static void cleanUp() {
        // update ignores tables that do not exist, so this also works before the first test has
        // created them.
        for (String table : new String[]{"vehicles", "accessory_helmet", "accessory_helmet_seats", "accessory_helmet_display", "accessory_helmet_docking"}) {
            update("DELETE FROM " + table + " WHERE name IN ('dbcar', 'db_body')");
        }
        update("DELETE FROM garages WHERE uuid = '" + STEVE + "'");
    }

    /**
     * Only the mysql keys are changed; the rest of config.yml is kept before the restart.
     */
    private static void useMySql(String username, String password) throws Exception {
        File file = dataFile("config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("mysql.host", "127.0.0.1");
        config.set("mysql.username", username);
        config.set("mysql.password", password);
        config.save(file);
        restart();
    }

    /** Steve garages a new buggy, which must land in his garage file. */
    private static void buggyGoesToTheGarageFile() {
        // Deleting the file first means the entry checked below can only come from this buggy.
        dataFile("garages/" + STEVE + ".yml").delete();
        run("vspawn world 5 65 5 {\"vehicle\":\"buggy\"}");
        run("join Steve");
        run("op Steve");
        run("Steve sneak");
        run("Steve rightclick " + vehicle("Buggy").getEntityId());
        assertTrue(YamlConfiguration.loadConfiguration(dataFile("garages/" + STEVE + ".yml")).getStringList("vehicles").get(0).contains("buggy"));
    }

    /**
     * Matches an armor stand by name, such as "dbcar" or "Buggy", and returns the first one found,
     * or null if none.
     */
    private static ArmorStand vehicle(String name) {
        for (Entity e : server.getWorld().getEntities()) {
            if (e instanceof ArmorStand && name.equals(e.getName())) {
                return (ArmorStand) e;
            }
        }
        return null;
    }

    private static YamlConfiguration yaml(String text) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(text);
        return yaml;
    }

    /** Ticks and waits, at most ten seconds, for what the MySQL threads do. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms is the ten-second limit; each round ticks the server so tasks the
        // MySQL threads hand back can run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            server.tick(1);
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Connection connect() throws SQLException {
        // Always the craftmoto account, so checks still work when the plugin was given a wrong or
        // limited account.
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/craftmoto", "craftmoto", "craftmoto");
    }

    private static int count(String sql) {
        // Returns the first column of the first row, or -1 when the query fails, for example while
        // a table is not there yet.
        try (Connection c = connect(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
            r.next();
            return r.getInt(1);
        } catch (SQLException e) {
            return -1;
        }
    }

    private static void update(String sql) {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.executeUpdate(sql);
        } catch (SQLException e) {
            // the table is not there yet
        }
    }
}
