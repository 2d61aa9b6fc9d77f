// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.IChatBaseComponent: chat text.
package net.minecraft.server.v1_8_R2;

public interface IChatBaseComponent {
    String c();
}
