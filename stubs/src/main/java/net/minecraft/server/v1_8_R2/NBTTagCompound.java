// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.NBTTagCompound (keys keep their order).
package net.minecraft.server.v1_8_R2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class NBTTagCompound extends NBTBase {
    private final Map<String, NBTBase> map = new LinkedHashMap<>();

    public Set<String> c() { return map.keySet(); }

    public void set(String key, NBTBase tag) { map.put(key, tag); }

    public void setByte(String key, byte b) { set(key, new NBTTagNumber(b)); }

    public void setShort(String key, short s) { set(key, new NBTTagNumber(s)); }

    public void setInt(String key, int i) { set(key, new NBTTagNumber(i)); }

    public void setLong(String key, long l) { set(key, new NBTTagNumber(l)); }

    public void setFloat(String key, float f) { set(key, new NBTTagNumber(f)); }

    public void setDouble(String key, double d) { set(key, new NBTTagNumber(d)); }

    public void setString(String key, String s) { set(key, new NBTTagString(s)); }

    public void setBoolean(String key, boolean b) { setByte(key, (byte) (b ? 1 : 0)); }

    public NBTBase get(String key) { return map.get(key); }

    public boolean hasKey(String key) { return map.containsKey(key); }

    // type 99 is any number
    public boolean hasKeyOfType(String key, int type) {
        NBTBase tag = map.get(key);
        return tag != null && (tag.getTypeId() == type || type == 99 && tag instanceof NBTTagNumber);
    }

    private Number number(String key) { return hasKeyOfType(key, 99) ? ((NBTTagNumber) map.get(key)).data() : 0; }

    public byte getByte(String key) { return number(key).byteValue(); }

    public short getShort(String key) { return number(key).shortValue(); }

    public int getInt(String key) { return number(key).intValue(); }

    public long getLong(String key) { return number(key).longValue(); }

    public float getFloat(String key) { return number(key).floatValue(); }

    public double getDouble(String key) { return number(key).doubleValue(); }

    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public String getString(String key) { return hasKeyOfType(key, 8) ? ((NBTTagString) map.get(key)).a_() : ""; }

    public NBTTagCompound getCompound(String key) { return hasKeyOfType(key, 10) ? (NBTTagCompound) map.get(key) : new NBTTagCompound(); }

    public NBTTagList getList(String key, int type) {
        if (!hasKeyOfType(key, 9)) return new NBTTagList();
        NBTTagList list = (NBTTagList) map.get(key);
        return list.size() > 0 && list.f() != type ? new NBTTagList() : list;
    }

    public void remove(String key) { map.remove(key); }

    public boolean isEmpty() { return map.isEmpty(); }

    public byte getTypeId() { return 10; }

    public NBTBase clone() {
        NBTTagCompound copy = new NBTTagCompound();
        for (Map.Entry<String, NBTBase> e : map.entrySet()) copy.set(e.getKey(), e.getValue().clone());
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, NBTBase> e : map.entrySet()) {
            // A key with characters outside this set is written quoted and escaped here, whereas
            // the real 1.8 NBTTagCompound.toString writes every key unquoted as key:value.
            String key = e.getKey().matches("[A-Za-z0-9._+-]+") ? e.getKey() : new NBTTagString(e.getKey()).toString();
            b.append(b.length() > 1 ? "," : "").append(key).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
