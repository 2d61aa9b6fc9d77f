// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.PacketPlayOutChat: a chat line (0), system message (1) or action-bar text (2).
package net.minecraft.server.v1_8_R2;

public class PacketPlayOutChat implements Packet {
    private final IChatBaseComponent a;
    private final byte b;

    public PacketPlayOutChat(IChatBaseComponent text, byte type) {
        a = text;
        b = type;
    }

    // what the client shows
    public String shown() { return (b == 2 ? "[action bar] " : "") + a.c(); }
}
