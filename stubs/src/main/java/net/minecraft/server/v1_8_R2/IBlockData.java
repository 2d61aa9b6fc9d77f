// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.IBlockData: a block and its state.
package net.minecraft.server.v1_8_R2;

public interface IBlockData {
    Block getBlock();

    <T extends Comparable<T>> T get(IBlockState<T> state);

    <T extends Comparable<T>, V extends T> IBlockData set(IBlockState<T> state, V value);
}
