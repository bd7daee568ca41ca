/*
 * Draws a button as a flat filled rectangle with a lighter one-pixel border and a texture icon
 * centred inside, replacing the inherited drawing, so no text is shown. Each draw recomputes the
 * hover flag from the mouse position, and that flag picks both the fill shade and the border
 * shade.
 */
package ru.mivebex.client;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
public class IconButton extends GuiButton {
    /**
     * The texture is stretched over the whole icon square, so its pixel size does not matter.
     */
    private static final ResourceLocation BUTTON_ICON = new ResourceLocation("cabinet", "user.png");
    
    public IconButton(int buttonId, int x, int y, int width, int height) {
        super(buttonId, x, y, width, height, "");
    }
    
    @Override
    public void func_146112_a(Minecraft mc, int mouseX, int mouseY) {
        // While this flag is false nothing is drawn and the hover flag keeps its last value.
        if (this.field_146125_m) {
            // Определяем, наведена ли мышь на кнопку
            this.field_146123_n = mouseX >= this.field_146128_h && mouseY >= this.field_146129_i && 
                      mouseX < this.field_146128_h + this.field_146120_f && 
                      mouseY < this.field_146129_i + this.field_146121_g;
            
            // Определяем цвет фона в зависимости от состояния наведения
            int bgColor = this.field_146123_n ? 0xFF4A4A4A : 0xFF3A3A3A;
            
            // Рисуем фон кнопки
            func_73734_a(this.field_146128_h, this.field_146129_i, this.field_146128_h + this.field_146120_f, this.field_146129_i + this.field_146121_g, bgColor);
            
            // Рисуем рамку с тем же цветом что и фон, но немного ярче
            int borderColor = this.field_146123_n ? 0xFF6A6A6A : 0xFF5A5A5A;
            // The strips are drawn after the fill so they cover its outer pixel ring.
            func_73734_a(this.field_146128_h, this.field_146129_i, this.field_146128_h + this.field_146120_f, this.field_146129_i + 1, borderColor); // Верх
            func_73734_a(this.field_146128_h, this.field_146129_i + this.field_146121_g - 1, this.field_146128_h + this.field_146120_f, this.field_146129_i + this.field_146121_g, borderColor); // Низ
            func_73734_a(this.field_146128_h, this.field_146129_i, this.field_146128_h + 1, this.field_146129_i + this.field_146121_g, borderColor); // Лево
            func_73734_a(this.field_146128_h + this.field_146120_f - 1, this.field_146129_i, this.field_146128_h + this.field_146120_f, this.field_146129_i + this.field_146121_g, borderColor); // Право
            
            // Рисуем иконку по центру кнопки
            GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            mc.func_110434_K().func_110577_a(BUTTON_ICON);
            
            // Alpha blending lets transparent icon pixels show the fill; with depth test and depth
            // writes off, the quad neither hides nor is hidden by other GUI drawing.
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            
            // For a 20x20 button the icon is 16 pixels, 2 in from each edge; for a 30x20 button it
            // is still 16, placed at x+7, y+2.
            int iconSize = Math.min(this.field_146120_f - 4, this.field_146121_g - 4); // Оставляем отступ 2 пикселя с каждой стороны
            int iconX = this.field_146128_h + (this.field_146120_f - iconSize) / 2;
            int iconY = this.field_146129_i + (this.field_146121_g - iconSize) / 2;
            
            // Рисуем иконку с помощью Tessellator
            Tessellator tessellator = Tessellator.field_78398_a;
            // Four vertices, running from bottom-left counter-clockwise to top-left, map the full
            // texture range 0 to 1 onto the square.
            tessellator.func_78382_b();
            tessellator.func_78374_a(iconX, iconY + iconSize, 0.0D, 0.0D, 1.0D);
            tessellator.func_78374_a(iconX + iconSize, iconY + iconSize, 0.0D, 1.0D, 1.0D);
            tessellator.func_78374_a(iconX + iconSize, iconY, 0.0D, 1.0D, 0.0D);
            tessellator.func_78374_a(iconX, iconY, 0.0D, 0.0D, 0.0D);
            tessellator.func_78381_a();
            
            // Depth test and depth writes come back on and blending goes off, so later drawing
            // starts from that state.
            GL11.glDepthMask(true);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_BLEND);
        }
    }
}
