// Stand-in for Minecraft 1.8.3's numeric tags (NBTTagByte, NBTTagShort, NBTTagInt, NBTTagLong, NBTTagFloat, NBTTagDouble) in one class.
package net.minecraft.server.v1_8_R2;

public class NBTTagNumber extends NBTBase {
    private static final String SUFFIX = "bs Lfd";
    private final byte type;
    private final Number data;

    private NBTTagNumber(byte type, Number data) {
        this.type = type;
        this.data = data;
    }

    public NBTTagNumber(byte b) { this((byte) 1, b); }

    public NBTTagNumber(short s) { this((byte) 2, s); }

    public NBTTagNumber(int i) { this((byte) 3, i); }

    public NBTTagNumber(long l) { this((byte) 4, l); }

    public NBTTagNumber(float f) { this((byte) 5, f); }

    public NBTTagNumber(double d) { this((byte) 6, d); }

    public byte getTypeId() { return type; }

    public Number data() { return data; }

    /**
     * Returns this same tag, while each real numeric tag's clone builds a new one.
     */
    public NBTBase clone() { return this; }

    @Override
    public String toString() { return data + SUFFIX.substring(type - 1, type).trim(); }
}
