/*
 * Carries no data. Its handler runs on the server for the sending player, reads that player's
 * basket through CabinetMod.getBasketItems and hands the entries over one by one. Each entry's id
 * is resolved with GameRegistry and the entry is removed from the basket mod by reflection. Only
 * then is the stack put into the inventory or, if that fails, passed to func_146097_a. The number
 * handed over decides between a success notice and a partial warning, and the handler finally
 * re-reads the basket and sends it back.
 */
package ru.mivebex.network.packet;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.common.registry.GameRegistry;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import ru.mivebex.BasketItem;
import ru.mivebex.CabinetMod;
import ru.mivebex.NotificationUtil;
import ru.mivebex.network.PacketHandler;

/**
 * Empty client-to-server request to move the basket into the inventory. The reply is an
 * UpdateBasketItemsPacket with what is left in the basket.
 */
public class ClaimBasketItemsPacket implements IMessage {
    /**
     * The channel needs a no-argument constructor to build the message before calling fromBytes.
     */
    public ClaimBasketItemsPacket() {}

    @Override
    public void fromBytes(ByteBuf buf) {
        // Пустой пакет
    }

    @Override
    public void toBytes(ByteBuf buf) {
        // Пустой пакет
    }

    public static class Handler implements IMessageHandler<ClaimBasketItemsPacket, IMessage> {
        @Override
        public IMessage onMessage(ClaimBasketItemsPacket message, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;

            if (player != null) {
                String username = player.func_70005_c_();
                List<BasketItem> items = CabinetMod.getBasketItems(username);

                if (items.isEmpty()) {
                    NotificationUtil.showInfo(player, "Корзина пуста");
                } else {
                    int given = 0;
                    for (BasketItem basketItem : items) {
                        // Entries whose item is not registered here stay in the basket.
                        String[] parts = basketItem.itemId != null ? basketItem.itemId.split(":") : new String[0];
                        // An id such as 'minecraft:bread' splits into two parts. An id with no
                        // colon or with several colons does not, and a null id gives no parts, so
                        // all of these end as a null item.
                        Item item = parts.length == 2 ? GameRegistry.findItem(parts[0], parts[1]) : null;
                        if (item == null) {
                            CabinetMod.LOGGER.warn("Предмет из корзины не найден: " + basketItem.itemId + " (игрок " + username + ")");
                            continue;
                        }

                        // Same reflection as CabinetMod.getBasketItems, so the basket mod stays optional.
                        try {
                            Class<?> shopBasketModClass = Class.forName("com.spirithaven.shop.ShopBasketMod");
                            Method removeMethod = shopBasketModClass.getMethod("removeBasketItem", String.class, int.class);
                            // Removal comes before the stack is made, so an entry that cannot be
                            // removed is never handed out and stays in the basket.
                            removeMethod.invoke(null, username, basketItem.id);
                        } catch (Exception e) {
                            CabinetMod.LOGGER.error("Не удалось убрать предмет из корзины для " + username + ": " + e);
                            continue;
                        }

                        ItemStack itemStack = new ItemStack(item, basketItem.count);
                        if (!player.field_71071_by.func_70441_a(itemStack)) {
                            player.func_146097_a(itemStack, false, false);
                        }
                        given++;
                    }

                    // With three entries and one unknown item, given is 2, and the player sees the
                    // warning with '2 из 3'.
                    if (given == items.size()) {
                        NotificationUtil.showSuccess(player, "Вы получили предметы из корзины: " + given);
                    } else {
                        NotificationUtil.showWarning(player, "Получено предметов: " + given + " из " + items.size() + ". Остальные остались в корзине");
                    }
                }

                // This is sent on every path, the empty basket included, and is read after the
                // removals so the client's list matches what is left.
                PacketHandler.sendToPlayer(new UpdateBasketItemsPacket(CabinetMod.getBasketItems(username)), player);
            }

            return null;
        }
    }
}
