// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.client;

import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.texture.TextureManager;

/**
 * The running client. It draws nothing: the host reads what screens and the HUD hand to the font
 * renderer. Work on the client's state is done while holding this object's lock.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** Screen now shown, or null. */
    public GuiScreen field_71462_r;
    /** The local player, or null before joining. */
    public EntityClientPlayerMP field_71439_g;
    /** The world the client is in, or null before joining. */
    public Object field_71441_e;
    /** Display width and height in pixels. */
    public int field_71443_c = 854;
    public int field_71440_d = 480;
    public final FontRenderer field_71466_p = new FontRenderer();
    private final TextureManager textureManager = new TextureManager();

    public static Minecraft func_71410_x() {
        return INSTANCE;
    }

    public TextureManager func_110434_K() {
        return textureManager;
    }

    /** Shows a screen, sized to the display, or closes the current one with null. */
    public synchronized void func_147108_a(GuiScreen screen) {
        field_71462_r = screen;
        if (screen != null) {
            ScaledResolution scaled = new ScaledResolution(this, field_71443_c, field_71440_d);
            screen.func_146280_a(this, scaled.func_78326_a(), scaled.func_78328_b());
        }
    }
}
