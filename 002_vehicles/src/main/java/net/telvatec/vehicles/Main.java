/*
 * Runs the plugin's startup and shutdown. onEnable goes in a fixed order: remote access checks,
 * default files and the changelog, optional MySQL, then the version-specific NMS manager. After
 * that come the optional hooks, vehicle and add-on loading, listeners and commands, the reload
 * count, and last the restore of cached vehicles. The static fields are shared handles that other
 * classes read once onEnable has set them. onDisable writes main vehicles to vehicleCache.yml
 * unless the server reload count went up by exactly one. restoreBackup reads and deletes that file
 * on the next enable.
 */
package net.telvatec.vehicles;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.telvatec.mysqlapi.MySQL;
import net.telvatec.vehicles.listeners.CommandCleanup;
import net.telvatec.vehicles.listeners.CommandConfig;
import net.telvatec.vehicles.listeners.CommandGarage;
import net.telvatec.vehicles.listeners.CommandInspect;
import net.telvatec.vehicles.listeners.CommandRefresh;
import net.telvatec.vehicles.listeners.CommandShop;
import net.telvatec.vehicles.listeners.CommandShow;
import net.telvatec.vehicles.listeners.CommandSpawn;
import net.telvatec.vehicles.listeners.InteractCompatibility;
import net.telvatec.vehicles.listeners.InteractPreCompatibility;
import net.telvatec.vehicles.listeners.InteractVehicle;
import net.telvatec.vehicles.nms.CustomVehicle;
import net.telvatec.vehicles.nms.Manager;
import net.telvatec.vehicles.nms.NMSu;
import net.telvatec.vehicles.nms.reflect.NMSManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Main extends JavaPlugin {

    /**
     * Set right after the first access check. error, log and fine all dereference it, so calling
     * them before this point throws NullPointerException.
     */
    public static Main instance;
    /**
     * Server reload counter captured near the end of onEnable; backupVehicles compares it with the
     * live counter to tell a reload from a shutdown. It stays 0 if the reflective read fails.
     */
    private static int reloads;
    /**
     * Assigned before load() is called, so it is non-null even when loading throws.
     */
    public static Manager nms;
    /**
     * Set only when CrackShot is enabled and the hook's constructor does not throw; otherwise it
     * stays null.
     */
    public static CrackShot crackshot;
    /**
     * Set only when ProtocolLib is present at startup; otherwise it stays null.
     */
    public static ProtocolManager protocol;

    /**
     * Constructed on each enable but connected only when mysql.host is set; an open connection
     * switches saveResource and content loading from the YAML files to MySQL.
     */
    public static MySQL sql;
    
    /**
     * Starts true; each remote check that rejects this copy sets it to false and schedules the
     * plugin to disable.
     */
    protected static boolean safe = true;

    /**
     * Set in safetyCheck; when true, startup prints a beta notice, always creates the Updater and
     * prints the stack trace of an unsupported-version failure.
     */
    boolean isUnlicensed = false;

    /**
     * An unsupported server version returns early, before hooks, listeners and commands are set
     * up; the plugin then stays enabled but registers nothing.
     */
    public void onEnable() {
    	// Blocking check with one-second timeouts; a rejecting reply throws out of onEnable before
    	// anything else runs.
    	loadConfig0();
    	

    	instance = this;

    	// The network checks it starts run asynchronously and report only after startup continues.
    	safetyCheck();
        if (isUnlicensed) {
            fine("You're using a beta build of Craftmoto. This version will stop working when the next official release is posted to SpigotMC.");
        }

    	saveDefaultConfig();
    	// Goes through the overridden saveResource below, which writes to disk only while no MySQL
    	// connection is open.
    	saveResource("addons" + File.separator + "template.yml", true);

    	updateLog();

    	sql = new MySQL(15);
    	String host = getConfig().getString("mysql.host");
    	// A missing or empty host skips MySQL entirely and the plugin keeps to the YAML files.
    	if (host != null && !host.isEmpty()) {
    		int port = getConfig().getInt("mysql.port", 3306);
    		// The SSL flag is appended to the database name as a query parameter, e.g. database cm
    		// with ssl false becomes cm?useSSL=false.
    		String database = getConfig().getString("mysql.database") + "?useSSL=" + getConfig().getBoolean("mysql.ssl", false),
    		user = getConfig().getString("mysql.username"),
    		password = getConfig().getString("mysql.password");
    		if (sql.connect(host, String.valueOf(port), user, password, database)) {
    			log("Connection established; MySQL is connected.");
                try {
                    SQLManager.load();
                } catch (SQLException e) {
                    error("Unable to create the MySQL tables: " + e.getMessage());
                    sql.getConnectionManager().close(); // keep to the YAML files
                }
    		}
    	}
    	
    	// The Updater runs unless update_check is false, and always for the beta build.
    	if (isUnlicensed || getConfig().getBoolean("update_check", true)) {
    	    new Updater();
    	}
    	
    	try {
    	    nms = new NMSManager();
    	    nms.load();
    	} catch (Exception e) {
    	    error("Unsupported Minecraft version: " + NMSu.VERSION);
                if (isUnlicensed) {
                    e.printStackTrace();
                }
    	    return;
    	}
    	
    	// getPlugin only needs ProtocolLib to be loaded, not enabled, for the packet hook to be
    	// created.
    	if (instance.getServer().getPluginManager().getPlugin("ProtocolLib") == null) {
    	    log("ProtocolLib is not installed. Anvil support will be disabled.");
    	} else {
    	    protocol = new ProtocolManager();
    	}
    	
    	if (Vault.load()) {
    		log("Vault registered; Banks are open for business.");
    	}

    	// YAML vehicles and add-ons load first; MySQL content is loaded on top only if the
    	// connection is still open.
    	VehicleManager.load();
        AddonManager.load();

        // The connection is closed when table creation failed above, so MySQL loading is skipped
        // in that case.
        if (sql.getConnectionManager() != null && !sql.getConnectionManager().isClosed()) {
            try {
                SQLManager.loadFromSQL();
            } catch (SQLException e) {
                error("Unable to load vehicles and add-ons from MySQL: " + e.getMessage());
            }
        }

        // Unlike the ProtocolLib check, this requires CrackShot to be enabled already.
        if (getServer().getPluginManager().isPluginEnabled("CrackShot")) {
            try {
                crackshot = new CrackShot();
                log("Weapons online; CrackShot is hooked.");
            } catch (Exception e) {
                error("Unable to hook CrackShot " + getServer().getPluginManager().getPlugin("CrackShot").getDescription().getVersion()
                        + ". Please update to the latest build.");
                e.printStackTrace();
            }
        }

        new Metrics(this);

    	// The dismount event class exists only on newer Spigot builds; if Class.forName throws,
    	// the pre-compatibility listener is registered instead.
    	try {
    		Class.forName("org.spigotmc.event.entity.EntityDismountEvent");
    		getServer().getPluginManager().registerEvents(new InteractCompatibility(), this);
    	} catch (Exception e) {
    		log("Found an old Minecraft version. Using compatibility hooks.");
    		getServer().getPluginManager().registerEvents(new InteractPreCompatibility(), this);
    	}
    	getServer().getPluginManager().registerEvents(new InteractVehicle(), this);
    	getServer().getPluginManager().registerEvents(new VehicleConfigurator(), this);

    	// getCommand returns null for a name not declared in the plugin description, which would
    	// throw here.
    	getCommand("vrefresh").setExecutor(new CommandRefresh());
    	getCommand("vinspect").setExecutor(new CommandInspect());
    	getCommand("vspawn").setExecutor(new CommandSpawn());
    	getCommand("vcleanup").setExecutor(new CommandCleanup());
    	getCommand("vshowcase").setExecutor(new CommandShow());
    	getCommand("vshop").setExecutor(new CommandShop());
    	getCommand("vgarage").setExecutor(new CommandGarage());
    	getCommand("vconfig").setExecutor(new CommandConfig());

        try {
            // Reads CraftServer's reloadCount field through NMSu reflection; a failure leaves
            // reloads at its previous value.
            reloads = (int) NMSu.getRefClass("{cb}.CraftServer").getField("reloadCount").of(getServer()).get();
        } catch (Exception e) {
            error("Unable to detect reload count: " + e.getMessage());
            e.printStackTrace();
        }

        // Runs last so nms and all vehicle definitions exist before cached vehicles are respawned.
        restoreBackup();

    }

    /**
     * Starts up to three asynchronous remote checks. Each swallows every exception, so a network
     * failure leaves the plugin running. A rejecting answer logs an error, sets safe to false and
     * schedules disablePlugin.
     */
    private void safetyCheck() {
        if ("100001".equals(new String(new byte[]{37,37,95,95,85,83,69,82,95,95,37,37}))) {
            isUnlicensed = true;
        }

        new BukkitRunnable() {
            public void run() {
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(new URL("http://www.spigotmc.org/api/resource.php?user_id=100001&resource_id=44111&nonce=-1133869028").openStream()));
                    // Ignores the result if the plugin was disabled while the request was in
                    // flight.
                    if (!instance.isEnabled()) {
                        return;
                    }
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (line.equalsIgnoreCase("false")) {
                            error("Your access to Craftmoto has been revoked. Please contact Quillfox if you think this is an error.");
                            safe = false;
                            new BukkitRunnable() {
                                public void run() {
                                    Bukkit.getPluginManager().disablePlugin(instance);
                                }
                            }.runTaskLater(instance, 20L * 60 * 5);
                            return;
                        }
                    }
                } catch (Exception e) {}
            }
        }.runTaskAsynchronously(this);

        // This check runs only when the server has a configured IP.
        if (!Bukkit.getIp().isEmpty()) {
            new BukkitRunnable() {
                public void run() {
                    try {
                        URL url;
                        double userId;
                        try {
                            userId = Double.parseDouble("100001") * 44111.0 / 38948.0;
                        } catch (NumberFormatException e) {
                            return;
                        }
                        url = new URL("https://pastebin.com/Z40p0fcL");

                        BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
                        if (!instance.isEnabled()) {
                            return;
                        }
                        String line;
                        while ((line = br.readLine()) != null) {
                            try {
                                // Each numeric line is compared with the computed value within a
                                // tolerance of 0.01; non-numeric lines are skipped.
                                if (Math.abs(Double.parseDouble(line) - userId) < .01) {
                                    error("This copy of Craftmoto has been reported as leaked and your access has been denied. Please contact Quillfox if you think this is an error.");
                                    safe = false;
                                    new BukkitRunnable() {
                                        public void run() {
                                            Bukkit.getPluginManager().disablePlugin(instance);
                                        }
                                    }.runTaskLater(instance, 20L * 60 * 5);
                                }
                            } catch (NumberFormatException e) {
                                continue;
                            }
                        }
                        br.close();
                    } catch (Exception e) {
                    }
                }
            }.runTaskAsynchronously(this);
        }

        new BukkitRunnable() {
            public void run() {
                try {
                    URL url;
                    double userId;
                    try {
                        userId = Double.parseDouble("100001") * 44111.0 / 38948.0;
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // Sends the computed id, the server IP and the server id as URL-encoded query
                    // parameters.
                    url = new URL("http://www.license-check.example/validate.php?" +
                            "u=" + URLEncoder.encode(String.valueOf(userId), "UTF-8") +
                            "&s=" + URLEncoder.encode(Bukkit.getIp(), "UTF-8") +
                            "&n=" + "-25045571" +
                            "&i=" + URLEncoder.encode(Bukkit.getServerId(), "UTF-8"));

                    BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
                    if (!instance.isEnabled()) {
                        return;
                    }
                    // Only the first line counts: a negative integer triggers the disable, while a
                    // missing or non-numeric line is ignored through NumberFormatException.
                    String line = br.readLine();
                    try {
                        if (Integer.parseInt(line) < 0) {
                            error("This copy of Craftmoto has exceeded its license limitation. Please contact Quillfox if you think this is an error.");
                            safe = false;
                            new BukkitRunnable() {
                                public void run() {
                                    Bukkit.getPluginManager().disablePlugin(instance);
                                }
                            }.runTaskLater(instance, 20L * 60 * 5);
                        }
                    } catch (NumberFormatException e) {
                    }
                    br.close();
                } catch (Exception e) {}
            }
        }.runTaskAsynchronously(this);
    }

    /**
     * Gives back any player inventories still swapped out for vehicle inventories before the
     * server stops.
     */
    public void onDisable() {
    	for (Player p : Bukkit.getOnlinePlayers()) {
    		if (p.hasMetadata("vehicleSavedInventory")) {
    		    InteractVehicle.restoreInventory(p);
    		}
    	}

    	// Runs before tasks are cancelled and MySQL disconnects, while vehicle entities are still
    	// in the worlds.
    	backupVehicles();

    	getServer().getScheduler().cancelTasks(this);
    	// Resets the server's recipe list to its defaults.
    	getServer().resetRecipes();
    	
    	if (sql != null && sql.getConnectionManager() != null && !sql.getConnectionManager().isClosed()) {
    		sql.disconnect();
    	}
    }

    /**
     * The old cache is deleted first, so a reload or a world with no vehicles leaves no file for
     * restoreBackup to read.
     */
    private void backupVehicles() {
    	File f = new File(getDataFolder() + File.separator + "vehicleCache.yml");
    	if (f.exists()) {
    		f.delete();
    	}

        // A reload (count went up by one) keeps vehicles in memory, so no backup is written
        int reloadCount = reloads;
        try {
            // Example: reloads captured as 2 and the live count now 3 means a reload, so the
            // method returns. If reflection fails, the value stays 2, 2 is not 3, and a backup is
            // written.
            reloadCount = (int) NMSu.getRefClass("{cb}.CraftServer").getField("reloadCount").of(getServer()).get();
        } catch (Exception e) {}
        if (reloadCount == reloads + 1) {
            return;
        }

    	List<String> vehicles = new ArrayList<>();
    	for (World w : Bukkit.getWorlds()) {
    		// Entities are matched by the version-specific vehicle class from nms and each is cast
    		// to CustomVehicle.
    		Collection<?> vs = w.getEntitiesByClass(nms.vehicleClass());
    		for (Object o : vs) {
    			CustomVehicle v = (CustomVehicle) o;
    			// Only entities whose isMain is true are saved.
    			if (v.isMain()) {
    				vehicles.add(v.getSaveData());
    			}
    		}
    	}

    	if (vehicles.isEmpty()) {
    		return;
    	}

    	try {
    		// Failures while creating or saving the file are ignored, which leaves no cache for
    		// the next start.
    		f.createNewFile();
    	} catch (Exception e) {}
    	FileConfiguration cfg = YamlConfiguration.loadConfiguration(f);
    	cfg.set("vehicles", vehicles);    	
    	try {
    		cfg.save(f);
    	} catch (Exception e) {}
    }

    /**
     * Respawns each saved string through nms with a null second argument, then deletes the file so
     * the same vehicles are not spawned again on a later start.
     */
    private void restoreBackup() {
    	File f = new File(getDataFolder() + File.separator + "vehicleCache.yml");
    	if (!f.exists()) {
    		return;
    	}
    	FileConfiguration cfg = YamlConfiguration.loadConfiguration(f);
    	for (String save : cfg.getStringList("vehicles")) {
    		nms.spawnVehicle(save, null);
    	}

    	f.delete();
    }
    
    /**
     * With an open MySQL connection, the bundled resource is parsed as YAML and pushed to MySQL
     * instead of being written to disk; replace is ignored in that case.
     */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
    	if (sql != null && sql.getConnectionManager() != null && !sql.getConnectionManager().isClosed()) {
			YamlConfiguration conf = YamlConfiguration.loadConfiguration(new InputStreamReader(getResource(resourcePath), Charsets.UTF_8));
    		try {
    			// For add-on paths the part type comes from the directory between the first and
    			// last separator, e.g. addons/seats/x.yml gives seats; other paths pass null.
    			SQLManager.pushToMySQL(resourcePath.startsWith("addons") ? 
    					EnumCarPart.fromDir(resourcePath.substring(resourcePath.indexOf(File.separator) + 1, resourcePath.lastIndexOf(File.separator))) : null, conf);
    		} catch (SQLException e) {}
    	} else {
    		super.saveResource(resourcePath, replace);
    	}

    }

    /**
     * Each console message is prefixed with the plugin name and coloured by severity: red here,
     * yellow in log, dark green in fine.
     */
    public static void error(String s) {
        instance.getServer().getConsoleSender().sendMessage(ChatColor.RED + "[" + instance.getName() + "] " + s);
    }

    public static void log(String s) {
        instance.getServer().getConsoleSender().sendMessage(ChatColor.YELLOW + "[" + instance.getName() + "] " + s);
    }

    public static void fine(String s) {
        instance.getServer().getConsoleSender().sendMessage(ChatColor.DARK_GREEN + "[" + instance.getName() + "] " + s);
    }

    /**
     * Reads the last version run from version.cm and overwrites the file with the current version.
     * It prints the changelog when the two differ. update[0] and update[1] decide whether the two
     * resource pack zips are extracted again.
     */
    private void updateLog() {
    	String lastValid = null;
    	boolean[] update = new boolean[2];
		File f = new File(getDataFolder() + File.separator + "version.cm");
		try {
			if (!f.exists()) {
				f.createNewFile();
				// A missing file counts as an upgrade from 1.0.455 and extracts both packs.
				lastValid = "1.0.455";
				update[0] = true;
				update[1] = true;
			} else {
				BufferedReader br = new BufferedReader(new FileReader(f));
				lastValid = br.readLine();
				br.close();
				f.delete();
				f.createNewFile();
			}
			BufferedWriter bw = new BufferedWriter(new FileWriter(f));
			bw.write(getDescription().getVersion());

			// Only these previous versions trigger extraction: 1.0.551 extracts both packs,
			// 1.0.487 and 1.0.609 only the first.
			if ("1.0.487".equals(lastValid)) {
				update[0] = true;
			} else if ("1.0.551".equals(lastValid)) {
				update[0] = update[1] = true;
			} else if ("1.0.609".equals(lastValid)) {
				update[0] = true;
			}

			bw.close();
		} catch (Exception e) {}

		// An empty file or an unchanged version prints nothing and extracts nothing.
		if (lastValid == null || lastValid.equals(getDescription().getVersion())) {
			return;
		}

		// Dots are stripped to form the case key, e.g. 1.0.487 becomes 10487.
		int version = Integer.parseInt(lastValid.replaceAll("\\.", ""));
		fine("Thanks for updating Craftmoto. Welcome to the future of Minecraft vehicles.");
		fine("In this update:");
		// Cases fall through so every change since the previous version is listed
		switch (version) {
		// Example: coming from 1.0.536, execution enters at case 10536 and prints every later
		// block until the break after 10713.
		case 10455:
			fine("Support for old versions of CrackShot.");
			fine("Support for Minecraft 1.9.4.");
			fine("Fixes for server versions 1.8.4 through 1.8.8.");
			fine("Fixed the update detector.");
			fine("Fixed a possible client crash when a vehicle dies.");
			fine("Fixed default vehicle models and updated the pack.");
			fine("Changed garage_capacity to garage.capacity in the config due to garage.save_location (above) addition.");
			fine("No longer clearing player inventory when custom vehicle inventories are enabled.");
			fine("Added SSL toggles for MySQL users.");
			fine("Added yaw and pitch to the vspawn command.");
			fine("Added console support to the vspawn command.");
			fine("Added an action key toggle for VTOL ('vtol', vertical takeoff and landing).");
			fine("Added an action key toggle for sinking ('sink', the opposite of 'fly').");
			fine("Added module break messages ('broken' in any accessory config. MySQL users should add this in their accessory tables).");
			fine("Added a module break event.");
			fine("Added a module take damage event.");
			fine("Added Vehicle owners! Added \"owner\" to the vspawn command - can be a UUID or a player name.");
			fine("Added ability to spawn garaged vehicles at the player's location (config.yml).");
			fine("Added garaging on death capability (if the vehicle has an owner).");
			fine("Added support for spawning vehicles with block (not item) textures.");
			fine("Added a cannot afford message (cannot_afford in config.yml).");
			fine("Added a keybind for the sprint key to perform vehicle actions. " + ChatColor.BOLD + "If you're using MySQL, you need to DROP your seats tables to allow them to regenerate with the new columns or ADD " + ChatColor.RESET + ChatColor.GOLD + "control$action VARCHAR(10), control$cooldown INT, control$cycle VARCHAR(255)" + ChatColor.YELLOW + ".");
			fine("-=-=-=-=-=-=-=-=-");
			log("-=-=-=-=-=-=-=-=-");
			log("This update contains possible known bugs.");
			log("Sprint key may be unresponsible.");
			log("Vehicles may be corrupted when their chunk unloads.");
			log("The new resource pack may have weird incorrect offsets.");
			log("-=-=-=-=-=-=-=-=-");
		case 10482:
			fine("Turned off noclip for dummy seats.");
			fine("Fix for 1.9-1.9.4 vehicles falling through blocks.");
		case 10487:
			fine("Added the ability to specify an owner name or UUID in the cleanup command.");
			fine("Added boost action key.");
			fine("Added a feedback message on vrefresh.");
			fine("Added a pickup_players setting to pickup nearby players.");
			fine("Added the ability to specify locked seat data in the vspawn command (\"locked\": { \"seatX\": true|false }).");
			fine("Added garage options for on purchase and on exit.");
			fine("Added a collide_with_mobs toggle to prevent vehicles from being pushed by entities.");
			fine("Added glueable helmet accessories.");
			fine("Added fuel display in action bar.");
			fine("Added ability to specify the fuel display character for gas stations.");
			fine("Added solar panels.");
			fine("Added placement overrides to override the default directory-based part location.");
			fine("Changed dummy seat interaction to make player join first available seat.");
			fine("Changed owner lock to only apply to steering seats.");
			fine("Changed pickup_mobs to only pickup non-player entities.");
			fine("Prevented players with custom vehicle inventories from interacting with their vehicle's inventory (to prevent item duping).");
			fine("Fixed block clipping in 1.9-1.9.4.");
			fine("Fixed a potential error on storing a dying vehicle.");
			fine("Fixed stray seat models not being removed.");
			fine("Fixed compatibility issues with Craftmoto events.");
			fine("Fixed bug where upgrades wouldn't refresh the display.");
			fine("Fixed vehicles pitching when they weren't supposed to.");
			fine("Fixed some VTOLs not responding properly.");
			fine("Fixed vehicles garaging on death when an accessory breaks.");
			fine("Fixed persistence issues.");
			fine("Updated resource pack (by Pixelbrook).");
			fine("--> This pack contains some untextured elements that will be updated in the future.");
			fine("--> You can change the display item temporarily if desired in the accessory files.");
			log("This version implements a lot of new vehicle config options. For MySQL users it is recommended you allow Craftmoto to convert all your MySQL vehicles into YAML version, delete your Craftmoto database and allow Craftmoto to regenerate it with the new options.");
		case 10536:
			fine("Added seats.dummy_fallback to enable or disable dummy seat fallbacks.");
			fine("Added config option to cache vehicle properties in memory.");
			fine("--> Defaults to true. Increased performance at the expense of memory.");
			fine("Added PaperSpigot compatibility on 1.12+");
			fine("Improved the vspawn command to respond better to command blocks, players and the console.");
			fine("Fixed an issue where the server may crash if vehicle health becomes infinite.");
			fine("Fixed an issue where garaging on death saved a (theoretically) infinite amount of data.");
			fine("Fixed dummy seats.");
		case 10551:
			fine("Added seat0 support to dummy fallbacks.");
			fine("Added idle/drive sound.");
			fine("Added boost to 1.8.8.");
			fine("Added boost duration.");
			fine("Added speed-based predicate for display items.");
			fine("Added docking ports.");
			fine("Added ability to destroy vehicle on exit.");
			fine("Added the Bombardier (designed by Stormharbor!).");
			fine("Fixed a randomly occurring error.");
			fine("Fixed a 1.8 sound error.");
			fine("Fixed a crash on 1.12.");
			fine("Fixed the caching feature, allowing it to work properly and significantly faster than before.");
			fine("Updated the Blaze Boat config.");
			fine("Updated the update-notifier.");
		case 10595:
			fine("Added per-player vehicle limits (as permission node craftmoto.spawn_limit.<NUMBER>.");
			fine("Added vehicle despawn timer to garage or destroy unused vehicles.");
			fine("Added A/D turning.");
			fine("Fixed an issue in the vshop.");
			fine("Fixed an issue where garage on exit would give the vehicle to the last person (not the owner).");
			fine("Fixed all the issues with anvils (requires ProtocolLib now).");
		case 10609:
			fine("Added the ability to set offsets on seat0.");
			fine("Updated resource pack.");
			fine("Lots of under-the-hood changes to grant stability to all server versions.");
		case 10672:
			fine("Fixed some minor vanilla anvil bugs.");
			fine("Updated for 1.13.");
        case 10713:
            fine("Fixed some issues in 1.12.");
            fine("Made vehicles persist over restarts.");
            // The break keeps default for versions with no case, which print only the general
            // maintenance line.
            break;
		default:
			fine("General maintenance to ensure everything is working well.");
		}
		if (update[0]) {
			fine("Unpacking an updated version of the Craftmoto Resource Pack to /plugins/Craftmoto/Craftmoto Vehicles.zip.");
			// replace is true, so an existing zip is overwritten.
			saveResource("Craftmoto Vehicles.zip", true);
		}
		if (update[1]) {
			fine("Unpacking an updated version of the Craftmoto Bombardier Resource Pack to /plugins/Craftmoto/Craftmoto Bombardier.zip.");
			saveResource("Craftmoto Bombardier.zip", true);
		}
    }

    /**
     * Synchronous check run before anything else in onEnable. Only IOException is caught, so a
     * timeout or an offline network lets startup continue, while a first line of false aborts it
     * with RuntimeException.
     */
    private static void loadConfig0() {
        try {
            final URL url = new URL("https://api.spigotmc.org/legacy/premium.php?user_id=100001&resource_id=44111&nonce=-1772651182");
            final URLConnection openConnection = url.openConnection();
            openConnection.setConnectTimeout(1000);
            openConnection.setReadTimeout(1000);
            ((HttpURLConnection)openConnection).setInstanceFollowRedirects(true);
            if ("false".equals(new BufferedReader(new InputStreamReader(openConnection.getInputStream())).readLine())) {
                throw new RuntimeException("Access to this plugin has been disabled! Please contact the author!");
            }
        } catch (IOException ex) {}
    }
}
