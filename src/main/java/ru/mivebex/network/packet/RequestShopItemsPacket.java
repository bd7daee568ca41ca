/*
 * Empty client-to-server request for the shop list. The server handler guards each username with
 * an AtomicBoolean from CabinetMod.shopItemsRequestInProgress, so at most one fetch per player
 * runs at a time. It then calls CabinetMod.getShopItems and sends the result as an
 * UpdateShopItemsPacket, or an empty list if the fetch fails. The flag is cleared on both the
 * success path and the error path.
 */
package ru.mivebex.network.packet;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

import ru.mivebex.CabinetMod;
import ru.mivebex.network.PacketHandler;

public class RequestShopItemsPacket implements IMessage {
    public RequestShopItemsPacket() {}

    @Override
    public void fromBytes(ByteBuf buf) {
        // Пустой пакет
    }

    @Override
    public void toBytes(ByteBuf buf) {
        // Пустой пакет
    }

    public static class Handler implements IMessageHandler<RequestShopItemsPacket, IMessage> {
        @Override
        public IMessage onMessage(RequestShopItemsPacket message, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            
            if (player != null) {
                String username = player.func_70005_c_();
                // Получаем и отправляем список товаров асинхронно
                // Убеждаемся, что каждый игрок получает только один запрос одновременно
                AtomicBoolean inProgress = CabinetMod.shopItemsRequestInProgress.computeIfAbsent(username, k -> new AtomicBoolean(false));
                // compareAndSet succeeds only when no fetch is running; a second request that
                // arrives before the flag is reset is dropped with no reply, not queued.
                if (inProgress.compareAndSet(false, true)) {
                    CabinetMod.getShopItems(username).thenAccept(shopItems -> {
                        // Отправляем ответ игроку
                        MinecraftServer server = MinecraftServer.func_71276_C();
                        if (server != null) {
                            // Unlike the buy handler, this send happens directly in the completion
                            // callback, without runOnMainThread.
                            EntityPlayerMP freshPlayer = server.func_71203_ab().func_152612_a(username);
                            if (freshPlayer != null) {
                                UpdateShopItemsPacket updatePacket = new UpdateShopItemsPacket(shopItems);
                                PacketHandler.sendToPlayer(updatePacket, freshPlayer);
                            } else {
                                // Игрок отключился, логируем это
                                CabinetMod.LOGGER.warn("[RequestShopItemsPacket] Player " + username + " not found on server when trying to send shop items");
                            }
                        } else {
                            // Сервер недоступен, логируем это
                            CabinetMod.LOGGER.warn("[RequestShopItemsPacket] Server is null when trying to send shop items to " + username);
                        }
                        // Resetting here, after the send or the warning, reopens the gate for the
                        // next request from this player.
                        inProgress.set(false);
                    }).exceptionally(throwable -> {
                        // Отправляем пустой список товаров в случае ошибки, чтобы клиент не ждал вечно
                        CabinetMod.LOGGER.error("[RequestShopItemsPacket] Error getting shop items for " + username + ": " + throwable.getMessage(), throwable);
                        // Reached when getShopItems fails or the callback above throws; the client
                        // gets an empty list so it stops waiting, and the flag is reset below.
                        MinecraftServer server = MinecraftServer.func_71276_C();
                        if (server != null) {
                            EntityPlayerMP freshPlayer = server.func_71203_ab().func_152612_a(username);
                            if (freshPlayer != null) {
                                PacketHandler.sendToPlayer(new UpdateShopItemsPacket(new ArrayList<>()), freshPlayer);
                            }
                        }
                        inProgress.set(false);
                        return null;
                    });
                }
            }
            
            return null;
        }
    }
}
