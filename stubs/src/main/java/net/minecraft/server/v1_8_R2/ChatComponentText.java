// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.ChatComponentText: plain chat text.
package net.minecraft.server.v1_8_R2;

public class ChatComponentText implements IChatBaseComponent {
    private final String text;

    public ChatComponentText(String text) { this.text = text; }

    public String c() { return text; }
}
