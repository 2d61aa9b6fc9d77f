// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.NBTBase: a tag; toString writes Mojangson, which MojangsonParser reads.
package net.minecraft.server.v1_8_R2;

public abstract class NBTBase {
    // 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 8 string, 9 list, 10 compound
    public abstract byte getTypeId();

    public abstract NBTBase clone();

    @Override
    public boolean equals(Object o) { return o instanceof NBTBase && o.toString().equals(toString()); }

    @Override
    public int hashCode() { return toString().hashCode(); }
}
