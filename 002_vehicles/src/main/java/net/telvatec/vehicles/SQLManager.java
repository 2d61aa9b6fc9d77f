/*
 * Creates the MySQL tables for vehicles and for each accessory part, turns a vehicle or accessory
 * YAML configuration into SQL inserts, and rebuilds configurations from those tables. A nested
 * YAML key becomes a column name by turning "." into "$" and "key" into "key_item", and loading
 * reverses that mapping. Each accessory part has a main table plus _lists, _display, _seats and
 * _docking tables, all tied together by the "name" column. pushToMySQL writes the seats, display
 * and docking_ports sections into the side tables and everything else into the main row.
 * loadFromSQL reads each main row, queries the side tables by that name and merges the results
 * into one YamlConfiguration for VehicleManager or AddonManager.
 */
package net.telvatec.vehicles;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.telvatec.mysqlapi.queries.CreateTableQuery;
import net.telvatec.mysqlapi.queries.InsertQuery;
import net.telvatec.mysqlapi.queries.Query;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Handles all things related to MySQL table creation, uploading to MySQL, and redownloading to local.
 */
public class SQLManager {
    /**
     * Sends one CREATE TABLE IF NOT EXISTS per table, each asynchronously, so the method returns
     * before the tables exist and a repeated call leaves existing tables untouched. The inserts in
     * pushToMySQL and the selects in loadFromSQL rely on these table and column names. The table
     * names for the six accessory parts are written out here, while the other two methods build
     * them from EnumCarPart.dir.
     */
    public static void load() throws SQLException {
        // Shared SQL type strings, reused by every column definition below.
        String str = "VARCHAR(255)";
        String intt = "INT";
        // The vehicles table takes one row per vehicle with "name" as primary key, so inserting a
        // second vehicle with the same name fails. The stock$ columns hold nested settings such as
        // stock.helmet in flattened form.
        new Query(Main.sql, new CreateTableQuery("vehicles").ifNotExists()
                .column("name", str).column("buy_cost", intt).column("spawn_cost", intt)
                .column("display", str).column("stock$helmet", str)
                .column("stock$chestplate", str).column("stock$legs", str)
                .column("stock$boots", str).column("stock$arms$right", str)
                .column("stock$arms$left", str)
                .primaryKey("name").build()).executeUpdateAsync();

        // In each main accessory table, "name" and the primary key are declared first, and
        // initializeAccessory then appends the long list of setting columns before build.
        new Query(Main.sql, initializeAccessory(new CreateTableQuery("accessory_boots").ifNotExists()
                .column("name", str)
                .primaryKey("name")).build()).executeUpdateAsync();
        new Query(Main.sql, initializeAccessory(new CreateTableQuery("accessory_chestplate").ifNotExists()
                .column("name", str)
                .primaryKey("name")).build()).executeUpdateAsync();
        new Query(Main.sql, initializeAccessory(new CreateTableQuery("accessory_left_arm").ifNotExists()
                .column("name", str)
                .primaryKey("name")).build()).executeUpdateAsync();
        new Query(Main.sql, initializeAccessory(new CreateTableQuery("accessory_leggings").ifNotExists()
                .column("name", str)
                .primaryKey("name")).build()).executeUpdateAsync();
        new Query(Main.sql, initializeAccessory(new CreateTableQuery("accessory_right_arm").ifNotExists()
                .column("name", str)
                .primaryKey("name")).build()).executeUpdateAsync();
        new Query(Main.sql, initializeAccessory(new CreateTableQuery("accessory_helmet").ifNotExists()
                .column("name", str)
                .primaryKey("name")).build()).executeUpdateAsync();
        // In each _lists table, one row holds one list element, identified by name, list_type and
        // list_index. list_type holds 'inspect' or 'inventory'. No primary key is declared here.
        new Query(Main.sql, new CreateTableQuery("accessory_boots_lists").ifNotExists()
                .column("name", str).column("list_type", "VARCHAR(10)")
                .column("list_index", intt).column("value", str).build()).executeUpdateAsync();
        new Query(Main.sql, new CreateTableQuery("accessory_chestplate_lists").ifNotExists()
                .column("name", str).column("list_type", "VARCHAR(10)")
                .column("list_index", intt).column("value", str).build()).executeUpdateAsync();
        new Query(Main.sql, new CreateTableQuery("accessory_left_arm_lists").ifNotExists()
                .column("name", str).column("list_type", "VARCHAR(10)")
                .column("list_index", intt).column("value", str).build()).executeUpdateAsync();
        new Query(Main.sql, new CreateTableQuery("accessory_leggings_lists").ifNotExists()
                .column("name", str).column("list_type", "VARCHAR(10)")
                .column("list_index", intt).column("value", str).build()).executeUpdateAsync();
        new Query(Main.sql, new CreateTableQuery("accessory_right_arm_lists").ifNotExists()
                .column("name", str).column("list_type", "VARCHAR(10)")
                .column("list_index", intt).column("value", str).build()).executeUpdateAsync();
        new Query(Main.sql, new CreateTableQuery("accessory_helmet_lists").ifNotExists()
                .column("name", str).column("list_type", "VARCHAR(10)")
                .column("list_index", intt).column("value", str).build()).executeUpdateAsync();
        // Each _display table takes one row per named display entry of an accessory. The "display"
        // column holds the entry's key, and "data" falls back to -1 when an insert leaves it out.
        new Query(Main.sql, new CreateTableQuery("accessory_boots_display").ifNotExists()
                .column("name", str).column("display", str)
                .column("locked", str).column("unlocked", str)
                .column("speed", str).column("data", "INT NOT NULL DEFAULT -1")
                .column("item", str).build()).executeUpdateAsync();
        new Query(Main.sql, new CreateTableQuery("accessory_chestplate_display").ifNotExists()
                .column("name", str).column("display", str)
                .column("locked", str).column("unlocked", str)
                .column("speed", str).column("data", "INT NOT NULL DEFAULT -1")
                .column("item", str).build()).executeUpdateAsync();
        new Query(Main.sql, new CreateTableQuery("accessory_left_arm_display").ifNotExists()
                .column("name", str).column("display", str)
                .column("locked", str).column("unlocked", str)
                .column("speed", str).column("data", "INT NOT NULL DEFAULT -1")
                .column("item", str).build()).executeUpdateAsync();
        new Query(Main.sql, new CreateTableQuery("accessory_leggings_display").ifNotExists()
                .column("name", str).column("display", str)
                .column("locked", str).column("unlocked", str)
                .column("speed", str).column("data", "INT NOT NULL DEFAULT -1")
                .column("item", str).build()).executeUpdateAsync();
        new Query(Main.sql, new CreateTableQuery("accessory_right_arm_display").ifNotExists()
                .column("name", str).column("display", str)
                .column("locked", str).column("unlocked", str)
                .column("speed", str).column("data", "INT NOT NULL DEFAULT -1")
                .column("item", str).build()).executeUpdateAsync();
        new Query(Main.sql, new CreateTableQuery("accessory_helmet_display").ifNotExists()
                .column("name", str).column("display", str)
                .column("locked", str).column("unlocked", str)
                .column("speed", str).column("data", "INT NOT NULL DEFAULT -1")
                .column("item", str).build()).executeUpdateAsync();
        // Each _seats table takes one row per seat of an accessory. The "seat" column holds the
        // seat key, and initializeSeat supplies the columns.
        new Query(Main.sql, initializeSeat(new CreateTableQuery("accessory_boots_seats")
                .ifNotExists()).build()).executeUpdateAsync();
        new Query(Main.sql, initializeSeat(new CreateTableQuery("accessory_chestplate_seats")
                .ifNotExists()).build()).executeUpdateAsync();
        new Query(Main.sql, initializeSeat(new CreateTableQuery("accessory_left_arm_seats")
                .ifNotExists()).build()).executeUpdateAsync();
        new Query(Main.sql, initializeSeat(new CreateTableQuery("accessory_leggings_seats")
                .ifNotExists()).build()).executeUpdateAsync();
        new Query(Main.sql, initializeSeat(new CreateTableQuery("accessory_right_arm_seats")
                .ifNotExists()).build()).executeUpdateAsync();
        new Query(Main.sql, initializeSeat(new CreateTableQuery("accessory_helmet_seats")
                .ifNotExists()).build()).executeUpdateAsync();
        // Each _docking table takes one row per docking port. The "port" column holds the port
        // key, and initializeDocking supplies the columns.
        new Query(Main.sql, initializeDocking(new CreateTableQuery("accessory_boots_docking")
                .ifNotExists()).build()).executeUpdateAsync();
        new Query(Main.sql, initializeDocking(new CreateTableQuery("accessory_chestplate_docking")
                .ifNotExists()).build()).executeUpdateAsync();
        new Query(Main.sql, initializeDocking(new CreateTableQuery("accessory_left_arm_docking")
                .ifNotExists()).build()).executeUpdateAsync();
        new Query(Main.sql, initializeDocking(new CreateTableQuery("accessory_leggings_docking")
                .ifNotExists()).build()).executeUpdateAsync();
        new Query(Main.sql, initializeDocking(new CreateTableQuery("accessory_right_arm_docking")
                .ifNotExists()).build()).executeUpdateAsync();
        new Query(Main.sql, initializeDocking(new CreateTableQuery("accessory_helmet_docking")
                .ifNotExists()).build()).executeUpdateAsync();
        // VARCHAR(36) fits a UUID in its usual hyphenated text form, and the vehicle column is
        // TEXT so it can hold text longer than 255 characters.
        new Query(Main.sql, new CreateTableQuery("garages").ifNotExists().column("uuid", "VARCHAR(36) NOT NULL")
                .column("vehicle", "TEXT").build()).executeUpdateAsync();
    }

