/*
 * Empty client-to-server request for the basket. The server handler reads the sender's basket
 * through CabinetMod.getBasketItems and answers with an UpdateBasketItemsPacket sent from the main
 * server thread.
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
import ru.mivebex.network.PacketHandler;

public class RequestBasketItemsPacket implements IMessage {
    // Пакет без данных, просто запрос корзины
    public RequestBasketItemsPacket() {}

    @Override
    public void fromBytes(ByteBuf buf) {
        // Ничего не читаем
    }

    @Override
    public void toBytes(ByteBuf buf) {
        // Ничего не записываем
    }

    public static class Handler implements IMessageHandler<RequestBasketItemsPacket, IMessage> {
        @Override
        public IMessage onMessage(RequestBasketItemsPacket message, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            
            if (player != null) {
                String username = player.func_70005_c_();
                
                // Получаем корзину игрока
                List<BasketItem> items = CabinetMod.getBasketItems(username);
                
                // Отправляем обновление корзины на главном потоке сервера
                MinecraftServer server = MinecraftServer.func_71276_C();
                if (server != null) {
                    // Inside the queued task, the player is taken from the server again by
                    // username, so a player who disconnected in between receives nothing.
                    CabinetMod.runOnMainThread(() -> {
                        EntityPlayerMP freshPlayer = server.func_71203_ab().func_152612_a(username);
                        if (freshPlayer != null) {
                            PacketHandler.sendToPlayer(new UpdateBasketItemsPacket(items), freshPlayer);
                        }
                    });
                }
            }
            
            // No direct reply; the basket goes out later as a separate message.
            return null;
        }
    }
}
