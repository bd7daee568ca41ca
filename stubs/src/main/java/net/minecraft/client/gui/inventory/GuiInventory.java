// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.client.gui.inventory;

import net.minecraft.client.gui.GuiScreen;

/** The player's inventory screen. */
public class GuiInventory extends GuiScreen {
    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        field_146289_q.func_78276_b("Inventory", field_146294_l / 2 - 80, field_146295_m / 2 - 80, 0x404040);
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
