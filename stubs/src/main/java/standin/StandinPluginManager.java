// The stand-in's PluginManager (Bukkit's SimplePluginManager + JavaPluginLoader + SimpleCommandMap): plugins, events, commands, permissions.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

public class StandinPluginManager implements PluginManager {
    private final Server server;
    private final Logger log = Out.logger(null);
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Plugin> lookupNames = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> knownCommands = new ConcurrentHashMap<>();
    private final Map<String, PermissionDefault> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Boolean>> permissionChildren = new ConcurrentHashMap<>();
    private final List<PluginLoader> loaders = new CopyOnWriteArrayList<>();
    // Where a plugin loaded from a classes directory keeps its data (plugins/<name>); loadPlugins(dir) sets it to dir.
    public volatile File pluginsFolder = new File("plugins");

    public StandinPluginManager(Server server) { this.server = server; }

    public List<Plugin> loadPlugins(File dir) {
        // A path that is not a directory makes listFiles return null and yields an empty list,
        // where Bukkit's loadPlugins throws. Jars load in sorted file-name order, not in
        // dependency order.
        pluginsFolder = dir;
        List<Plugin> result = new ArrayList<>();
        File[] files = dir.listFiles((d, name) -> name.endsWith(".jar"));
        if (files == null) return result;
        Arrays.sort(files);
        for (File file : files) {
            try {
                result.add(loadPlugin(file));
            } catch (Throwable ex) {
                log.log(Level.SEVERE, "Could not load '" + file.getPath() + "' in folder '" + dir.getPath() + "'", ex);
            }
        }
        return result;
    }

