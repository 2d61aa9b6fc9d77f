// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.BlockStateInteger: an int property in bits of the data value.
package net.minecraft.server.v1_8_R2;

public class BlockStateInteger implements IBlockState<Integer> {
    private final String name;
    private final int shift, mask;

    BlockStateInteger(String name, int shift, int mask) {
        this.name = name;
        this.shift = shift;
        this.mask = mask;
    }

    public String a() { return name; }

    public Integer fromData(int data) { return (data >> shift) & mask; }

    public int toData(int data, Integer value) { return data & ~(mask << shift) | (value & mask) << shift; }
}
