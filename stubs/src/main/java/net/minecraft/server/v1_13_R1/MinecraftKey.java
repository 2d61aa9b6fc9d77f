// Stand-in for net.minecraft.server.v1_13_R1.MinecraftKey (v1_13_R1): a registry key, equal to keys of the same name; the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_13_R1;

public class MinecraftKey {
    private final String key;

    public MinecraftKey(String key) { this.key = key; }
    @Override
    public boolean equals(Object o) { return o instanceof MinecraftKey && key.equals(((MinecraftKey) o).key); }
    @Override
    public int hashCode() { return key.hashCode(); }
}
