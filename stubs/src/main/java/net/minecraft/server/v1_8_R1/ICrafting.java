// Compile-only stand-in for net.minecraft.server.v1_8_R1.ICrafting (v1_8_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R1;

public interface ICrafting {
    void setContainerData(Container container, int id, int value);
}
