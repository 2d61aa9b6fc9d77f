// Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile: plugin.yml read as plain YAML, as Bukkit does (dotted nodes stay keys).
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final String description;
    private final List<String> authors = new ArrayList<>();
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            map = (Map<?, ?>) new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "Invalid plugin.yml");
        }
        if (map == null) throw new InvalidDescriptionException("plugin.yml is empty");
        name = map.get("name") == null ? null : map.get("name").toString();
        // The name is kept as written; Bukkit replaces each space in it with an underscore after
        // this check.
        if (name == null || !name.matches("^[A-Za-z0-9 _.-]+$")) throw new InvalidDescriptionException("name '" + name + "' is invalid");
        if (map.get("main") == null) throw new InvalidDescriptionException("main is not defined");
        if (map.get("version") == null) throw new InvalidDescriptionException("version is not defined");
        // Any main class is accepted; Bukkit rejects one inside the org.bukkit package with
        // InvalidDescriptionException.
        main = map.get("main").toString();
        version = map.get("version").toString();
        description = map.get("description") == null ? null : map.get("description").toString();
        if (map.get("author") != null) authors.add(map.get("author").toString());
        authors.addAll(strings(map.get("authors")));
        depend = strings(map.get("depend"));
        softDepend = strings(map.get("softdepend"));
        commands = sections(map.get("commands"));
        permissions = sections(map.get("permissions"));
    }

    private static List<String> strings(Object o) {
        List<String> result = new ArrayList<>();
        if (o instanceof List) for (Object e : (List<?>) o) result.add(e.toString());
        else if (o != null) result.add(o.toString());
        return result;
    }

    private static Map<String, Map<String, Object>> sections(Object o) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (!(o instanceof Map)) return result;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
            Map<String, Object> entries = new LinkedHashMap<>();
            if (e.getValue() instanceof Map) for (Map.Entry<?, ?> v : ((Map<?, ?>) e.getValue()).entrySet()) entries.put(v.getKey().toString(), v.getValue());
            result.put(e.getKey().toString(), entries);
        }
        return result;
    }

    public String getName() { return name; }

    public String getMain() { return main; }

    public String getVersion() { return version; }

    public String getFullName() { return name + " v" + version; }

    public String getDescription() { return description; }

    public List<String> getAuthors() { return Collections.unmodifiableList(authors); }

    public List<String> getDepend() { return depend; }

    public List<String> getSoftDepend() { return softDepend; }

    // Command name -> its plugin.yml entries (usage, aliases, permission...).
    public Map<String, Map<String, Object>> getCommands() { return commands; }

    // Permission node -> its plugin.yml entries (default, children...).
    public Map<String, Map<String, Object>> getPermissions() { return permissions; }
}
