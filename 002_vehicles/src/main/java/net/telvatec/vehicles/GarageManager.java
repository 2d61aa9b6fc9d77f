/*
 * Loads and changes per-player vehicle garages. A garage lives in a YAML file under the plugin's
 * garages folder, or in a MySQL garages table while the SQL connection is open. getGarage builds a
 * Garage from the active store and hands it to a GarageCallback. store wraps that callback to
 * check capacity before appending a vehicle's save data. Garage writes each change to its
 * in-memory config and then to an SQL row or the file. Spawn and garage limits grow through
 * consecutive numbered permissions held by online players.
 */
package net.telvatec.vehicles;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.telvatec.mysqlapi.queries.DeleteQuery;
import net.telvatec.mysqlapi.queries.InsertQuery;
import net.telvatec.mysqlapi.queries.Query;
import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;

public class GarageManager {

    public static void getGarage(OfflinePlayer player, GarageCallback callback) {
        getGarage(player.getUniqueId(), callback);
    }

    /**
     * The store is chosen on each call. File mode runs the callback before returning. SQL mode
     * returns at once and runs the callback later from the query's completion handler. A file that
     * fails to load is only logged.
     */
    public static void getGarage(final UUID uuid, final GarageCallback callback) {
        if (Main.sql == null || Main.sql.getConnectionManager() == null || Main.sql.getConnectionManager().isClosed()) {
            // Load garage from file
            File garageFile = new File(Main.instance.getDataFolder() + File.separator + "garages");
            // Creates the folder and an empty file on first use, so a new player starts with an
            // empty garage.
            if (!garageFile.exists()) garageFile.mkdirs();
            garageFile = new File(garageFile + File.separator + uuid.toString() + ".yml");
            if (!garageFile.exists()) try {
                garageFile.createNewFile();
            } catch (Exception e) {
                /* ignored */
            }

            try {
                callback.garage = new Garage(uuid, YamlConfiguration.loadConfiguration(garageFile));
                callback.call();
            } catch (Exception e) {
                Main.error("Unable to get the contents of a garage file: " + e.getMessage());
            }
        } else try {
            // Load garage from the MySQL database
            new Query(Main.sql, "SELECT * FROM garages WHERE uuid = '" + uuid.toString() + "'")
                    .executeQueryAsync((result, ex) -> {
                        if (result != null) {
                            try {
                                FileConfiguration garageConfig = new YamlConfiguration();

                                // Each row holds one vehicle's save data. The rows are gathered
                                // into the same vehicles list the file format uses, so Garage
                                // reads both stores alike.
                                List<String> vehicleData = new ArrayList<>();
                                while (result.next()) vehicleData.add(result.getString("vehicle"));
                                garageConfig.set("vehicles", vehicleData);

                                callback.garage = new Garage(uuid, garageConfig);
                                callback.call();
                            } catch (SQLException e) {
                                Main.error("Unable to parse garage for " + uuid.toString() + ": " + e.getMessage() + ".");
                                callback.fail();
                            }
                        } else {
                            Main.error("Unable to parse garage for unknown garage " + uuid.toString() + ".");
                            callback.fail();
                        }
                    });
        } catch (SQLException e) {
            Main.error("Unable to get the garage of " + uuid.toString() + " from MySQL: " + e.getMessage() + ".");
            callback.fail();
        }
    }

    public static boolean store(OfflinePlayer player, String trigger, CustomVehicle vehicle, GarageCallback callback) {
        return store(player.getUniqueId(), trigger, vehicle, callback);
    }

    /**
     * Returns false only when the add-on setting for a non-empty trigger resolves to false. True
     * means the request was queued, not that the vehicle was stored, because capacity is checked
     * later in the callback.
     */
    public static boolean store(UUID uuid, final String trigger, final CustomVehicle vehicle,
                                final GarageCallback callback) {
        // For the death trigger the flag sits under on_death.enabled, because on_death also holds
        // the health fraction read below.
        if (!trigger.isEmpty() && !AddonManager.combine(vehicle, "garage.can_be_stored.on_" + trigger +
                ("death".equals(trigger) ? ".enabled" : ""), false, false, AddonManager.OR_C)) return false;

        // The despawnTest marker stays on the entity for the whole lookup and is removed in both
        // call and fail.
        vehicle.getBukkit().setMetadata("despawnTest", new FixedMetadataValue(Main.instance, true));
        getGarage(uuid, new GarageCallback() {
            @Override
            public void call() {
                vehicle.getBukkit().removeMetadata("despawnTest", Main.instance);
                // Purchases skip the capacity check. Capacity is asked with the current count as
                // limit, so a permission numbered exactly that count allows one more vehicle. When
                // the garage is full, nothing is stored and the caller's callback never runs.
                if ("purchase".equals(trigger) || garage.getStoredVehicles() < garage.getCapacity(garage.getStoredVehicles())) {
                    if ("death".equals(trigger)) {
                        double health = AddonManager.combine(vehicle, "garage.can_be_stored.on_death.health", 0,
                                0, AddonManager.SUM_C).doubleValue();
                        // A summed fraction of 0 (the default) or above 1 means full health. A sum
                        // of 0.5 restores half of max health.
                        if (health == 0 || health > 1.0) health = 1.0;
                        LivingEntity mob = (LivingEntity) vehicle.getBukkit();
                        mob.setHealth(mob.getMaxHealth() * health);
                    }
                    garage.store(vehicle);
                    callback.garage = garage;
                    callback.call();
                }
            }

            @Override
            public void fail() {
                vehicle.getBukkit().removeMetadata("despawnTest", Main.instance);
            }
        });
        return true;
    }

