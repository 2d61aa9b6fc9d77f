// Compile-only stand-in for net.minecraft.server.v1_12_R1.IEntitySelector (v1_12_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_12_R1;

import com.google.common.base.Predicate;

public class IEntitySelector {
    public static Predicate<Entity> a(Entity entity) { return null; }
}
