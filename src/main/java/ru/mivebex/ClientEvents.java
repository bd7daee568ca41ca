/*
 * Client-side wiring for the mod. register subscribes the single shared BalanceHudOverlay instance
 * to the Forge event bus, and a static flag makes any repeated call do nothing. openShopScreen
 * replaces the current screen with a ShopScreen built from the items carried by an OpenShopPacket.
 */
package ru.mivebex;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;

import ru.mivebex.network.packet.OpenShopPacket;

@SideOnly(Side.CLIENT)
public class ClientEvents {
    private static boolean registered = false;
    private static final BalanceHudOverlay balanceOverlay = new BalanceHudOverlay();

    public static void register() {
        if (!registered) {
            MinecraftForge.EVENT_BUS.register(balanceOverlay);
            registered = true;
        }
    }

    @SubscribeEvent
    public void onClientChatReceived(ClientChatReceivedEvent event) {
        // Здесь можно обрабатывать входящие сообщения
    }

    public static void openShopScreen(OpenShopPacket packet) {
        Minecraft.func_71410_x().func_147108_a(new ShopScreen(packet.getShopItems()));
    }
}
