// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration (snakeyaml; maps with "==" are serialised objects).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static final java.util.logging.Logger LOG = standin.Out.logger(null);

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        // Indent is fixed at 2 here, whereas Bukkit's YamlConfiguration takes it from
        // options().indent().
        options.setIndent(2);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setWidth(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
    }

    @Override
    public String saveToString() {
        Map<String, Object> data = plain(this);
        // No header is written here, even when the section is empty; Bukkit puts the options'
        // header text before the dump.
        return data.isEmpty() ? "" : yaml().dump(data);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            input = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        // Leading comment lines are not read into the options' header here, unlike Bukkit's
        // loadFromString.
        if (input == null) return;
        if (!(input instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        try {
            fill(this, (Map<?, ?>) input);
        } catch (IllegalArgumentException | ClassCastException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    private static void fill(ConfigurationSection section, Map<?, ?> input) {
        for (Map.Entry<?, ?> e : input.entrySet()) {
            String key = e.getKey().toString();
            Object value = e.getValue();
            if (value instanceof Map && !((Map<?, ?>) value).containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                fill(section.createSection(key), (Map<?, ?>) value);
            } else {
                section.set(key, objects(value));
            }
        }
    }

    // Turns maps carrying "==" into the objects they stand for, depth first (as Bukkit's YamlConstructor does).
    @SuppressWarnings("unchecked")
    private static Object objects(Object value) {
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(objects(o));
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) m.put(e.getKey().toString(), objects(e.getValue()));
            if (m.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                Object o = ConfigurationSerialization.deserializeObject(m);
                if (o != null) return o;
            }
            return m;
        }
        return value;
    }

    // Sections become maps, serialisable objects become maps with "==" (as Bukkit's YamlRepresenter does).
    private static Map<String, Object> plain(MemorySection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) out.put(e.getKey(), plainValue(e.getValue()));
        return out;
    }

    private static Object plainValue(Object value) {
        if (value instanceof MemorySection) return plain((MemorySection) value);
        if (value instanceof ConfigurationSerializable) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(((ConfigurationSerializable) value).getClass()));
            for (Map.Entry<String, Object> e : ((ConfigurationSerializable) value).serialize().entrySet()) out.put(e.getKey(), plainValue(e.getValue()));
            return out;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(plainValue(o));
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) out.put(e.getKey(), plainValue(e.getValue()));
            return out;
        }
        if (value instanceof Enum) return ((Enum<?>) value).name();
        return value;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ex) {
            // Bukkit ignores a missing file
        } catch (IOException | InvalidConfigurationException ex) {
            LOG.log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            LOG.log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
