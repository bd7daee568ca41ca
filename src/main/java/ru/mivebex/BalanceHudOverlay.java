/*
 * Client-only HUD text that shows the balance last passed to setBalance in the bottom-right corner
 * of the screen. The static field is shared between the setter and the render handler, so whatever
 * value was set most recently is drawn on the next frame.
 */
package ru.mivebex;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.RenderGameOverlayEvent;

@SideOnly(Side.CLIENT)
public class BalanceHudOverlay {
    private static int balance = 0;

    public static void setBalance(int value) {
        balance = value;
    }

    @SubscribeEvent
    public void onRenderGameOverlay(RenderGameOverlayEvent.Post event) {
        // Post fires once for each overlay element, so drawing only on ALL draws the text once per
        // frame.
        if (event.type != RenderGameOverlayEvent.ElementType.ALL) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || mc.field_71441_e == null) return;

        ScaledResolution scaled = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);
        int screenWidth = scaled.func_78326_a();
        int screenHeight = scaled.func_78328_b();

        String balanceText = "Баланс: " + EnumChatFormatting.GOLD + "$" + balance;
        // The text is right-aligned by its rendered width, for example a scaled width of 427 and a
        // text width of 80 give x = 335.
        int x = screenWidth - mc.field_71466_p.func_78256_a(balanceText) - 12;
        int y = screenHeight - 12;

        mc.field_71466_p.func_78261_a(balanceText, x, y, 0xFFFFFF);
    }
}
