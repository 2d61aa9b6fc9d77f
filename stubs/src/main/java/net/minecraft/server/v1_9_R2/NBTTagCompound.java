// Compile-only stand-in for net.minecraft.server.v1_9_R2.NBTTagCompound (v1_9_R2); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R2;

/**
 * Setters drop values and getters give false, null or zero, unlike the real compound.
 */
public class NBTTagCompound extends NBTBase {
    public boolean hasKey(String key) { return false; }
    public String getString(String key) { return null; }
    public long getLong(String key) { return 0; }
    public float getFloat(String key) { return 0; }
    public int getInt(String key) { return 0; }
    public NBTTagList getList(String key, int type) { return null; }
    public void setByte(String key, byte value) {}
    public void setShort(String key, short value) {}
    public void setString(String key, String value) {}
    public void setFloat(String key, float value) {}
    public void setInt(String key, int value) {}
    public void setLong(String key, long value) {}
    public void setBoolean(String key, boolean value) {}
    public void set(String key, NBTBase value) {}
}
