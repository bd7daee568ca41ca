/*
 * Runs on the client with received packets. The profile packet updates the HUD balance and opens
 * the profile screen, the balance packet only updates the HUD, and the shop packet opens the shop
 * screen with its item list.
 */
package ru.mivebex.network;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;

import ru.mivebex.BalanceHudOverlay;
import ru.mivebex.PlayerProfileScreen;
import ru.mivebex.ShopScreen;
import ru.mivebex.network.packet.OpenProfileGuiPacket;
import ru.mivebex.network.packet.OpenShopPacket;
import ru.mivebex.network.packet.UpdateBalancePacket;

@SideOnly(Side.CLIENT)
public class ClientPacketHandler {
    public static void handleOpenProfilePacket(OpenProfileGuiPacket msg) {
        // Обновляем баланс в HUD
        BalanceHudOverlay.setBalance(msg.getGameBalance());
        
        // The balance is set in the HUD before the screen opens, so the overlay holds the new
        // value independently of the profile screen.
        Minecraft.func_71410_x().func_147108_a(new PlayerProfileScreen(
            msg.getUsername(),
            msg.getDonatedGroup(),
            msg.getGameBalance(),
            msg.getSkinURL(),
            msg.getPlayTime(),
            msg.getRankName(),
            msg.getRankDescription(),
            msg.getBasketItems(),
            msg.getTimeToNextRank()
        ));
    }

    public static void handleUpdateBalancePacket(UpdateBalancePacket msg) {
        BalanceHudOverlay.setBalance(msg.getBalance());
    }

    public static void handleOpenShopPacket(OpenShopPacket msg) {
        Minecraft.func_71410_x().func_147108_a(new ShopScreen(msg.getShopItems()));
    }
}
