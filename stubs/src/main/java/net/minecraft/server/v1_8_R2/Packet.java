// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.Packet: what a client and the server send each other.
package net.minecraft.server.v1_8_R2;

/**
 * Empty here; Minecraft's Packet is generic and declares methods to read, write and handle the
 * packet.
 */
public interface Packet {
}
