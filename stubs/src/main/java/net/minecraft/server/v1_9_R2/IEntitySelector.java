// Compile-only stand-in for net.minecraft.server.v1_9_R2.IEntitySelector (v1_9_R2); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R2;

import com.google.common.base.Predicate;

public class IEntitySelector {
    public static Predicate<Entity> a(Entity entity) { return null; }
}