    /**
     * Appends the per-seat columns. The spacebar, control, left and right prefixes repeat the same
     * action, cooldown, cycle, ports, boost and boost_duration group. When loading, any column
     * whose last segment matches the seat regex gets the seat key inserted before that segment.
     * Every other column gets the seat key appended at the end.
     */
    private static CreateTableQuery initializeSeat(CreateTableQuery query) {
        String str = "VARCHAR(255)";
        String bit = "BIT(1)";
        String intt = "INT";
        String flt = "FLOAT";
        return query.column("name", str).column("seat", "VARCHAR(10)")
                .column("offset$x", flt).column("offset$y", flt).column("offset$z", flt)
                .column("steers", bit).column("dummy", bit)
                .column("pickup_mobs", bit).column("pickup_players", bit)
                .column("spacebar$action", "VARCHAR(10)").column("spacebar$cooldown", intt).column("spacebar$cycle", str)
                .column("spacebar$ports", str).column("spacebar$boost", flt).column("spacebar$boost_duration", intt)
                .column("control$action", "VARCHAR(10)").column("control$cooldown", intt).column("control$cycle", str)
                .column("control$ports", str).column("control$boost", flt).column("control$boost_duration", intt)
                .column("left$action", "VARCHAR(10)").column("left$cooldown", intt).column("left$cycle", str)
                .column("left$ports", str).column("left$boost", flt).column("left$boost_duration", intt)
                .column("right$action", "VARCHAR(10)").column("right$cooldown", intt).column("right$cycle", str)
                .column("right$ports", str).column("right$boost", flt).column("right$boost_duration", intt)
                .column("gun$gun", str).column("gun$click", "VARCHAR(7)").column("gun$sneak", bit).column("gun$infinite_ammo", bit)
                .column("clamp$yaw$left", flt).column("clamp$yaw$right", flt).column("clamp$pitch$up", flt).column("clamp$pitch$down", flt)
                .column("inventory$size", intt).column("inventory$title", str)
                .column("underwater$allowed", bit).column("underwater$breathing", bit).column("underwater$night_vision", bit);
    }

