// Per-object metadata store (Bukkit's MetadataStoreBase) used by the stand-in's Metadatable implementations.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public class Metadata {
    private final Map<String, List<MetadataValue>> values = new ConcurrentHashMap<>();

    // One value per key and plugin: a plugin's new value replaces its old one.
    public synchronized void setMetadata(String key, MetadataValue value) {
        if (value == null) throw new IllegalArgumentException("Value cannot be null");
        List<MetadataValue> list = new ArrayList<>(values.getOrDefault(key, new ArrayList<>()));
        list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
        values.put(key, list);
    }

    public List<MetadataValue> getMetadata(String key) {
        List<MetadataValue> list = values.get(key);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public boolean hasMetadata(String key) { return values.containsKey(key); }

    public synchronized void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> list = values.get(key);
        if (list == null) return;
        list = new ArrayList<>(list);
        list.removeIf(v -> v.getOwningPlugin() == owningPlugin);
        if (list.isEmpty()) values.remove(key);
        else values.put(key, list);
    }

    // Drops every value a plugin set (on disable, as Bukkit's invalidateAll does for its values).
    public synchronized void removeAll(Plugin owningPlugin) {
        for (String key : new ArrayList<>(values.keySet())) removeMetadata(key, owningPlugin);
    }
}
