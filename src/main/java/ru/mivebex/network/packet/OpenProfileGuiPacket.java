/*
 * Sends a player's profile from server to client: name, donated group, balance, skin URL, play
 * time, rank name and description, basket contents, and an optional time to the next rank. toBytes
 * and fromBytes walk the fields in one fixed order. The basket is a count followed by records, and
 * the last field sits behind a presence flag, so senders that omit it still decode. On the client,
 * the handler passes the decoded message to ClientPacketHandler.handleOpenProfilePacket.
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

import ru.mivebex.BasketItem;
import ru.mivebex.network.ClientPacketHandler;

public class OpenProfileGuiPacket implements IMessage {
    private String username;
    private String donatedGroup; // Донат-группа игрока
    private int gameBalance; // Игровой баланс
    private String skinURL; // URL скина игрока
    private int playTime; // Время игры на сервере
    private String rankName; // Название текущего ранга
    private String rankDescription; // Описание текущего ранга
    /**
     * The full constructor sets this to a non-null list, swapping null for an empty one, and
     * fromBytes always builds a new list, so toBytes can call size() on instances made either way.
     */
    private List<BasketItem> basketItems; // Корзина игрока
    private String timeToNextRank; // Время до следующего ранга

    public OpenProfileGuiPacket() {
        // Пустой конструктор для reflection
    }

    public OpenProfileGuiPacket(String username, String donatedGroup, int gameBalance, String skinURL, int playTime,
                                String rankName, String rankDescription, List<BasketItem> basketItems, String timeToNextRank) {
        this.username = username;
        this.donatedGroup = donatedGroup;
        this.gameBalance = gameBalance;
        this.skinURL = skinURL;
        this.playTime = playTime;
        this.rankName = rankName;
        this.rankDescription = rankDescription;
        this.basketItems = basketItems != null ? basketItems : new ArrayList<>();
        this.timeToNextRank = timeToNextRank;
    }
    
    public String getTimeToNextRank() {
        return timeToNextRank;
    }

    public String getUsername() {
        return username;
    }

    public String getDonatedGroup() {
        return donatedGroup;
    }

    public int getGameBalance() {
        return gameBalance;
    }

    public String getSkinURL() {
        return skinURL;
    }

    public int getPlayTime() {
        return playTime;
    }

    public String getRankName() {
        return rankName;
    }

    public String getRankDescription() {
        return rankDescription;
    }

    public List<BasketItem> getBasketItems() {
        return basketItems;
    }

    /**
     * The field order here must mirror toBytes exactly; strings go through ByteBufUtils as
     * length-prefixed UTF-8, and ints take 4 bytes each.
     */
    @Override
    public void fromBytes(ByteBuf buf) {
        username = ByteBufUtils.readUTF8String(buf);
        donatedGroup = ByteBufUtils.readUTF8String(buf);
        gameBalance = buf.readInt();
        skinURL = ByteBufUtils.readUTF8String(buf);
        playTime = buf.readInt();
        rankName = ByteBufUtils.readUTF8String(buf);
        rankDescription = ByteBufUtils.readUTF8String(buf);
        
        // Читаем корзину
        int basketSize = buf.readInt();
        basketItems = new ArrayList<>();
        for (int i = 0; i < basketSize; i++) {
            int id = buf.readInt();
            String itemId = ByteBufUtils.readUTF8String(buf);
            String name = ByteBufUtils.readUTF8String(buf);
            int count = buf.readInt();
            basketItems.add(new BasketItem(id, itemId, name, count));
        }
        
        // Читаем timeToNextRank с обратной совместимостью
        timeToNextRank = null;
        try {
            if (buf.readableBytes() >= 1) {
                boolean hasTimeToNext = buf.readBoolean();
                // The extra readableBytes check means a true flag with no bytes after it still
                // ends as null instead of a failed read.
                if (hasTimeToNext && buf.readableBytes() > 0) {
                    timeToNextRank = ByteBufUtils.readUTF8String(buf);
                }
            }
        } catch (Exception e) {
            // Если читать не удалось, используем null (обратная совместимость)
            timeToNextRank = null;
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, username);
        ByteBufUtils.writeUTF8String(buf, donatedGroup);
        buf.writeInt(gameBalance);
        ByteBufUtils.writeUTF8String(buf, skinURL);
        buf.writeInt(playTime);
        ByteBufUtils.writeUTF8String(buf, rankName);
        ByteBufUtils.writeUTF8String(buf, rankDescription);
        
        // Записываем корзину
        buf.writeInt(basketItems.size());
        for (BasketItem item : basketItems) {
            buf.writeInt(item.id);
            ByteBufUtils.writeUTF8String(buf, item.itemId);
            ByteBufUtils.writeUTF8String(buf, item.name);
            buf.writeInt(item.count);
        }
        
        // Записываем timeToNextRank
        if (timeToNextRank != null) {
            buf.writeBoolean(true);
            ByteBufUtils.writeUTF8String(buf, timeToNextRank);
        } else {
            buf.writeBoolean(false);
        }
    }

    public static class Handler implements IMessageHandler<OpenProfileGuiPacket, IMessage> {
        @Override
        @SideOnly(Side.CLIENT)
        public IMessage onMessage(OpenProfileGuiPacket message, MessageContext ctx) {
            ClientPacketHandler.handleOpenProfilePacket(message);
            return null;
        }
    }
}
