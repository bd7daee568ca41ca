/*
 * Sends the shop catalogue from server to client as a list of ShopItem records, each of which may
 * carry discount details. toBytes writes a count, then for each item its fixed fields and a
 * discount block behind a boolean flag. fromBytes reads the same layout and rebuilds ShopItem and
 * ShopItem.DiscountInfo objects. The client handler hands the result to
 * ClientPacketHandler.handleOpenShopPacket.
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

import ru.mivebex.ShopItem;
import ru.mivebex.network.ClientPacketHandler;

public class OpenShopPacket implements IMessage {
    private List<ShopItem> shopItems;

    /**
     * Starts with an empty list, so a message built by the no-argument constructor serializes as a
     * zero count.
     */
    public OpenShopPacket() {
        this.shopItems = new ArrayList<>();
    }

    public OpenShopPacket(List<ShopItem> shopItems) {
        this.shopItems = shopItems != null ? shopItems : new ArrayList<>();
    }

    public List<ShopItem> getShopItems() {
        return shopItems;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // size comes from the sender, and each item consumes its fields in exactly the order
        // toBytes writes them, so any change to the layout must be made on both sides.
        int size = buf.readInt();
        shopItems = new ArrayList<>();
        
        for (int i = 0; i < size; i++) {
            int id = buf.readInt();
            String name = ByteBufUtils.readUTF8String(buf);
            int price = buf.readInt();
            int count = buf.readInt();
            String icon = ByteBufUtils.readUTF8String(buf);
            String status = ByteBufUtils.readUTF8String(buf);
            String description = ByteBufUtils.readUTF8String(buf);
            String category = ByteBufUtils.readUTF8String(buf);
            String itemIdMinecraft = ByteBufUtils.readUTF8String(buf);
            
            // Читаем информацию о скидке, если она есть
            ShopItem.DiscountInfo discountInfo = null;
            // When the flag is false, the item gets a null discountInfo and nothing more is read
            // for it; when it is true, four ints, a string and a boolean follow.
            if (buf.readBoolean()) { // флаг наличия информации о скидке
                int originalPrice = buf.readInt();
                int discountPercent = buf.readInt();
                int discountAmount = buf.readInt();
                int finalPrice = buf.readInt();
                String userRank = ByteBufUtils.readUTF8String(buf);
                boolean hasDiscount = buf.readBoolean();
                
                discountInfo = new ShopItem.DiscountInfo(originalPrice, discountPercent, discountAmount, finalPrice, userRank, hasDiscount);
            }
            
            shopItems.add(new ShopItem(id, name, price, count, icon, status, description, category, itemIdMinecraft, discountInfo));
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(shopItems.size());
        for (ShopItem item : shopItems) {
            buf.writeInt(item.id);
            ByteBufUtils.writeUTF8String(buf, item.name);
            buf.writeInt(item.price);
            buf.writeInt(item.count);
            // Null optional strings are sent as empty strings, so after a round trip the client
            // sees "" where the server had null; name is written as it is.
            ByteBufUtils.writeUTF8String(buf, item.icon != null ? item.icon : "");
            ByteBufUtils.writeUTF8String(buf, item.status != null ? item.status : "");
            ByteBufUtils.writeUTF8String(buf, item.description != null ? item.description : "");
            ByteBufUtils.writeUTF8String(buf, item.category != null ? item.category : "");
            ByteBufUtils.writeUTF8String(buf, item.itemIdMinecraft != null ? item.itemIdMinecraft : "");
            
            // Записываем информацию о скидке, если она есть
            if (item.discountInfo != null) {
                buf.writeBoolean(true); // информация о скидке присутствует
                buf.writeInt(item.discountInfo.originalPrice);
                buf.writeInt(item.discountInfo.discountPercent);
                buf.writeInt(item.discountInfo.discountAmount);
                buf.writeInt(item.discountInfo.finalPrice);
                // A null userRank is also sent as "", matching the other optional strings.
                ByteBufUtils.writeUTF8String(buf, item.discountInfo.userRank != null ? item.discountInfo.userRank : "");
                buf.writeBoolean(item.discountInfo.hasDiscount);
            } else {
                buf.writeBoolean(false); // no discount
            }
        }
    }

    public static class Handler implements IMessageHandler<OpenShopPacket, IMessage> {
        @Override
        @SideOnly(Side.CLIENT)
        public IMessage onMessage(OpenShopPacket message, MessageContext ctx) {
            ClientPacketHandler.handleOpenShopPacket(message);
            return null;
        }
    }
}
