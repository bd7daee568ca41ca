/*
 * Carries one int balance from server to client; the client handler passes the message to
 * ClientPacketHandler.handleUpdateBalancePacket and sends no reply.
 */
package ru.mivebex.network.packet;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import io.netty.buffer.ByteBuf;

import ru.mivebex.network.ClientPacketHandler;

public class UpdateBalancePacket implements IMessage {
    private int balance;

    /**
     * The no-argument constructor leaves balance at 0 until fromBytes fills it from the 4-byte
     * body.
     */
    public UpdateBalancePacket() {
        // Пустой конструктор для reflection
    }

    public UpdateBalancePacket(int balance) {
        this.balance = balance;
    }

    public int getBalance() {
        return balance;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        this.balance = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(this.balance);
    }

    /**
     * The buy handler sends this after a successful purchase, once the new balance has been
     * fetched.
     */
    public static class Handler implements IMessageHandler<UpdateBalancePacket, IMessage> {
        @Override
        @SideOnly(Side.CLIENT)
        public IMessage onMessage(UpdateBalancePacket message, MessageContext ctx) {
            ClientPacketHandler.handleUpdateBalancePacket(message);
            return null;
        }
    }
}
