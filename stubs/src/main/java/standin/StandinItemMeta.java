// Stand-in for CraftBukkit's item meta (CraftMetaItem): display name and lore, serialised as Bukkit's "ItemMeta".
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.inventory.meta.ItemMeta;

public class StandinItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;

    public StandinItemMeta() {}

    /**
     * Only null fields count as empty, so a display name of "" keeps the meta non-empty here,
     * while CraftBukkit judges emptiness by hasDisplayName, hasLore and its other properties.
     */
    public boolean isEmpty() { return displayName == null && lore == null; }

    public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String name) { displayName = name; }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }

    @Override
    public StandinItemMeta clone() {
        StandinItemMeta copy = new StandinItemMeta();
        copy.displayName = displayName;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        return copy;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("meta-type", "UNSPECIFIC");
        if (hasDisplayName()) result.put("display-name", displayName);
        if (hasLore()) result.put("lore", new ArrayList<>(lore));
        return result;
    }

    public static StandinItemMeta deserialize(Map<String, Object> args) {
        StandinItemMeta meta = new StandinItemMeta();
        Object name = args.get("display-name");
        if (name != null) meta.setDisplayName(name.toString());
        Object lore = args.get("lore");
        if (lore instanceof List) {
            List<String> lines = new ArrayList<>();
            for (Object o : (List<?>) lore) lines.add(String.valueOf(o));
            meta.setLore(lines);
        }
        return meta;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandinItemMeta)) return false;
        StandinItemMeta m = (StandinItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore); }

    @Override
    public String toString() { return "UNSPECIFIC_META:" + serialize(); }
}
