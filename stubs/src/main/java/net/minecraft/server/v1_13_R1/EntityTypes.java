// Stand-in for net.minecraft.server.v1_13_R1.EntityTypes (v1_13_R1): the registry of entity classes and their friendly names; the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_13_R1;

import java.util.ArrayList;
import java.util.List;

public class EntityTypes {
    public static final RegistryMaterials<MinecraftKey, Class<? extends Entity>> b = new RegistryMaterials<>();
    public static final List<String> g = new ArrayList<>();
}
