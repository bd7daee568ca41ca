/*
 * Empty client-to-server request that makes the server send profile data; the handler passes the
 * sender and true to CabinetMod.handlePlayerData and returns no reply.
 */
package ru.mivebex.network.packet;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

import ru.mivebex.CabinetMod;

public class RequestProfileDataPacket implements IMessage {
    public RequestProfileDataPacket() {
        // Пустой конструктор для Netty
    }
    
    @Override
    public void fromBytes(ByteBuf buf) {
        // Нет данных для декодирования
    }
    
    @Override
    public void toBytes(ByteBuf buf) {
        // Нет данных для кодирования
    }
    
    public static class Handler implements IMessageHandler<RequestProfileDataPacket, IMessage> {
        @Override
        public IMessage onMessage(RequestProfileDataPacket message, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            
            // The message carries no fields, so what comes back depends only on who sent it; a
            // request with no resolved sender triggers nothing.
            if (player != null) {
                // Принудительно запрашиваем данные профиля
                CabinetMod.handlePlayerData(player, true);
            }
            
            return null; // Ответ не требуется
        }
    }
}
