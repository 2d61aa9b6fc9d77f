// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.IAttribute: an attribute's name and default value.
package net.minecraft.server.v1_8_R2;

public class IAttribute {
    private final String name;
    private final double defaultValue;

    IAttribute(String name, double defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }

    public double b() { return defaultValue; }
}
