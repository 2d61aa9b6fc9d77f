// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.Material (block materials; called members only).
package net.minecraft.server.v1_8_R2;

/**
 * Block materials marked only as solid or liquid.
 */
public class Material {
    public static final Material AIR = new Material(false, false), WATER = new Material(false, true), LAVA = new Material(false, true),
            STONE = new Material(true, false), PLANT = new Material(false, false), HEAVY = new Material(true, false);
    private final boolean solid, liquid;

    private Material(boolean solid, boolean liquid) {
        this.solid = solid;
        this.liquid = liquid;
    }

    public boolean isSolid() { return solid; }

    public boolean isLiquid() { return liquid; }
}
