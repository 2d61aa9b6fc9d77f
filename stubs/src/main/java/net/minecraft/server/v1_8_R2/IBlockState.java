// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.IBlockState: one property of a block state, kept in the data value's bits.
package net.minecraft.server.v1_8_R2;

public interface IBlockState<T extends Comparable<T>> {
    String a();

    T fromData(int data);

    int toData(int data, T value);
}
