// Stand-in for net.minecraft.server.v1_9_R1.EntityTypes (v1_9_R1): the name and id maps of entity classes; the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R1;

import java.util.HashMap;
import java.util.Map;

/**
 * The maps start empty in this stub; the real ones list every entity type.
 */
public class EntityTypes {
    // name to class, class to name, id to class, class to id, name to id
    public static final Map<String, Class<? extends Entity>> c = new HashMap<>();
    public static final Map<Class<? extends Entity>, String> d = new HashMap<>();
    public static final Map<Integer, Class<? extends Entity>> e = new HashMap<>();
    public static final Map<Class<? extends Entity>, Integer> f = new HashMap<>();
    public static final Map<String, Integer> g = new HashMap<>();
}
