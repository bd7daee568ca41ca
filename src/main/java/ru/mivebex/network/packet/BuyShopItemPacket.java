/*
 * Carries a purchase request from client to server as two ints, shopId then quantity, and handles
 * it on the server. The handler starts CabinetMod.buyShopItem and returns at once. When that
 * future completes, the reply work is queued on the main server thread through
 * CabinetMod.runOnMainThread. There the player gets a success or error notification and fresh shop
 * items with a colored status line. A successful purchase also pushes a new balance and the
 * current basket.
 */
package ru.mivebex.network.packet;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

import ru.mivebex.BasketItem;
import ru.mivebex.CabinetMod;
import ru.mivebex.NotificationUtil;
import ru.mivebex.network.PacketHandler;

public class BuyShopItemPacket implements IMessage {
    private int shopId;
    private int quantity;

    // Конструктор по умолчанию для Netty
    public BuyShopItemPacket() {}

    public BuyShopItemPacket(int shopId, int quantity) {
        this.shopId = shopId;
        this.quantity = quantity;
    }

    public int getShopId() {
        return shopId;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Reads the two ints in the order toBytes writes them, so the body is exactly 8 bytes;
     * swapping the reads would swap shopId and quantity.
     */
    @Override
    public void fromBytes(ByteBuf buf) {
        this.shopId = buf.readInt();
        this.quantity = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(this.shopId);
        buf.writeInt(this.quantity);
    }

    public static class Handler implements IMessageHandler<BuyShopItemPacket, IMessage> {
        @Override
        public IMessage onMessage(BuyShopItemPacket message, MessageContext ctx) {
            // The handler runs on the server side, so the sender is taken from the server handler
            // in ctx; when it is null nothing is bought and no reply is sent.
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            
            if (player != null) {
                // Only username is carried into the callbacks, and the player is taken from the
                // server again by username as freshPlayer, so someone who left before completion
                // is sent nothing.
                String username = player.func_70005_c_();
                
                // Выполняем покупку асинхронно
                CabinetMod.buyShopItem(username, message.getShopId(), message.getQuantity())
                        .thenAccept(result -> {
                            // Отправляем уведомление на главном потоке сервера
                            MinecraftServer server = MinecraftServer.func_71276_C();
                            if (server != null) {
                                // Notification and packet sending are queued on the main server
                                // thread instead of running in the thread that completed the
                                // purchase future.
                                CabinetMod.runOnMainThread(() -> {
                                    EntityPlayerMP freshPlayer = server.func_71203_ab().func_152612_a(username);
                                    if (freshPlayer != null) {
                                        if (result.success) {
                                            NotificationUtil.showSuccess(freshPlayer, result.message);
                                            
                                            // Обновляем баланс игрока
                                            CabinetMod.getBalance(freshPlayer.func_110124_au())
                                                    .thenAccept(balance -> {
                                                        PacketHandler.sendToPlayer(new UpdateBalancePacket(balance), freshPlayer);
                                                    });
                                            
                                            // Обновляем список товаров в магазине для отображения изменений
                                            CabinetMod.getShopItems(username)
                                                    .thenAccept(shopItems -> {
                                                        UpdateShopItemsPacket updatePacket = new UpdateShopItemsPacket(shopItems);
                                                        // §a is the Minecraft green formatting code, so the
                                                        // client shows the result as a success line; the
                                                        // failure branch uses §c, which is red.
                                                        updatePacket.setStatusMessage("§a" + result.message); // Сообщение об успехе
                                                        PacketHandler.sendToPlayer(updatePacket, freshPlayer);
                                                    });
                                            
                                            // Обновляем корзину игрока
                                            List<BasketItem> items = CabinetMod.getBasketItems(username);
                                            PacketHandler.sendToPlayer(new UpdateBasketItemsPacket(items), freshPlayer);
                                        } else {
                                            NotificationUtil.showError(freshPlayer, result.message);
                                            
                                            // Также обновляем список товаров в магазине для отображения изменений
                                            CabinetMod.getShopItems(username)
                                                    .thenAccept(shopItems -> {
                                                        UpdateShopItemsPacket updatePacket = new UpdateShopItemsPacket(shopItems);
                                                        updatePacket.setStatusMessage("§c" + result.message); // Сообщение об ошибке
                                                        PacketHandler.sendToPlayer(updatePacket, freshPlayer);
                                                    });
                                        }
                                    }
                                });
                            }
                        });
            }
            
            return null;
        }
    }
}
