// Compile-only stand-in for net.minecraft.server.v1_9_R2.NBTTagList (v1_9_R2); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R2;

public class NBTTagList extends NBTBase {
    public void add(NBTBase value) {}
    public int size() { return 0; }
    public boolean isEmpty() { return true; }
    public NBTTagCompound get(int index) { return null; }
    public double e(int index) { return 0; }
    public float f(int index) { return 0; }
}
