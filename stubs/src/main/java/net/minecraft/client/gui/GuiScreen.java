// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;

import org.lwjgl.input.Mouse;

public class GuiScreen extends Gui {
    public Minecraft field_146297_k;
    public int field_146294_l;
    public int field_146295_m;
    public List field_146292_n = new ArrayList();
    public FontRenderer field_146289_q;

    /** Sizes the screen, rebuilds its buttons with initGui, then posts InitGuiEvent.Post. */
    public void func_146280_a(Minecraft mc, int width, int height) {
        this.field_146297_k = mc;
        this.field_146289_q = mc.field_71466_p;
        this.field_146294_l = width;
        this.field_146295_m = height;
        this.field_146292_n.clear();
        func_73866_w_();
        MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.InitGuiEvent.Post(this, field_146292_n));
    }

    /** initGui. */
    public void func_73866_w_() {
    }

    /** drawScreen: draws the buttons. */
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        for (Object button : new ArrayList<Object>(field_146292_n)) {
            ((GuiButton) button).func_146112_a(field_146297_k, mouseX, mouseY);
        }
    }

    /** Draws the default background; the stand-in draws nothing. */
    public void func_146276_q_() {
    }

    /** keyTyped: Escape (1) closes the screen. */
    protected void func_73869_a(char typed, int keyCode) {
        if (keyCode == 1) {
            field_146297_k.func_147108_a(null);
        }
    }

    /** mouseClicked: a left press on an enabled, visible button posts ActionPerformedEvent, then acts. */
    protected void func_73864_a(int x, int y, int mouseButton) {
        if (mouseButton != 0) {
            return;
        }
        for (Object entry : new ArrayList<Object>(field_146292_n)) {
            GuiButton button = (GuiButton) entry;
            if (button.func_146116_c(field_146297_k, x, y)) {
                GuiScreenEvent.ActionPerformedEvent event = new GuiScreenEvent.ActionPerformedEvent(this, button, field_146292_n);
                if (!MinecraftForge.EVENT_BUS.post(event)) {
                    func_146284_a(event.button);
                }
                return;
            }
        }
    }

    /** actionPerformed. */
    protected void func_146284_a(GuiButton button) {
    }

    /** handleMouseInput: a press in the current mouse event becomes mouseClicked at the scaled point. */
    public void func_146274_d() {
        if (Mouse.getEventButtonState()) {
            int x = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
            int y = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
            func_73864_a(x, y, Mouse.getEventButton());
        }
    }

    /** Host side: one key from the keyboard. */
    public void handleKey(char typed, int keyCode) {
        func_73869_a(typed, keyCode);
    }
}
