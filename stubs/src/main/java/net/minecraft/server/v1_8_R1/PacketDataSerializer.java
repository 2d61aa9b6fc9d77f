// Compile-only stand-in for net.minecraft.server.v1_8_R1.PacketDataSerializer (v1_8_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R1;

public class PacketDataSerializer {
    public byte[] a() { return null; }
}
