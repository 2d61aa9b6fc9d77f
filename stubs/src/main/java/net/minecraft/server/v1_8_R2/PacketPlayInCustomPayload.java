// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.PacketPlayInCustomPayload (a plugin-channel packet from a client).
package net.minecraft.server.v1_8_R2;

public class PacketPlayInCustomPayload implements Packet {
    private final String a;
    private final PacketDataSerializer b;

    public PacketPlayInCustomPayload(String channel, PacketDataSerializer data) {
        a = channel;
        b = data;
    }

    public String a() { return a; }

    public PacketDataSerializer b() { return b; }
}