    /**
     * Returns the highest number in an unbroken run of craftmoto.spawn_limit.N permissions,
     * starting at the configured spawn_limit (default 9). Offline players get the configured
     * value. Example with base 9, limit 20 and permissions 9, 10 and 11: the loop raises
     * current_limit to 12 and returns 11.
     */
    public static int getWorldLimit(UUID uuid, int limit) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        int current_limit = Main.instance.getConfig().getInt("spawn_limit", 9);

        if (player == null || player.getPlayer() == null) return current_limit;
        Player p = player.getPlayer();

        if (p.hasPermission("craftmoto.spawn_limit." + limit)) return limit + 1;

        boolean raised = false;
        // i and current_limit advance together, so each step tests the value being passed. A
        // current_limit already above limit is returned as it stands.
        for (int i = current_limit; p.hasPermission("craftmoto.spawn_limit." + i); i++)
            if (current_limit > limit) return current_limit;
            else {
                current_limit++;
                raised = true;
            }
        // The loop ends one past the last granted number, and raised undoes that. With no granted
        // number the base is returned unchanged.
        return current_limit - (raised ? 1 : 0);
    }

    /**
     * The vehicles string list in config is the source for both counts and data. Each change also
     * goes to SQL or to the file.
     */
    public static class Garage {

        private final FileConfiguration config;
        private final UUID uuid;

        public Garage(UUID uuid, FileConfiguration config) {
            this.config = config;
            this.uuid = uuid;
        }

        // Escapes a value for use inside a single-quoted SQL string literal
        private static String escape(String value) {
            // Example: it's becomes it''s.
            return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
        }

        /**
         * The save data is appended to a copy of the list, so the config and the SQL row get the
         * same string.
         */
        private void store(CustomVehicle vehicle) {
            List<String> vehicles = new ArrayList<>(getVehicleData());
            String toSave = vehicle.getSaveData();
            vehicles.add(toSave);
            config.set("vehicles", vehicles);

            if (Main.sql != null && Main.sql.getConnectionManager() != null &&
                    !Main.sql.getConnectionManager().isClosed())
                try {
                    new Query(Main.sql, new InsertQuery("garages").value("uuid", "'" + uuid.toString() + "'")
                            .value("vehicle", "'" + escape(toSave) + "'").build()).executeUpdate();
                } catch (SQLException e) {
                    Main.error("Unable to store a vehicle!");
                    e.printStackTrace();
                }
            try {
                // save writes only in file mode. In SQL mode the inserted row is the lasting copy.
                save();
            } catch (Exception e) {
                Main.error("Unable to store a vehicle!");
            }
        }

        public int getStoredVehicles() {
            return getVehicleData().size();
        }

        /**
         * Same permission walk as getWorldLimit, using garage.capacity (default 9) and
         * craftmoto.garage.N.
         */
        public int getCapacity(int limit) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
            int current_limit = Main.instance.getConfig().getInt("garage.capacity", 9);

            if (player == null || player.getPlayer() == null) return current_limit;
            Player p = player.getPlayer();

            if (p.hasPermission("craftmoto.garage." + limit)) return limit + 1;

            boolean raised = false;
            for (int i = current_limit; p.hasPermission("craftmoto.garage." + i); i++)
                if (current_limit > limit) return current_limit;
                else {
                    current_limit++;
                    raised = true;
                }
            return current_limit - (raised ? 1 : 0);
        }

        public List<String> getVehicleData() {
            return config.getStringList("vehicles");
        }

        public void save() throws IOException {
            if (Main.sql == null || Main.sql.getConnectionManager() == null ||
                    Main.sql.getConnectionManager().isClosed()) {
                File garageFile = new File(Main.instance.getDataFolder() + File.separator + "garages" +
                        File.separator + uuid.toString() + ".yml");
                config.save(garageFile);
            }
        }

        /**
         * Only the first equal entry leaves the list, and nothing happens when the data isn't
         * present. The SQL delete matches both the uuid and the escaped data.
         */
        public void remove(String vehicleData) {
            List<String> vehicles = new ArrayList<>(getVehicleData());
            if (vehicles.remove(vehicleData)) {
                config.set("vehicles", vehicles);

                if (Main.sql != null && Main.sql.getConnectionManager() != null &&
                        !Main.sql.getConnectionManager().isClosed())
                    try {
                        new Query(Main.sql, new DeleteQuery("garages").where("uuid = '" + uuid.toString() + "'")
                                .and("vehicle = '" + escape(vehicleData) + "'").build()).executeUpdate();
                    } catch (SQLException e) {
                        Main.error("Unable to remove a vehicle from a garage!");
                        e.printStackTrace();
                    }

                try {
                    save();
                } catch (Exception e) {
                    Main.error("Unable to remove a vehicle from a garage!");
                }
            }
        }

    }

    /**
     * Callers subclass this. garage is set before call() runs, and fail() does nothing by default.
     */
    public static abstract class GarageCallback {
        public Garage garage;

        public abstract void call();

        // Runs instead of call() when the garage can't be read
        public void fail() {
        }
    }

}
