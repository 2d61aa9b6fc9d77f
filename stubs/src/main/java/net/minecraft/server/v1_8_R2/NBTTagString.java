// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.NBTTagString.
package net.minecraft.server.v1_8_R2;

public class NBTTagString extends NBTBase {
    private final String data;

    public NBTTagString(String data) {
        if (data == null) throw new IllegalArgumentException("Empty string not allowed");
        this.data = data;
    }

    public String a_() { return data; }

    public byte getTypeId() { return 8; }

    /**
     * Returns this tag; the real clone makes a new one.
     */
    public NBTBase clone() { return this; }

    @Override
    public String toString() { return "\"" + data.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
