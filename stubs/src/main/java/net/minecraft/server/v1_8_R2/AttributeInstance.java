// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.AttributeInstance: an entity's value of an attribute.
package net.minecraft.server.v1_8_R2;

public class AttributeInstance {
    private final IAttribute attribute;
    private double value;

    AttributeInstance(IAttribute attribute) {
        this.attribute = attribute;
        value = attribute.b();
    }

    public IAttribute getAttribute() { return attribute; }

    public double getValue() { return value; }

    public void setValue(double value) { this.value = value; }
}
