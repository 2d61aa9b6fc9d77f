// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.Vector3f (armour stand pose angles in degrees).
package net.minecraft.server.v1_8_R2;

public class Vector3f {
    protected final float x, y, z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3f(NBTTagList list) { this(list.e(0), list.e(1), list.e(2)); }

    public NBTTagList a() {
        NBTTagList list = new NBTTagList();
        list.add(new NBTTagNumber(x));
        list.add(new NBTTagNumber(y));
        list.add(new NBTTagNumber(z));
        return list;
    }

    public float getX() { return x; }

    public float getY() { return y; }

    public float getZ() { return z; }
}