    /**
     * Appends the per-port columns. Offset and range use x, y and z last segments, which the
     * docking regex in loadFromSQL recognizes when it puts the port key back in.
     */
    private static CreateTableQuery initializeDocking(CreateTableQuery query) {
        String str = "VARCHAR(255)";
        String bit = "BIT(1)";
        String intt = "INT";
        String flt = "FLOAT";
        return query.column("name", str).column("port", "VARCHAR(10)")
                .column("offset$x", flt).column("offset$y", flt).column("offset$z", flt)
                .column("range$x", flt).column("range$y", flt).column("range$z", flt)
                .column("flexible", bit).column("type", intt);
    }

    /**
     * Appends every top-level accessory setting as a column. Each "$" marks one YAML nesting
     * level. display$default, seats$amount and seats$dummy_fallback live here, in the main table,
     * which is why pushToMySQL keeps those keys out of the side tables. Damage causes are listed
     * twice, once as invulnerable$ flags and once as shield$from$ flags.
     */
    private static CreateTableQuery initializeAccessory(CreateTableQuery query) {
        String str = "VARCHAR(255)";
        String bit = "BIT(1)";
        String intt = "INT";
        String flt = "FLOAT";
        return query.column("display$default", str).column("garage$can_be_stored$on_right_click", bit).column("garage$can_be_stored$on_death$enabled", bit)
                .column("garage$can_be_stored$on_death$health", flt).column("garage$can_be_stored$on_exit", bit).column("garage$can_be_stored$on_purchase", bit)
                .column("destroy_on_exit$enabled", bit).column("destroy_on_exit$delay", intt).column("glue_to", str)
                .column("placement_override", str).column("buy_cost", flt)
                .column("spawn_cost", flt).column("build_cost", flt).column("angle$x", flt).column("angle$y", flt).column("angle$z", flt)
                .column("tracks$seat", str).column("tracks$yaw", "VARCHAR(50)").column("tracks$pitch", "VARCHAR(50)")
                .column("upgrade$item", str)
                .column("upgrade$message$success", str).column("upgrade$message$failure", str).column("broken", str)
                .column("appearance$small", bit).column("appearance$show_health", bit)
                .column("seats$amount", intt).column("seats$dummy_fallback", bit).column("sound$drive$frequency", intt).column("sound$drive$sound", str)
                .column("sound$idle$frequency", intt).column("sound$idle$sound", str).column("sound$horn", str)
                .column("sound$lock$toggle$to_locked", str).column("sound$lock$toggle$to_unlocked", str).column("sound$lock$locked", str)
                .column("effect$type", str).column("effect$offset$x", flt)
                .column("effect$offset$y", flt).column("effect$offset$z", flt).column("effect$amount", intt)
                .column("effect$extra", flt).column("effect$data", flt).column("effect$frequency", intt)
                .column("effect$hurt$type", str)
                .column("effect$hurt$offset$x", flt).column("effect$hurt$offset$y", flt).column("effect$hurt$offset$z", flt)
                .column("effect$hurt$amount_multiplier", flt)
                .column("effect$hurt$health_cutoff", flt).column("effect$hurt$extra", flt).column("effect$hurt$data", flt)
                .column("effect$hurt$frequency", intt)
                .column("effect$lock$toggle$to_locked$type", str).column("effect$lock$toggle$to_locked$offset$x", flt)
                .column("effect$lock$toggle$to_locked$offset$y", flt).column("effect$lock$toggle$to_locked$offset$z", flt)
                .column("effect$lock$toggle$to_locked$amount", intt).column("effect$lock$toggle$to_locked$extra", flt)
                .column("effect$lock$toggle$to_locked$data", flt)
                .column("effect$lock$toggle$to_unlocked$type", str).column("effect$lock$toggle$to_unlocked$offset$x", flt)
                .column("effect$lock$toggle$to_unlocked$offset$y", flt).column("effect$lock$toggle$to_unlocked$offset$z", flt)
                .column("effect$lock$toggle$to_unlocked$amount", intt).column("effect$lock$toggle$to_unlocked$extra", flt)
                .column("effect$lock$toggle$to_unlocked$data", flt)
                .column("fuel$item", str).column("fuel$show_status$enabled", bit).column("fuel$show_status$period", intt)
                .column("fuel$show_status$character", str)
                .column("fuel$solar_panels$enabled", bit).column("fuel$solar_panels$rate", flt).column("fuel$solar_panels$light", intt)
                .column("fuel$gas_station$rate", flt)
                .column("fuel$gas_station$offset", flt).column("fuel$gas_station$block", str).column("fuel$burn_time", intt).column("key_item", str)
                .column("damage", flt)
                .column("invulnerable$inFire", bit).column("invulnerable$lightningBolt", bit).column("invulnerable$onFire", bit).column("invulnerable$lava", bit)
                .column("invulnerable$hotFloor", bit).column("invulnerable$inWall", bit)
                .column("invulnerable$cramming", bit).column("invulnerable$drown", bit).column("invulnerable$cactus", bit).column("invulnerable$fall", bit)
                .column("invulnerable$fly", bit).column("invulnerable$flyIntoWall", bit)
                .column("invulnerable$generic", bit).column("invulnerable$magic", bit).column("invulnerable$wither", bit).column("invulnerable$anvil", bit)
                .column("invulnerable$fallingBlock", bit).column("invulnerable$dragonBreath", bit)
                .column("invulnerable$fireworks", bit).column("invulnerable$mob", bit).column("invulnerable$player", bit).column("invulnerable$arrow", bit)
                .column("invulnerable$thrown", bit).column("invulnerable$indirectMagic", bit)
                .column("invulnerable$thorns", bit).column("invulnerable$explosion", bit)
                .column("shield$health", flt).column("shield$regen_speed", flt)
                .column("shield$from$inFire", bit).column("shield$from$lightningBolt", bit).column("shield$from$onFire", bit).column("shield$from$lava", bit)
                .column("shield$from$hotFloor", bit).column("shield$from$inWall", bit)
                .column("shield$from$cramming", bit).column("shield$from$drown", bit).column("shield$from$cactus", bit).column("shield$from$fall", bit)
                .column("shield$from$fly", bit).column("shield$from$flyIntoWall", bit)
                .column("shield$from$generic", bit).column("shield$from$magic", bit).column("shield$from$wither", bit).column("shield$from$anvil", bit)
                .column("shield$from$fallingBlock", bit).column("shield$from$dragonBreath", bit)
                .column("shield$from$fireworks", bit).column("shield$from$mob", bit).column("shield$from$player", bit).column("shield$from$arrow", bit)
                .column("shield$from$thrown", bit).column("shield$from$indirectMagic", bit)
                .column("shield$from$thorns", bit).column("shield$from$explosion", bit)
                .column("move$gravity$use_custom", bit).column("move$gravity$custom", flt)
                .column("move$collide_with_mobs", bit)
                .column("move$turn$sensitivity", flt).column("move$turn$pitch$enabled", bit).column("move$turn$pitch$enabled_gravity", bit)
                .column("move$turn$pitch$offset", flt)
                .column("move$turn$pitch$gravity_cutoff", flt).column("move$turn$pitch$clamp$lower", flt).column("move$turn$pitch$clamp$upper", flt)
                .column("move$turn$pitch$clamp$gravity", flt)
                .column("move$turn$yaw_offset", flt)
                .column("move$climb", flt).column("move$float$enabled", bit).column("move$float$offset", flt)
                .column("move$normal$reverse_directions", bit).column("move$normal$max_acceleration", flt)
                .column("move$vertical$reverse_directions", bit).column("move$vertical$max_acceleration", flt)
                .column("move$strafe$enabled", bit).column("move$strafe$reverse_directions", bit).column("move$strafe$max_acceleration", flt)
                .column("move$multipliers$backwards", flt)
                .column("move$multipliers$in_air", flt).column("move$multipliers$in_water", flt).column("move$multipliers$on_land", flt)
                .column("move$multipliers$underwater", flt)
                .column("move$fly_multipliers$in_air", flt).column("move$fly_multipliers$in_water", flt).column("move$fly_multipliers$on_land", flt)
                .column("move$fly_multipliers$underwater", flt)
                .column("move$friction$in_air", flt).column("move$friction$in_water", flt).column("move$friction$underwater", flt);
    }

