// Compile-only stand-in for net.minecraft.server.v1_11_R1.EntityTypes (v1_11_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_11_R1;

import java.util.List;

public class EntityTypes {
    public static RegistryMaterials<MinecraftKey, Class<? extends Entity>> b;
    public static List<String> g;
}
