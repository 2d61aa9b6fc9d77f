// Stand-in for Bukkit's org.bukkit.metadata.MetadataValue (called members only).
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();

    int asInt();

    long asLong();

    double asDouble();

    boolean asBoolean();

    String asString();

    Plugin getOwningPlugin();

    void invalidate();
}