    // Loads a plugin jar or classes directory (each in its own class loader), initialises it and calls onLoad().
    public Plugin loadPlugin(File file) throws InvalidPluginException {
        // Neither a missing depend entry nor a data folder path that is a plain file is rejected
        // here, though Bukkit's loader throws for both at load time; missing dependencies are only
        // logged later by enablePlugins.
        PluginDescriptionFile description;
        try (InputStream in = file.isDirectory() ? new java.io.FileInputStream(new File(file, "plugin.yml")) : null;
             JarFile jar = file.isDirectory() ? null : new JarFile(file)) {
            InputStream stream = in;
            if (jar != null) {
                if (jar.getJarEntry("plugin.yml") == null) throw new InvalidPluginException("Jar does not contain plugin.yml");
                stream = jar.getInputStream(jar.getJarEntry("plugin.yml"));
            }
            description = new PluginDescriptionFile(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (InvalidPluginException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new InvalidPluginException("Cannot read plugin.yml of " + file, ex);
        }
        if (getPlugin(description.getName()) != null) {
            throw new InvalidPluginException("Ambiguous plugin name `" + description.getName() + "'");
        }
        File dataFolder = new File(file.isDirectory() ? pluginsFolder : file.getParentFile(), description.getName());
        JavaPlugin plugin;
        try {
            PluginLoader loader = new PluginLoader(file.toURI().toURL());
            Class<?> main = Class.forName(description.getMain(), true, loader);
            plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            plugin.init(server, description, dataFolder, file, loader);
            loaders.add(loader);
        } catch (ClassNotFoundException ex) {
            throw new InvalidPluginException("Cannot find main class `" + description.getMain() + "'", ex);
        } catch (ClassCastException ex) {
            throw new InvalidPluginException("main class `" + description.getMain() + "' does not extend JavaPlugin", ex);
        } catch (Throwable ex) {
            throw new InvalidPluginException("Cannot load " + file, ex);
        }
        plugins.add(plugin);
        lookupNames.put(description.getName(), plugin);
        plugin.getLogger().info("Loading " + description.getFullName());
        try {
            plugin.onLoad();
        } catch (Throwable ex) {
            log.log(Level.SEVERE, ex.getMessage() + " initializing " + description.getFullName() + " (Is it up to date?)", ex);
        }
        return plugin;
    }

    // Enables the loaded plugins, each after the (soft) dependencies it has among them.
    public void enablePlugins() {
        // Only direct dependencies are checked: if A depends on B and B's own dependency is
        // absent, B is dropped but A is still enabled, whereas in Bukkit B never loads and A then
        // fails too.
        List<Plugin> todo = new ArrayList<>(plugins);
        for (Plugin p : new ArrayList<>(todo)) {
            for (String dep : p.getDescription().getDepend()) {
                if (getPlugin(dep) == null) {
                    log.log(Level.SEVERE, "Could not load '" + p.getName() + "': Unknown dependency " + dep);
                    todo.remove(p);
                }
            }
        }
        while (!todo.isEmpty()) {
            Plugin next = null;
            for (Plugin p : todo) {
                boolean ready = true;
                List<String> deps = new ArrayList<>(p.getDescription().getDepend());
                deps.addAll(p.getDescription().getSoftDepend());
                for (String dep : deps) {
                    Plugin d = getPlugin(dep);
                    if (d != null && todo.contains(d)) ready = false;
                }
                if (ready) {
                    next = p;
                    break;
                }
            }
            if (next == null) next = todo.get(0);
            todo.remove(next);
            enablePlugin(next);
        }
    }

    public void disablePlugins() {
        List<Plugin> list = new ArrayList<>(plugins);
        Collections.reverse(list);
        for (Plugin p : list) disablePlugin(p);
    }

    /**
     * Exact lookup; Bukkit's getPlugin first turns spaces in the name into underscores.
     */
    public Plugin getPlugin(String name) { return lookupNames.get(name); }

    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    public boolean isPluginEnabled(String name) { return isPluginEnabled(getPlugin(name)); }

    public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugins.contains(plugin) && plugin.isEnabled(); }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        PluginDescriptionFile d = plugin.getDescription();
        registerCommands(plugin);
        for (Map.Entry<String, Map<String, Object>> e : d.getPermissions().entrySet()) {
            String node = e.getKey().toLowerCase(Locale.ENGLISH);
            Object def = e.getValue().get("default");
            // An unknown default value falls back to OP here, while Bukkit's permission loader
            // throws for it. A node declared again by a later plugin just overwrites the earlier
            // entry.
            PermissionDefault pd = def == null ? null : PermissionDefault.getByName(def.toString());
            permissionDefaults.put(node, pd == null ? PermissionDefault.OP : pd);
            Object children = e.getValue().get("children");
            if (children instanceof Map) {
                Map<String, Boolean> map = new LinkedHashMap<>();
                for (Map.Entry<?, ?> c : ((Map<?, ?>) children).entrySet()) {
                    map.put(c.getKey().toString().toLowerCase(Locale.ENGLISH), !Boolean.FALSE.equals(c.getValue()));
                }
                permissionChildren.put(node, map);
            }
        }
        plugin.getLogger().info("Enabling " + d.getFullName());
        // No PluginEnableEvent is fired after enabling, unlike Bukkit.
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable ex) {
            log.log(Level.SEVERE, "Error occurred while enabling " + d.getFullName() + " (Is it up to date?)", ex);
        }
    }

    public void disablePlugin(Plugin plugin) {
        // No PluginDisableEvent is fired, messenger channels are left alone, and the plugin's
        // class loader stays in loaders, so other plugins can still find its classes; Bukkit's
        // loader drops it on disable.
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable ex) {
            log.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
        }
        try {
            server.getScheduler().cancelTasks(plugin);
        } catch (Throwable ex) {
            log.log(Level.SEVERE, "Error occurred (in the plugin loader) while cancelling tasks for " + plugin.getDescription().getFullName(), ex);
        }
        try {
            server.getServicesManager().unregisterAll(plugin);
        } catch (Throwable ex) {
            log.log(Level.SEVERE, "Error occurred (in the plugin loader) while unregistering services for " + plugin.getDescription().getFullName(), ex);
        }
        HandlerList.unregisterAll(plugin);
    }

    // ---- commands (plugin.yml `commands:`) ----

    private void registerCommands(Plugin plugin) {
        String prefix = plugin.getName().toLowerCase(Locale.ENGLISH) + ":";
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
            String name = e.getKey().toLowerCase(Locale.ENGLISH);
            if (knownCommands.get(prefix + name) != null) continue;
            Map<String, Object> data = e.getValue();
            PluginCommand command = new PluginCommand(name, plugin);
            if (data.get("description") != null) command.setDescription(data.get("description").toString());
            if (data.get("usage") != null) command.setUsage(data.get("usage").toString());
            if (data.get("permission") != null) command.setPermission(data.get("permission").toString());
            if (data.get("permission-message") != null) command.setPermissionMessage(data.get("permission-message").toString());
            List<String> aliases = new ArrayList<>();
            Object a = data.get("aliases");
            if (a instanceof List) for (Object o : (List<?>) a) aliases.add(o.toString().toLowerCase(Locale.ENGLISH));
            else if (a != null) aliases.add(a.toString().toLowerCase(Locale.ENGLISH));
            command.setAliases(aliases);
            knownCommands.put(prefix + name, command);
            // Bare labels and aliases keep whichever command took them first; in Bukkit's command
            // map a plugin's main label replaces an alias already registered under that name, and
            // only an existing main label keeps it.
            knownCommands.putIfAbsent(name, command);
            for (String alias : aliases) {
                knownCommands.put(prefix + alias, command);
                knownCommands.putIfAbsent(alias, command);
            }
        }
    }

    public PluginCommand getPluginCommand(String name) { return knownCommands.get(name.toLowerCase(Locale.ENGLISH)); }

    // Runs one command line (without '/'); false when there is no such command.
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) return false;
        String label = parts[0].toLowerCase(Locale.ENGLISH);
        PluginCommand target = knownCommands.get(label);
        if (target == null) return false;
        // Failures are caught here, logged and reported to the sender, whereas Bukkit's command
        // map rethrows them as a CommandException.
        try {
            target.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable ex) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            log.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + target, ex);
        }
        return true;
    }

    // ---- permissions (plugin.yml `permissions:`) ----

    // The plugin.yml default of a node for an op or non-op (children of a granted parent too), null if undeclared.
    public Boolean getPermissionDefault(String name, boolean op) {
        String node = name.toLowerCase(Locale.ENGLISH);
        PermissionDefault d = permissionDefaults.get(node);
        if (d != null) return d.getValue(op);
        // Only direct children of a declared node are searched; Bukkit also follows the children
        // of those children.
        for (Map.Entry<String, Map<String, Boolean>> e : permissionChildren.entrySet()) {
            Boolean child = e.getValue().get(node);
            PermissionDefault parent = permissionDefaults.get(e.getKey());
            if (child != null && parent != null && parent.getValue(op)) return child;
        }
        return null;
    }

    // ---- events ----

    public void callEvent(Event event) {
        // An asynchronous event is fired without Bukkit's checks, which throw
        // IllegalStateException when it is called from the main thread or while holding this lock.
        if (event.isAsynchronous()) fireEvent(event);
        else synchronized (this) {
            fireEvent(event);
        }
    }

    private void fireEvent(Event event) {
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                log.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + registration.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods;
        try {
            methods = new HashSet<>(Arrays.asList(listener.getClass().getMethods()));
            methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        } catch (NoClassDefFoundError e) {
            plugin.getLogger().severe("Plugin " + plugin.getDescription().getFullName() + " has failed to register events for " + listener.getClass() + " because " + e.getMessage() + " does not exist.");
            return;
        }
        for (Method method : methods) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?> checkClass;
            if (method.getParameterTypes().length != 1 || !Event.class.isAssignableFrom(checkClass = method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = checkClass.asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (l, event) -> {
                try {
                    if (!eventClass.isAssignableFrom(event.getClass())) return;
                    method.invoke(l, event);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            getEventListeners(eventClass).register(new RegisteredListener(listener, executor, eh.priority(), plugin, eh.ignoreCancelled()));
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + event + " while not enabled");
        getEventListeners(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    private HandlerList getEventListeners(Class<? extends Event> type) {
        try {
            Method method = getRegistrationClass(type).getDeclaredMethod("getHandlerList");
            method.setAccessible(true);
            return (HandlerList) method.invoke(null);
        } catch (IllegalPluginAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalPluginAccessException(e.toString());
        }
    }

    // The class in the event's chain that declares a static getHandlerList(), as Bukkit requires.
    private Class<? extends Event> getRegistrationClass(Class<? extends Event> clazz) {
        try {
            clazz.getDeclaredMethod("getHandlerList");
            return clazz;
        } catch (NoSuchMethodException e) {
            Class<?> superclass = clazz.getSuperclass();
            if (superclass != null && !superclass.equals(Event.class) && Event.class.isAssignableFrom(superclass)) {
                return getRegistrationClass(superclass.asSubclass(Event.class));
            }
            throw new IllegalPluginAccessException("Unable to find handler list for event " + clazz.getName() + ". Static getHandlerList method required!");
        }
    }

    // A plugin's class loader; classes it lacks may come from the other plugins, as in Bukkit.
    private final class PluginLoader extends URLClassLoader {
        PluginLoader(URL url) { super(new URL[] {url}, StandinPluginManager.class.getClassLoader()); }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            return findClass(name, true);
        }

        Class<?> findClass(String name, boolean global) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException e) {
                if (global) {
                    for (PluginLoader other : loaders) {
                        if (other == this) continue;
                        try {
                            return other.findClass(name, false);
                        } catch (ClassNotFoundException ignored) {
                            // try the next plugin
                        }
                    }
                }
                throw e;
            }
        }
    }
}
