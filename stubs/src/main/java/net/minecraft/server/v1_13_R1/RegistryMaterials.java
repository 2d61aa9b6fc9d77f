// Stand-in for net.minecraft.server.v1_13_R1.RegistryMaterials (v1_13_R1): values by key; the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_13_R1;

import java.util.HashMap;
import java.util.Map;

public class RegistryMaterials<K, V> {
    private final Map<K, V> values = new HashMap<>();

    public void a(int id, K key, V value) { values.put(key, value); }
    public V get(K key) { return values.get(key); }
}
