// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.NBTTagList: tags of one type.
package net.minecraft.server.v1_8_R2;

import java.util.ArrayList;
import java.util.List;

public class NBTTagList extends NBTBase {
    private final List<NBTBase> list = new ArrayList<>();
    private byte type;

    public void add(NBTBase tag) {
        // A tag of another type is dropped silently; Minecraft drops it too but logs a warning.
        if (type == 0) type = tag.getTypeId();
        else if (type != tag.getTypeId()) return;
        list.add(tag);
    }

    public NBTBase g(int i) { return i >= 0 && i < list.size() ? list.get(i) : null; }

    public NBTTagCompound get(int i) {
        NBTBase tag = g(i);
        return tag instanceof NBTTagCompound ? (NBTTagCompound) tag : new NBTTagCompound();
    }

    // double at i
    public double d(int i) {
        NBTBase tag = g(i);
        return type == 6 && tag != null ? ((NBTTagNumber) tag).data().doubleValue() : 0.0D;
    }

    // float at i
    public float e(int i) {
        NBTBase tag = g(i);
        return type == 5 && tag != null ? ((NBTTagNumber) tag).data().floatValue() : 0.0F;
    }

    public String getString(int i) {
        NBTBase tag = g(i);
        // A non-string element gives an empty string here, where Minecraft returns its text form.
        return tag instanceof NBTTagString ? ((NBTTagString) tag).a_() : "";
    }

    public int size() { return list.size(); }

    public boolean isEmpty() { return list.isEmpty(); }

    // element type
    public int f() { return type; }

    public byte getTypeId() { return 9; }

    public NBTBase clone() {
        NBTTagList copy = new NBTTagList();
        for (NBTBase tag : list) copy.add(tag.clone());
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (NBTBase tag : list) b.append(b.length() > 1 ? "," : "").append(tag);
        return b.append(']').toString();
    }
}
