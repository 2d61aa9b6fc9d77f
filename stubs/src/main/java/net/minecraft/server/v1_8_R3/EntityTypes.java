// Compile-only stand-in for net.minecraft.server.v1_8_R3.EntityTypes (v1_8_R3); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R3;

import java.util.Map;

public class EntityTypes {
    /**
     * All five maps are null in this stub; the real ones are filled with the entity types.
     */
    public static Map<String, Class<? extends Entity>> c;
    public static Map<Class<? extends Entity>, String> d;
    public static Map<Integer, Class<? extends Entity>> e;
    public static Map<Class<? extends Entity>, Integer> f;
    public static Map<String, Integer> g;
}
