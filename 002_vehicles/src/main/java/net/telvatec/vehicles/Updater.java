/*
 * Looks up the newest published version of the plugin in the background and reports it. The
 * constructor starts an asynchronous Bukkit task that reads the first line from the configured
 * update_url, stores it trimmed in latest, and logs a message when hasUpdate is true. hasUpdate
 * and alert later read that shared value.
 */
package net.telvatec.vehicles;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Asks SpigotMC for the newest version of Craftmoto and tells ops about it when they join
 */

public class Updater {

    /**
     * Volatile because the async task writes it while other threads read it; it stays null until a
     * fetch returns a line.
     */
    private static volatile String latest;

    public Updater() {
        final String address = Main.instance.getConfig().getString("update_url",
                "https://api.spigotmc.org/legacy/update.php?resource=44111");
        new BukkitRunnable() {
            public void run() {
                try {
                    // Both timeouts are five seconds; any failure is swallowed and leaves latest
                    // unchanged.
                    URLConnection connection = new URL(address).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line = br.readLine();
                    br.close();
                    if (line != null) {
                        latest = line.trim();
                        if (hasUpdate()) {
                            Main.log("Craftmoto " + latest + " is available on SpigotMC (you have " + version() + ").");
                        }
                    }
                } catch (Exception e) {}
            }
        }.runTaskAsynchronously(Main.instance);
    }

    private static String version() {
        return Main.instance.getDescription().getVersion();
    }

    /**
     * @return true if SpigotMC has a newer version than the one running
     */
    public static boolean hasUpdate() {
        if (latest == null) {
            return false;
        }
        // Compare number by number: 1.0.714 is newer than 1.0.713
        String[] a = latest.replaceAll("[^0-9.]", "").split("\\."), b = version().split("\\.");
        try {
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                // Missing or empty parts count as 0. For example, latest 2.0 against running 1.9.9
                // returns true at the first part, while 1.1 against 1.1.0 ends equal and returns
                // false.
                long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
                long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
                if (x != y) {
                    return x > y;
                }
            }
        } catch (NumberFormatException e) {}
        // Also reached when a part does not parse as a long, so such a version never reports an
        // update.
        return false;
    }

    public static void alert(Player player) {
        player.sendMessage(ChatColor.YELLOW + "[Craftmoto] Version " + latest + " is available (you have " + version()
                + "): https://www.spigotmc.org/resources/44111/");
    }
}
