/*
 * Sends a player's basket from server to client as a count followed by records of int id, string
 * itemId, string name and int count, the same record layout OpenProfileGuiPacket uses for its
 * basket. On the client, the handler applies the list only while a PlayerProfileScreen is open.
 */
package ru.mivebex.network.packet;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import ru.mivebex.BasketItem;
import ru.mivebex.PlayerProfileScreen;

public class UpdateBasketItemsPacket implements IMessage {
    private List<BasketItem> basketItems;

    /**
     * An empty list by default, so a message made without arguments still serializes as a zero
     * count.
     */
    public UpdateBasketItemsPacket() {
        this.basketItems = new ArrayList<>();
    }

    public UpdateBasketItemsPacket(List<BasketItem> basketItems) {
        this.basketItems = basketItems != null ? basketItems : new ArrayList<>();
    }

    public List<BasketItem> getBasketItems() {
        return basketItems;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // A size of 0 gives an empty list; otherwise exactly size records are read, in the order
        // toBytes writes them.
        int size = buf.readInt();
        basketItems = new ArrayList<>();
        
        for (int i = 0; i < size; i++) {
            int id = buf.readInt();
            String itemId = ByteBufUtils.readUTF8String(buf);
            String name = ByteBufUtils.readUTF8String(buf);
            int count = buf.readInt();
            
            basketItems.add(new BasketItem(id, itemId, name, count));
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(basketItems.size());
        for (BasketItem item : basketItems) {
            buf.writeInt(item.id);
            ByteBufUtils.writeUTF8String(buf, item.itemId);
            ByteBufUtils.writeUTF8String(buf, item.name);
            buf.writeInt(item.count);
        }
    }

    public static class Handler implements IMessageHandler<UpdateBasketItemsPacket, IMessage> {
        @Override
        @SideOnly(Side.CLIENT)
        public IMessage onMessage(UpdateBasketItemsPacket message, MessageContext ctx) {
            Minecraft mc = Minecraft.func_71410_x();
            // If any other screen, or none, is held in mc.field_71462_r, the update is discarded
            // and not kept for later.
            if (mc.field_71462_r instanceof PlayerProfileScreen) {
                PlayerProfileScreen profileScreen = (PlayerProfileScreen) mc.field_71462_r;
                profileScreen.updateBasketItems(message.getBasketItems());
            }
            return null;
        }
    }
}
