// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.TileEntityMobSpawner.
package net.minecraft.server.v1_8_R2;

public class TileEntityMobSpawner extends TileEntity {
    private final MobSpawnerAbstract spawner = new MobSpawnerAbstract(this);

    public MobSpawnerAbstract getSpawner() { return spawner; }

    @Override
    public void c() { spawner.c(); }

    /**
     * Skips super.a(nbt), which the real method calls first.
     */
    @Override
    public void a(NBTTagCompound nbt) { spawner.a(nbt); }

    @Override
    public void b(NBTTagCompound nbt) {
        super.b(nbt);
        spawner.b(nbt);
    }
}
