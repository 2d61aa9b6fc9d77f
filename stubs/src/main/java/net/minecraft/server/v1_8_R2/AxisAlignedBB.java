// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.AxisAlignedBB: a box (a,b,c) min to (d,e,f) max.
package net.minecraft.server.v1_8_R2;

/**
 * A box kept as its least corner (a, b, c) and greatest corner (d, e, f), whatever order the
 * constructor's corners come in.
 */
public class AxisAlignedBB {
    public final double a, b, c, d, e, f;

    public AxisAlignedBB(double x1, double y1, double z1, double x2, double y2, double z2) {
        a = Math.min(x1, x2);
        b = Math.min(y1, y2);
        c = Math.min(z1, z2);
        d = Math.max(x1, x2);
        e = Math.max(y1, y2);
        f = Math.max(z1, z2);
    }

    // stretched in the direction of a movement
    public AxisAlignedBB a(double x, double y, double z) {
        return new AxisAlignedBB(x < 0 ? a + x : a, y < 0 ? b + y : b, z < 0 ? c + z : c, x > 0 ? d + x : d, y > 0 ? e + y : e, z > 0 ? f + z : f);
    }

    public AxisAlignedBB grow(double x, double y, double z) { return new AxisAlignedBB(a - x, b - y, c - z, d + x, e + y, f + z); }

    // moved
    public AxisAlignedBB c(double x, double y, double z) { return new AxisAlignedBB(a + x, b + y, c + z, d + x, e + y, f + z); }

    public boolean b(AxisAlignedBB o) { return o.d > a && o.a < d && o.e > b && o.b < e && o.f > c && o.c < f; }

    // how far box o may move along x before it hits this box
    public double a(AxisAlignedBB o, double x) {
        if (o.e <= b || o.b >= e || o.f <= c || o.c >= f) return x;
        if (x > 0 && o.d <= a) return Math.min(x, a - o.d);
        if (x < 0 && o.a >= d) return Math.max(x, d - o.a);
        return x;
    }

    public double b(AxisAlignedBB o, double y) {
        if (o.d <= a || o.a >= d || o.f <= c || o.c >= f) return y;
        if (y > 0 && o.e <= b) return Math.min(y, b - o.e);
        if (y < 0 && o.b >= e) return Math.max(y, e - o.b);
        return y;
    }

    public double c(AxisAlignedBB o, double z) {
        if (o.d <= a || o.a >= d || o.e <= b || o.b >= e) return z;
        if (z > 0 && o.f <= c) return Math.min(z, c - o.f);
        if (z < 0 && o.c >= f) return Math.max(z, f - o.c);
        return z;
    }
}
