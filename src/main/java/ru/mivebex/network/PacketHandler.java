/*
 * Registers the mod's ten message types on the shared network channel and wraps the two send
 * directions: server to one player, and client to server. Each registration pairs a packet with
 * its handler and with the side whose handler receives it.
 */
package ru.mivebex.network;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.entity.player.EntityPlayerMP;

import ru.mivebex.CabinetMod;
import ru.mivebex.network.packet.BuyShopItemPacket;
import ru.mivebex.network.packet.ClaimBasketItemsPacket;
import ru.mivebex.network.packet.OpenProfileGuiPacket;
import ru.mivebex.network.packet.OpenShopPacket;
import ru.mivebex.network.packet.RequestBasketItemsPacket;
import ru.mivebex.network.packet.RequestProfileDataPacket;
import ru.mivebex.network.packet.RequestShopItemsPacket;
import ru.mivebex.network.packet.UpdateBalancePacket;
import ru.mivebex.network.packet.UpdateBasketItemsPacket;
import ru.mivebex.network.packet.UpdateShopItemsPacket;

public class PacketHandler {
    /**
     * Every registration shares this discriminator counter; it is never reset, so a second call to
     * register would start numbering at 10.
     */
    private static int packetId = 0;

    /**
     * IDs follow call order, so OpenProfileGuiPacket gets 0 and RequestProfileDataPacket gets 9.
     * Client and server must therefore run this same list in the same order, and inserting a line
     * in the middle shifts every later ID.
     */
    public static void register() {
        // Side.CLIENT means the packet is handled on the client after the server sends it;
        // Side.SERVER means the reverse.
        CabinetMod.network.registerMessage(OpenProfileGuiPacket.Handler.class, OpenProfileGuiPacket.class, packetId++, Side.CLIENT);
        CabinetMod.network.registerMessage(UpdateBalancePacket.Handler.class, UpdateBalancePacket.class, packetId++, Side.CLIENT);
        CabinetMod.network.registerMessage(BuyShopItemPacket.Handler.class, BuyShopItemPacket.class, packetId++, Side.SERVER);
        CabinetMod.network.registerMessage(RequestShopItemsPacket.Handler.class, RequestShopItemsPacket.class, packetId++, Side.SERVER);
        CabinetMod.network.registerMessage(RequestBasketItemsPacket.Handler.class, RequestBasketItemsPacket.class, packetId++, Side.SERVER);
        CabinetMod.network.registerMessage(ClaimBasketItemsPacket.Handler.class, ClaimBasketItemsPacket.class, packetId++, Side.SERVER);
        CabinetMod.network.registerMessage(OpenShopPacket.Handler.class, OpenShopPacket.class, packetId++, Side.CLIENT);
        CabinetMod.network.registerMessage(UpdateBasketItemsPacket.Handler.class, UpdateBasketItemsPacket.class, packetId++, Side.CLIENT);
        CabinetMod.network.registerMessage(UpdateShopItemsPacket.Handler.class, UpdateShopItemsPacket.class, packetId++, Side.CLIENT);
        CabinetMod.network.registerMessage(RequestProfileDataPacket.Handler.class, RequestProfileDataPacket.class, packetId++, Side.SERVER);
    }

    public static void sendToPlayer(IMessage message, EntityPlayerMP player) {
        CabinetMod.network.sendTo(message, player);
    }

    /**
     * Client-only, unlike sendToPlayer, which takes the target player.
     */
    @SideOnly(Side.CLIENT)
    public static void sendToServer(IMessage message) {
        CabinetMod.network.sendToServer(message);
    }
}
