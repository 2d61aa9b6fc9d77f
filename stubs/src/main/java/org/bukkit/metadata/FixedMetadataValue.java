// Stand-in for Bukkit's org.bukkit.metadata.FixedMetadataValue.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    public Object value() { return value; }

    /**
     * Here and in asLong and asDouble, a string that does not parse throws NumberFormatException;
     * Bukkit's conversions give 0 instead.
     */
    public int asInt() { return value instanceof Number ? ((Number) value).intValue() : value == null ? 0 : Integer.parseInt(value.toString().trim()); }

    public long asLong() { return value instanceof Number ? ((Number) value).longValue() : value == null ? 0 : Long.parseLong(value.toString().trim()); }

    public double asDouble() { return value instanceof Number ? ((Number) value).doubleValue() : value == null ? 0 : Double.parseDouble(value.toString().trim()); }

    public boolean asBoolean() { return value instanceof Boolean ? (Boolean) value : value instanceof Number ? ((Number) value).intValue() != 0 : value != null && Boolean.parseBoolean(value.toString()); }

    public String asString() { return value == null ? "" : value.toString(); }

    public Plugin getOwningPlugin() { return owningPlugin; }

    public void invalidate() {}
}
