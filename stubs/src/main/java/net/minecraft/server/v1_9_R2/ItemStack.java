// Compile-only stand-in for net.minecraft.server.v1_9_R2.ItemStack (v1_9_R2); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R2;

public class ItemStack {
    public static ItemStack createStack(NBTTagCompound tag) { return null; }
    public NBTTagCompound save(NBTTagCompound tag) { return tag; }
}
