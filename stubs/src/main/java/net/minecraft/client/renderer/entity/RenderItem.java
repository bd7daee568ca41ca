// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.item.ItemStack;

/** Item icons: the stand-in notes the item drawn instead of its picture. */
public class RenderItem {
    public void func_77015_a(FontRenderer font, TextureManager textures, ItemStack stack, int x, int y) {
        font.record(x, y, "[icon " + stack.getItem().getId() + "]");
    }

    public void func_94148_a(FontRenderer font, TextureManager textures, ItemStack stack, int x, int y, String text) {
    }
}
