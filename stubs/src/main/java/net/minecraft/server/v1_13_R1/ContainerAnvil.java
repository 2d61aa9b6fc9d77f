// Compile-only stand-in for net.minecraft.server.v1_13_R1.ContainerAnvil (v1_13_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_13_R1;

public abstract class ContainerAnvil extends Container {
}
