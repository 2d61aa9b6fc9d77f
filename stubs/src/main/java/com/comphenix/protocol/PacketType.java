// Stand-in for ProtocolLib's com.comphenix.protocol.PacketType: a kind of packet, known by its Minecraft class.
package com.comphenix.protocol;

public class PacketType {
    private final String className;

    private PacketType(String className) { this.className = className; }

    // whether the packet object is of this type
    public boolean isTypeOf(Object packet) { return packet.getClass().getSimpleName().equals(className); }

    public static class Play {
        public static class Client {
            public static final PacketType CUSTOM_PAYLOAD = new PacketType("PacketPlayInCustomPayload");
        }
    }
}
