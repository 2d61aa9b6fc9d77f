// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin; StandinPluginManager calls init() before onLoad/onEnable.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.Out;
import standin.StandinPluginManager;

public abstract class JavaPlugin implements Plugin {
    private boolean isEnabled;
    private Server server;
    private File file;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private FileConfiguration newConfig;
    private File configFile;
    private Logger logger;

    /**
     * Does nothing, so every field stays null until init runs; Bukkit's constructor instead throws
     * unless the class was loaded by its own plugin class loader, which then initialises the
     * plugin.
     */
    public JavaPlugin() {}

    // Called once by the plugin manager: file is the plugin's jar or classes directory.
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader classLoader) {
        this.server = server;
        this.file = file;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = Out.logger(description.getName());
    }

    public final File getDataFolder() { return dataFolder; }

    public final Server getServer() { return server; }

    public final boolean isEnabled() { return isEnabled; }

    protected File getFile() { return file; }

    public final PluginDescriptionFile getDescription() { return description; }

    protected final ClassLoader getClassLoader() { return classLoader; }

    public final String getName() { return description.getName(); }

    public Logger getLogger() { return logger; }

    public FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defConfigStream = getResource("config.yml");
        if (defConfigStream != null) newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defConfigStream, StandardCharsets.UTF_8)));
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, ex);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.equals("")) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        File outFile = new File(dataFolder, resourcePath);
        outFile.getParentFile().mkdirs();
        try (InputStream input = in) {
            if (!outFile.exists() || replace) {
                try (OutputStream out = Files.newOutputStream(outFile.toPath())) {
                    byte[] buf = new byte[4096];
                    for (int len; (len = input.read(buf)) > 0; ) out.write(buf, 0, len);
                }
            } else {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    // Reads from the plugin's own jar or classes directory, not from the parent loaders.
    public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        try {
            URL url = file.isDirectory() ? (new File(file, filename).isFile() ? new File(file, filename).toURI().toURL() : null)
                    : new URL("jar:" + file.toURI().toURL() + "!/" + filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    public PluginCommand getCommand(String name) {
        PluginCommand command = ((StandinPluginManager) server.getPluginManager()).getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /**
     * Public here, where Bukkit's is protected.
     */
    public final void setEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            if (isEnabled) onEnable();
            else onDisable();
        }
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    public void onLoad() {}

    public void onDisable() {}

    public void onEnable() {}

    @Override
    public String toString() { return description.getFullName(); }
}