    /**
     * Uploads a vehicle or accessory file to MySQL.
     *
     * @param part file type of file, or null for a vehicle
     * @param file file this method will upload to MySQL
     */
    public static void pushToMySQL(EnumCarPart part, FileConfiguration file) throws SQLException {
        // A null part means a plain vehicle, which has a single table.
        String table = "vehicles";
        if (part != null) {
            // The table name comes from the last path segment of the part's directory. For
            // example, a dir ending in File.separator + "helmet" gives accessory_helmet, and side
            // tables add suffixes such as _seats.
            table = "accessory_" + part.dir.substring(part.dir.lastIndexOf(File.separator)+1);
        }

        // Every row in every table is tied to the configuration by this name, so nothing is
        // uploaded without it.
        String name = file.getString("name");
        if (name == null) {
            Main.error("File does not specify the 'name' property and cannot be uploaded to MySQL.");
            return;
        }

        // This insert for the main row collects columns during the second pass below and runs
        // last.
        InsertQuery query = new InsertQuery(table);
        // These three sections are stored as one row per seat, display entry or docking port in
        // their side tables, not as columns of the main row.
        for (String section : new String[]{"seats", "display", "docking_ports"}) {
            if (file.isConfigurationSection(section)) {
                // Keyed by "section.rowName", so all leaves of one seat, display entry or port
                // build up a single insert.
                Map<String, InsertQuery> rows = new HashMap<>();
                // getValues(true) walks the section deeply and returns paths relative to the
                // section, such as "offset.seat1.x".
                for (Map.Entry<String, Object> entry : file.getConfigurationSection(section).getValues(true).entrySet()) {
                    if (entry.getValue() == null) {
                        continue;
                    }
                    // Nested sections are skipped because their leaf values appear separately with
                    // their full paths.
                    if (file.getConfigurationSection(section).isConfigurationSection(entry.getKey())) {
                        continue;
                    }
                    // top-level settings of the section belong to the main table
                    if (entry.getKey().equals("amount") || entry.getKey().equals("default")
                            || entry.getKey().equals("dummy_fallback")) {
                        continue;
                    }
                    // Turns a path into a column name. For example, "offset.seat1.x" becomes
                    // "offset$seat1$x", and any "key" becomes "key_item".
                    String key = entry.getKey().replaceAll("\\.", "\\$").replaceAll("key", "key_item");
                    // Finds which row a leaf belongs to. For seats, "offset.seat1.x" splits on
                    // "seat" to give "seat1.x". For ports, "offset.port2.y" gives "port2.y". For
                    // display, the first segment of "red.locked" gives "red". Keys under seats and
                    // docking_ports are expected to contain "seat" or "port" followed by the id.
                    String rowName = "seats".equals(section)
                            ? "seat" + entry.getKey().split("seat")[1]
                            : "docking_ports".equals(section)
                            ? "port" + entry.getKey().split("port")[1]
                            : entry.getKey().substring(0, entry.getKey().indexOf("."));
                    // Cuts off anything after the id, so "seat1.x" becomes "seat1".
                    if (rowName.contains(".")) {
                        rowName = rowName.substring(0, rowName.indexOf("."));
                    }
                    // The first leaf of a row creates the insert for the _seats, _display or
                    // _docking table. That insert is seeded with the accessory name and with the
                    // identifier column (seat, display or port) that loadFromSQL later reads back.
                    if (!rows.containsKey(section+"."+rowName)) {
                        rows.put(section+"."+rowName, new InsertQuery(table+"_"+section.replaceAll("docking_ports", "docking")));
                        rows.get(section+"."+rowName).value("name", quote(name)).value(section.replaceAll("seats", "seat").replaceAll("docking_ports", "port"), quote(rowName));
                    }
                    // Removes the row id from the column name. For example, "offset$seat1$x"
                    // becomes "offset$x", and "steers$seat1" becomes "steers".
                    key = key.replace("$"+rowName, "").replace(rowName+"$", "");
                    // The key goes into the SQL text as a column name, so anything outside the
                    // allowed identifier characters is logged and skipped.
                    if (!isColumn(key)) {
                        Main.error("Unable to convert entry " + entry.getKey() + " to MySQL. Skipping.");
                        continue;
                    }
                    // A list is stored as one comma-joined string, which loadFromSQL splits again
                    // for cycle, ports, locked, unlocked and speed columns. An empty list adds no
                    // value, so the column keeps its null or default.
                    if (entry.getValue() instanceof List) {
                        StringBuilder sb = new StringBuilder();
                        for (Object o : (List<?>)entry.getValue()) {
                            sb.append(o.toString());
                            sb.append(",");
                        }
                        if (sb.length() > 0) {
                            rows.get(section+"."+rowName).value(key, quote(sb.substring(0, sb.length()-1)));
                        }
                    } else {
                        // A scalar is written through literal, so numbers and booleans go in
                        // unquoted and text and items go in quoted.
                        rows.get(section+"."+rowName).value(section.replaceAll("seats", "seat").replaceAll("docking_ports", "port"), quote(rowName)).value(key, literal(entry.getValue()));
                    }
                }
                // Each row runs asynchronously. A failure is only logged and does not stop the
                // other rows or the main insert.
                for (InsertQuery insertQuery : rows.values()) {
                    new Query(Main.sql, insertQuery.build()).executeUpdateAsync((res, e) -> {
                        if (e != null) {
                            Main.error("Unable to upload " + section + " for " + name + ".");
                        }
                    });
                }
            }
        }

        // Second pass over the whole file, again deep, for the main row and the two list types.
        for (Map.Entry<String, Object> entry : file.getValues(true).entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (file.isConfigurationSection(entry.getKey())) {
                continue;
            }
            try {
                // Same path-to-column mapping as for the sections. An exception anywhere in this
                // block skips only this entry.
                String key = entry.getKey().replaceAll("\\.", "\\$").replaceAll("key", "key_item");
                // Leaves already written to side tables are skipped. display.default, seats.amount
                // and seats.dummy_fallback still go through because they are main-table columns.
                if (entry.getKey().startsWith("display.") && !entry.getKey().startsWith("display.default")
                        || entry.getKey().startsWith("seats.") && !entry.getKey().startsWith("seats.amount") && !entry.getKey().startsWith("seats.dummy_fallback")
                        || entry.getKey().startsWith("docking_ports.")) {
                    continue;
                }
                // Each inspect element becomes its own _lists row with its position as list_index.
                // A null element is stored as an empty string so the positions stay in order. A
                // non-String element throws a ClassCastException, which the catch below logs.
                if (entry.getKey().equals("inspect")) {
                    List<?> kit = (List<?>) entry.getValue();
                    if (kit != null && !kit.isEmpty()) {
                        for (int i = 0; i < kit.size(); i++) {
                            InsertQuery query2 = new InsertQuery(table+"_lists");
                            query2.value("name", quote(name)).value("list_type", "'inspect'");
                            if (kit.get(i) != null) {
                                query2.value("list_index", String.valueOf(i)).value("value", quote((String)kit.get(i)));
                            } else {
                                query2.value("list_index", String.valueOf(i)).value("value", "''");
                            }
                            new Query(Main.sql, query2.build()).executeUpdateAsync((res, e) -> {
                                if (e != null) {
                                    Main.error("Unable to upload inspect list for " + name + ".");
                                }
                            });
                        }
                    }
                } else if (entry.getKey().equals("custom_inventory")) {
                    List<?> kit = (List<?>) entry.getValue();
                    if (kit != null && !kit.isEmpty()) {
                        InsertQuery query2 = new InsertQuery(table+"_lists");
                        query2.value("name", quote(name)).value("list_type", "'inventory'");
                        for (int i = 0; i < kit.size(); i++) {
                            ItemStack is = (ItemStack)kit.get(i);
                            // An empty slot becomes air with amount 0 so later slots keep their
                            // index. loadFromSQL turns that exact item back into null.
                            if (is == null) {
                                is = new ItemStack(Material.AIR, 0);
                            }
                            query2.value("list_index", String.valueOf(i)).value("value", quote(Main.nms.itemString(is)));
                            new Query(Main.sql, query2.build()).executeUpdateAsync((res, e) -> {
                                if (e != null) {
                                    Main.error("Unable to upload inventory list for " + name + ".");
                                }
                            });
                        }
                    }
                } else {
                    // Any other leaf becomes a column of the main row. Throwing here sends an
                    // invalid name to the catch, which logs it and skips the entry.
                    if (!isColumn(key)) {
                        throw new IllegalArgumentException(key);
                    }
                    query.value(key, literal(entry.getValue()));
                }
            } catch (Exception e) {
                Main.error("Unable to convert entry " + entry.getKey() + " (" + entry.getValue() + ") to MySQL. Skipping.");
            }
        }

        // The main row is sent last. On the vehicles table a duplicate name breaks the primary
        // key, which is the case the log message suggests.
        new Query(Main.sql, query.build()).executeUpdateAsync((res, e) -> {
            if (e != null) {
                Main.error("Unable to upload " + name + ". Maybe it already exists?");
            }
        });
    }

