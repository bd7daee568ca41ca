// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.client.gui;

public class Gui {
    /** Z level. */
    protected float field_73735_i;

    /** Fills a rectangle; the stand-in draws nothing. */
    public static void func_73734_a(int left, int top, int right, int bottom, int color) {
    }
}
