// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.MethodProfiler: a stack of section names (nothing is timed).
package net.minecraft.server.v1_8_R2;

import java.util.ArrayDeque;
import java.util.Deque;

public class MethodProfiler {
    private final Deque<String> sections = new ArrayDeque<>();

    public void a(String section) { sections.push(section); }

    public void b() { sections.poll(); }
}
