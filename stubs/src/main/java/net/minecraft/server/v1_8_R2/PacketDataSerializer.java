// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.PacketDataSerializer: a packet's payload bytes.
package net.minecraft.server.v1_8_R2;

public class PacketDataSerializer {
    private final byte[] data;

    public PacketDataSerializer(byte[] data) { this.data = data; }

    public byte[] a() { return data.clone(); }
}
