// Stand-in for Bukkit's org.bukkit.configuration.MemorySection: a '.'-separated tree of values; the root's defaults answer missing paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    protected MemorySection() {
        this.root = (FileConfiguration) this;
        this.parent = null;
        this.path = "";
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.parent = parent;
        this.path = path;
        this.root = (FileConfiguration) parent.getRoot();
        this.fullPath = parent.getCurrentPath().isEmpty() ? path : parent.getCurrentPath() + "." + path;
    }

    /**
     * Keys from the defaults are never included here; Bukkit adds them first when the root's
     * copyDefaults option is on.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        collect(this, "", deep, result, null);
        return result;
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        collect(this, "", deep, null, result);
        return result;
    }

    private static void collect(MemorySection section, String prefix, boolean deep, Set<String> keys, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            String key = prefix + e.getKey();
            if (keys != null) keys.add(key);
            if (values != null) values.put(key, e.getValue());
            if (deep && e.getValue() instanceof MemorySection) collect((MemorySection) e.getValue(), key + ".", true, keys, values);
        }
    }

    public boolean contains(String path) { return get(path) != null; }

    /**
     * The root's copyDefaults option is not consulted; in Bukkit, with that option on, isSet
     * answers like contains and so counts defaults.
     */
    public boolean isSet(String path) { return get(path, null) != null; }

    public String getCurrentPath() { return fullPath; }

    public String getName() { return path; }

    public ConfigurationSection getRoot() { return root; }

    public ConfigurationSection getParent() { return parent; }

    protected Object getDefault(String path) {
        FileConfiguration defaults = root.getDefaults();
        return defaults == null || defaults == root ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    public Object get(String path) { return get(path, getDefault(path)); }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        int i1 = -1, i2;
        // The separator is always '.' in this stub; Bukkit reads it from the root's options, where
        // '.' is only the default.
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            // Steps only through sections already stored in this map; Bukkit steps through
            // getConfigurationSection, which also creates an empty section here when a step exists
            // only in the defaults.
            Object next = section.map.get(path.substring(i2, i1));
            if (!(next instanceof MemorySection)) return def;
            section = (MemorySection) next;
        }
        Object result = section.map.get(path.substring(i2));
        return result == null ? def : result;
    }

    public void set(String path, Object value) {
        MemorySection section = this;
        int i1 = -1, i2;
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            Object next = section.map.get(node);
            if (!(next instanceof MemorySection)) {
                if (value == null) return;
                next = section.createSection(node);
            }
            section = (MemorySection) next;
        }
        String key = path.substring(i2);
        if (value == null) section.map.remove(key);
        else section.map.put(key, value);
    }

    public ConfigurationSection createSection(String path) {
        MemorySection section = this;
        int i1 = -1, i2;
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            Object next = section.map.get(node);
            section = (MemorySection) (next instanceof MemorySection ? next : section.createSection(node));
        }
        String key = path.substring(i2);
        MemorySection result = new MemorySection(section, key);
        section.map.put(key, result);
        return result;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (e.getValue() instanceof Map) section.createSection(e.getKey().toString(), (Map<?, ?>) e.getValue());
            else section.set(e.getKey().toString(), e.getValue());
        }
        return section;
    }

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    public boolean isString(String path) { return get(path) instanceof String; }

    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    public int getInt(String path, int def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).intValue() : def;
    }

    public boolean isInt(String path) { return get(path) instanceof Integer; }

    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean ? (Boolean) def : false);
    }

    public boolean getBoolean(String path, boolean def) {
        Object val = get(path, def);
        return val instanceof Boolean ? (Boolean) val : def;
    }

    public boolean isBoolean(String path) { return get(path) instanceof Boolean; }

    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number ? ((Number) def).doubleValue() : 0);
    }

    public double getDouble(String path, double def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).doubleValue() : def;
    }

    public boolean isDouble(String path) { return get(path) instanceof Double; }

    public long getLong(String path) {
        Object def = getDefault(path);
        return getLong(path, def instanceof Number ? ((Number) def).longValue() : 0);
    }

    public long getLong(String path, long def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).longValue() : def;
    }

    public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List ? (List<?>) def : null);
    }

    public List<?> getList(String path, List<?> def) {
        Object val = get(path, def);
        return val instanceof List ? (List<?>) val : def;
    }

    public boolean isList(String path) { return get(path) instanceof List; }

    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list == null) return result;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) result.add(String.valueOf(o));
        }
        return result;
    }

    public ItemStack getItemStack(String path) {
        Object def = getDefault(path);
        return getItemStack(path, def instanceof ItemStack ? (ItemStack) def : null);
    }

    public ItemStack getItemStack(String path, ItemStack def) {
        Object val = get(path, def);
        return val instanceof ItemStack ? (ItemStack) val : def;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) return val instanceof ConfigurationSection ? (ConfigurationSection) val : null;
        val = get(path, getDefault(path));
        return val instanceof ConfigurationSection ? createSection(path) : null;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + root.getClass().getSimpleName() + "']";
    }
}
