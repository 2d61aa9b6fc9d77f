// Compile-only stand-in for net.minecraft.server.v1_13_R1.ChatComponentText (v1_13_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_13_R1;

public class ChatComponentText implements IChatBaseComponent {
    private final String text;

    public ChatComponentText(String text) { this.text = text; }
    public String getString() { return text; }
}
