// Compile-only stand-in for net.minecraft.server.v1_8_R3.IBlockData (v1_8_R3); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R3;

public interface IBlockData {
    Block getBlock();
    <T extends Comparable<T>> T get(IBlockState<T> state);
    <T extends Comparable<T>> IBlockData set(IBlockState<T> state, T value);
}
