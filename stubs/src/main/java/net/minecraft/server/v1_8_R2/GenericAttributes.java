// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.GenericAttributes (called members only).
package net.minecraft.server.v1_8_R2;

public class GenericAttributes {
    public static final IAttribute maxHealth = new IAttribute("generic.maxHealth", 20.0D);
    public static final IAttribute d = new IAttribute("generic.movementSpeed", 0.7D);
}
