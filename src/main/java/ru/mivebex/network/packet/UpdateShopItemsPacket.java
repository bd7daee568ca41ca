/*
 * Carries a list of shop items and an optional status message over an FML SimpleImpl channel, and
 * a client-side handler applies them. toBytes writes a flag and the optional message, then the
 * item count, then each item's fields followed by an optional discount block. fromBytes reads them
 * back in exactly that order. The handler stores the items in a per-player cache and then pushes
 * them into whichever of the two shop-related screens is currently open.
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
import net.minecraft.client.gui.GuiScreen;

import ru.mivebex.PlayerProfileScreen;
import ru.mivebex.ShopItem;
import ru.mivebex.ShopScreen;

public class UpdateShopItemsPacket implements IMessage {

    /**
     * Both constructors set this to a non-null list, and fromBytes replaces it with a fresh list.
     */
    private List<ShopItem> shopItems;
    /**
     * Null means no message; on the wire this is a single false flag with no string after it.
     */
    private String statusMessage;

    /**
     * FML builds messages through this no-argument constructor before calling fromBytes to fill
     * them.
     */
    public UpdateShopItemsPacket() {
        this.shopItems = new ArrayList<>();
        this.statusMessage = null;
    }

    public UpdateShopItemsPacket(List<ShopItem> shopItems) {
        // A null argument becomes an empty list, so toBytes writes a count of 0 instead of failing
        // on size().
        this.shopItems = shopItems != null ? shopItems : new ArrayList<>();
        this.statusMessage = null;
    }

    public List<ShopItem> getShopItems() {
        return shopItems;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String message) {
        this.statusMessage = message;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Every read here must mirror the write order in toBytes; one field out of place shifts
        // every read that follows.
        boolean hasMessage = buf.readBoolean();
        if (hasMessage) {
            statusMessage = ByteBufUtils.readUTF8String(buf);
        } else {
            statusMessage = null;
        }
        // A size of zero or below skips the loop and leaves an empty list.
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
            
            // Читаем информацию о скидке
            ShopItem.DiscountInfo discountInfo = null;
            // Without this flag the discount fields are absent from the stream and discountInfo
            // stays null.
            if (buf.readBoolean()) { // Есть ли информация о скидке
                int originalPrice = buf.readInt();
                int discountPercent = buf.readInt();
                int discountAmount = buf.readInt();
                int finalPrice = buf.readInt();
                String userRank = ByteBufUtils.readUTF8String(buf);
                boolean hasDiscount = buf.readBoolean();
                
                discountInfo = new ShopItem.DiscountInfo(originalPrice, discountPercent, discountAmount,
                    finalPrice, userRank, hasDiscount);
            }
            
            shopItems.add(new ShopItem(id, name, price, count, icon, status, description, category, itemIdMinecraft, discountInfo));
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        // Example: message "OK" with one item and no discount encodes as true, "OK", 1, the item's
        // fields, then false.
        buf.writeBoolean(statusMessage != null);
        if (statusMessage != null) {
            ByteBufUtils.writeUTF8String(buf, statusMessage);
        }
        buf.writeInt(shopItems.size());
        for (ShopItem item : shopItems) {
            buf.writeInt(item.id);
            ByteBufUtils.writeUTF8String(buf, item.name);
            buf.writeInt(item.price);
            buf.writeInt(item.count);
            // These null strings are sent as empty strings, so the receiver gets "" rather than
            // null for them.
            ByteBufUtils.writeUTF8String(buf, item.icon != null ? item.icon : "");
            ByteBufUtils.writeUTF8String(buf, item.status != null ? item.status : "");
            ByteBufUtils.writeUTF8String(buf, item.description != null ? item.description : "");
            ByteBufUtils.writeUTF8String(buf, item.category != null ? item.category : "");
            ByteBufUtils.writeUTF8String(buf, item.itemIdMinecraft != null ? item.itemIdMinecraft : "");
            
            // Записываем информацию о скидке
            if (item.discountInfo != null) {
                buf.writeBoolean(true); // Есть информация о скидке
                buf.writeInt(item.discountInfo.originalPrice);
                buf.writeInt(item.discountInfo.discountPercent);
                buf.writeInt(item.discountInfo.discountAmount);
                buf.writeInt(item.discountInfo.finalPrice);
                // A null rank likewise arrives as an empty string, while hasDiscount travels
                // separately from the numeric fields.
                ByteBufUtils.writeUTF8String(buf, item.discountInfo.userRank != null ? item.discountInfo.userRank : "");
                buf.writeBoolean(item.discountInfo.hasDiscount);
            } else {
                buf.writeBoolean(false); // Нет информации о скидке
            }
        }
    }

    /**
     * Runs on the client only and takes the decoded message, not the raw buffer.
     */
    public static class Handler implements IMessageHandler<UpdateShopItemsPacket, IMessage> {
        @Override
        @SideOnly(Side.CLIENT)
        public IMessage onMessage(UpdateShopItemsPacket message, MessageContext ctx) {
            List<ShopItem> items = message.getShopItems();
            Minecraft mc = Minecraft.func_71410_x();
            
            // Сохраняем items в кеш
            if (mc != null) {
                // When field_71439_g is null, the items are cached under the key "unknown".
                String username = mc.field_71439_g != null ? mc.field_71439_g.func_70005_c_() : "unknown";
                // The cache is updated before the screen check, so it is refreshed even when
                // neither shop screen is open.
                PlayerProfileScreen.updateShopItemsCache(username, items);
            }
            
            if (mc != null) {
                // Проверяем, открыт ли экран профиля
                GuiScreen currentScreen = mc.field_71462_r;
                // Only the profile screen receives the status message; ShopScreen gets the item
                // list alone.
                if (currentScreen instanceof PlayerProfileScreen) {
                    PlayerProfileScreen profileScreen = (PlayerProfileScreen) currentScreen;
                    profileScreen.updateShopItems(items);
                    if (message.getStatusMessage() != null) {
                        profileScreen.showStatusMessage(message.getStatusMessage());
                    }
                } else if (currentScreen instanceof ShopScreen) {
                    // Обновляем экран ShopScreen
                    ShopScreen shopScreen = (ShopScreen) currentScreen;
                    shopScreen.updateShopItems(items);
                }
            }
            // Returning null means no reply message is sent back.
            return null;
        }
    }
}