    /**
     * Wraps text as a MySQL string literal by doubling backslashes and single quotes. For example,
     * it's becomes 'it''s', and a\b becomes 'a\\b'.
     */
    private static String quote(String text) {
        return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * Numbers and booleans are written bare. true and false are MySQL keywords for 1 and 0, which
     * suits the BIT(1) columns. Items are serialized first and then quoted like any other text.
     */
    private static String literal(Object value) {
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return quote(value instanceof ItemStack ? Main.nms.itemString((ItemStack) value) : value.toString());
    }

    /**
     * Only letters, digits, "_" and "$" pass. For example, "offset$x" passes, while "my key" and
     * "a;b" fail.
     */
    private static boolean isColumn(String key) {
        return key.matches("[A-Za-z0-9_$]+");
    }

    /**
     * Finds all vehicles and accessories on MySQL and sideloads them as configurations
     */
    public static void loadFromSQL() throws SQLException {
        // Runs asynchronously. A null result means the query failed, and this callback then
        // returns without logging anything.
        new Query(Main.sql, "SELECT * FROM vehicles").executeQueryAsync((res, e) -> {
            if (res == null) {
                return;
            }
            try {
                // Counts the rows read, for the log line below.
                int i = 0;
                while (res.next()) {
                    i++;
                    ResultSetMetaData rsmd = res.getMetaData();
                    FileConfiguration file = new YamlConfiguration();
                    // JDBC columns are numbered from 1. Each "$" in a column name becomes "."
                    // again, so stock$helmet is restored as stock.helmet.
                    for (int j = 1; j <= rsmd.getColumnCount(); j++) {
                        if (res.getObject(j) == null) {
                            continue;
                        }
                        // Strings in the serialized item format are turned back into ItemStacks.
                        // Every other value is set as the raw JDBC object.
                        if (res.getString(j).startsWith("{id:\"minecraft:")) {
                            file.set(rsmd.getColumnName(j).replaceAll("\\$", "."), Main.nms.stringItem(res.getString(j)));
                        } else {
                            file.set(rsmd.getColumnName(j).replaceAll("\\$", "."), res.getObject(j));
                        }
                    }
                    // Each row becomes a separate configuration registered under its name column.
                    VehicleManager.sideload(res.getString("name"), file);
                }
                res.close();
                if (i > 0) {
                    Main.log("Cloud vehicles have landed; " + i + " stock MySQL vehicles loaded from MySQL.");
                }
            } catch (SQLException e2) {
                Main.error("Unable to iterate SQL vehicle.");
            }
        });
        // Each part's main table is queried asynchronously. The side-table queries below then run
        // synchronously inside that callback, once for each main row.
        for (EnumCarPart part : EnumCarPart.values()) {
            // Builds the same table name that pushToMySQL uses for this part.
            String table = "accessory_"+part.dir.substring(part.dir.lastIndexOf(File.separator)+1);
            new Query(Main.sql, "SELECT * FROM "+table).executeQueryAsync((res, e) -> {
                if (res == null) {
                    if(e != null) {
                        Main.error("Unable to get main SQL for '" + table + "'.");
                    }
                    return;
                }
                try {
                    while (res.next()) {
                        String name = res.getString("name");
                        Query query2 = null;
                        Query query3 = null;
                        Query query4 = null;
                        Query query5 = null;
                        try {
                            // Parameter binding keeps the name out of the SQL text. The table name
                            // is built from the part and is not user input.
                            query2 = new Query(Main.sql, "SELECT * FROM " + table + "_lists WHERE name = ?");
                            query2.setParameter(1, name);
                        } catch (Exception e2) {
                            Main.error("Unable to get data from MySQL. Timeout?");
                        }
                        ResultSet res2 = query2 == null ? null : query2.executeQuery();

                        FileConfiguration file = new YamlConfiguration();
                        if (res2 != null) {
                            // Rebuilds each list by list_type. The stored 'inventory' type is
                            // renamed to custom_inventory, the config key it was written from.
                            Map<String, List<Object>> lists = new HashMap<>();
                            while (res2.next()) {
                                if (res2.getObject("value") == null) {
                                    continue;
                                }
                                String type = res2.getString("list_type").replace("inventory", "custom_inventory");
                                if (!lists.containsKey(type)) {
                                    lists.put(type, new ArrayList<>());
                                }
                                List<Object> list = lists.get(type);
                                int index = res2.getInt("list_index");
                                String value = res2.getString("value");
                                // Pads the list with nulls up to the index, so rows can arrive in
                                // any order. For example, index 3 on an empty list adds four nulls
                                // and then sets slot 3.
                                while (list.size() < index+1) {
                                    list.add(list.size(), null);
                                }
                                // Serialized items become ItemStacks again, and other values stay
                                // strings. An inventory list therefore holds air items for empty
                                // slots, because only the VARCHAR column path below maps air back
                                // to null.
                                list.set(index, value.startsWith("{id:\"minecraft:") ? Main.nms.stringItem(value) : value);
                                lists.put(type, list);
                            }
                            for (Map.Entry<String, List<Object>> entry : lists.entrySet()) {
                                file.set(entry.getKey(), entry.getValue());
                            }
                            res2.close();
                        }

                        try {
                            query3 = new Query(Main.sql, "SELECT * FROM " + table + "_display WHERE name = ?");
                            query3.setParameter(1, name);
                        } catch (Exception e2) {
                            Main.error("Unable to get data from MySQL. Timeout?");
                        }

                        try {
                            query4 = new Query(Main.sql, "SELECT * FROM " + table + "_seats WHERE name = ?");
                            query4.setParameter(1, name);
                        } catch (Exception e2) {
                            Main.error("Unable to get data from MySQL. Timeout?");
                        }
                        try {
                            query5 = new Query(Main.sql, "SELECT * FROM " + table + "_docking WHERE name = ?");
                            query5.setParameter(1, name);
                        } catch (Exception e2) {
                            Main.error("Unable to get data from MySQL. Timeout?");
                        }

                        // The three side queries run one after another on this thread, and a query
                        // that could not be prepared leaves its result null.
                        ResultSet res3 = query3 == null ? null : query3.executeQuery();
                        ResultSet res4 = query4 == null ? null : query4.executeQuery();
                        ResultSet res5 = query5 == null ? null : query5.executeQuery();

                        // the main row (index 3) is already positioned and is read exactly once
                        ResultSet[] sets = {res3, res4, res5, res};
                        for (int sq = 0; sq < sets.length; sq++) {
                            ResultSet set = sets[sq];
                            String section = "";
                            if (set == null) {
                                continue;
                            }
                            ResultSetMetaData rsmd = set.getMetaData();
                            // For the main row (sq 3), next() is not called because the outer loop
                            // already moved res to the current row. The break at the end of the
                            // body makes that row read once.
                            while ((sq == 3) || set.next()) {
                                switch (sq) {
                                    case 0:
                                        // Each display row is placed under display.<value of its
                                        // display column>, for example display.red.locked.
                                        section = "display."+set.getString("display")+".";
                                        break;
                                    case 1:
                                        section = "seats.";
                                        break;
                                    case 2:
                                        section = "docking_ports.";
                                        break;
                                }
                                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                                    if (set.getObject(i) == null) {
                                        continue;
                                    }
                                    String key = rsmd.getColumnName(i).replaceAll("key_item", "key").replaceAll("\\$", ".");
                                    // Identifier columns are left out so they don't become
                                    // settings. The main row keeps its "name", because that is a
                                    // real setting of the accessory.
                                    if ((sq == 3 || !"name".equals(key)) && !"seat".equals(key) && !"port".equals(key) && !"display".equals(key)) {
                                        if (sq == 1) {
                                            try {
                                                // Puts the seat key back where pushToMySQL took it
                                                // out. For example, with seat "seat1", "offset.x"
                                                // becomes "offset.seat1.x", and "steers" becomes
                                                // "steers.seat1". Both then end up under "seats.".
                                                Matcher seatmatch = Pattern.compile("(.*?\\.)(yaw.*$|x|y|z|action|boost_duration|boost|cooldown|cycle|ports|gun|click|sneak|infinite_ammo|pitch.*$|size|title)").matcher(key);
                                                if (seatmatch.find()) {
                                                    key = seatmatch.group(1)+set.getString("seat")+ "." + seatmatch.group(2);
                                                } else {
                                                    key = key+"."+set.getString("seat");
                                                }
                                            } catch (Exception e2) {
                                                Main.error("Unexpected seat data for '" + key + "'!");
                                            }
                                        } else if (sq == 2) {
                                            try {
                                                // The same restoration for ports: with port "port2",
                                                // "range.y" becomes "range.port2.y", and "flexible"
                                                // becomes "flexible.port2".
                                                Matcher seatmatch = Pattern.compile("(.*?\\.)(x|y|z)").matcher(key);
                                                if (seatmatch.find()) {
                                                    key = seatmatch.group(1)+set.getString("port")+ "." + seatmatch.group(2);
                                                } else {
                                                    key = key+"."+set.getString("port");
                                                }
                                            } catch (Exception e2) {
                                                Main.error("Unexpected seat data for '" + key + "'!");
                                            }
                                        }
                                        // The config value type is chosen from the JDBC column
                                        // type. BIT gives a boolean, INTEGER gives an int, and
                                        // every floating or decimal type is read as a float. Any
                                        // other type is only logged and left out.
                                        switch (rsmd.getColumnType(i)) {
                                            case Types.BIT:
                                                file.set(section + key, set.getBoolean(i));
                                                break;
                                            case Types.INTEGER:
                                                file.set(section + key, set.getInt(i));
                                                break;
                                            case Types.REAL:
                                            case Types.DOUBLE:
                                            case Types.FLOAT:
                                            case Types.DECIMAL:
                                                file.set(section + key, set.getFloat(i));
                                                break;
                                            case Types.VARCHAR:
                                                if (set.getString(i).startsWith("{id:\"minecraft:")) {
                                                    ItemStack is = Main.nms.stringItem(set.getString(i));
                                                    // The air item with amount 0 written for an empty
                                                    // slot is turned back into null.
                                                    file.set(section + key, is.equals(new ItemStack(Material.AIR, 0)) ? null : is);
                                                } else if (rsmd.getColumnName(i).endsWith("$cycle")) {
                                                    List<Integer> ints = new ArrayList<>();
                                                    for (String number : set.getString(i).split(",")) {
                                                        ints.add(Integer.parseInt(number));
                                                    }
                                                    file.set(section + key, ints);
                                                } else if ("locked".equals(rsmd.getColumnName(i))
                                                        || "unlocked".equals(rsmd.getColumnName(i))
                                                        || "speed".equals(rsmd.getColumnName(i))
                                                        || rsmd.getColumnName(i).endsWith("$ports")) {
                                                    // These columns hold comma-joined lists that are
                                                    // split back into string lists. For example, "a,b"
                                                    // becomes [a, b].
                                                    ArrayList<String> list = new ArrayList<>(Arrays.asList(set.getString(i).split(",")));
                                                    file.set(section + key, list);
                                                } else {
                                                    file.set(section + key, set.getString(i));
                                                }
                                                break;
                                            default:
                                                Main.error("Didn't expect type of column '" + rsmd.getColumnName(i) + "' (" + rsmd.getColumnType(i) + ")!");
                                                break;
                                        }
                                    }
                                }
                                if (sq == 3) {
                                    break;
                                }
                            }
                            // Side result sets are closed once read. The main set stays open
                            // because the outer loop is still iterating it.
                            if (set != res) {
                                set.close();
                            }
                        }

                        // Hands the merged configuration over only after the main row and all
                        // three side tables are in it.
                        AddonManager.sideload(part, name, file);

                        // On the last row, getRow equals the number of rows read, which is used as
                        // the count of loaded add-ons.
                        if (res.isLast()) {
                            Main.log("Cloud add-ons parsed; " + res.getRow() + " " + part.toString().replaceAll("_", " ") + " add-ons loaded from MySQL.");
                        }
                    }
                    res.close();
                } catch (SQLException e2) {
                    Main.error("Unable to get SQL lists, displays or seats for " + table + "'.");
                } catch (NumberFormatException nfe) {
                    Main.error("Expected to find a number in SQL data and found something else instead!");
                }
            });
        }
    }
}
