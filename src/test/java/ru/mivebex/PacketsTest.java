/*
 * Sends client-bound packets straight through PacketHandler.sendToPlayer to Steve, with no server
 * command in between, and reads back the client's screen and HUD text. Open packets must show a
 * new screen, while update packets must replace the list on the screen that is already open.
 */
package ru.mivebex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import ru.mivebex.network.PacketHandler;
import ru.mivebex.network.packet.OpenProfileGuiPacket;
import ru.mivebex.network.packet.OpenShopPacket;
import ru.mivebex.network.packet.UpdateBalancePacket;
import ru.mivebex.network.packet.UpdateBasketItemsPacket;
import ru.mivebex.network.packet.UpdateShopItemsPacket;

/** Client-bound packets, written and read back through the stand-in channel into the client. */
class PacketsTest extends TestHost {
    /**
     * Carries discount data, which the screen shows as '$90 (-10%)' in place of the price of 100.
     */
    private static final ShopItem DISCOUNTED = new ShopItem(1, "Алмаз", 100, 20, "", "Продается", "Чистый алмаз",
            "Ресурсы", "minecraft:diamond", new ShopItem.DiscountInfo(100, 10, 10, 90, "Игрок 3", true));
    /**
     * Leaves every optional field and the discount null, to check that the screen copes with them.
     */
    private static final ShopItem PLAIN = new ShopItem(2, "Хлеб", 5, 200, null, null, null, null, "minecraft:bread", null);

    @Test
    void shopItemsWithAndWithoutDiscountReachTheShopScreen() {
        PacketHandler.sendToPlayer(new OpenShopPacket(Arrays.asList(DISCOUNTED, PLAIN)), steve());
        String screen = screen();
        assertTrue(screen.startsWith("ShopScreen"), screen);
        assertTrue(screen.contains("[icon minecraft:diamond]") && screen.contains("Алмаз") && screen.contains("$90 (-10%)")
                && screen.contains("Осталось: 20") && screen.contains("Чистый алмаз"), screen);
        // Without a discount, the plain price follows the closing bracket and ends the line, as in
        // ') $5\n'.
        assertTrue(screen.contains("[icon minecraft:bread]") && screen.contains(") $5\n") && screen.contains("Осталось: 200"), screen);

        PacketHandler.sendToPlayer(new UpdateShopItemsPacket(Collections.singletonList(PLAIN)), steve());
        screen = screen();
        // The update replaces the list rather than adding to it, so the diamond disappears.
        assertFalse(screen.contains("Алмаз"), screen);
        assertTrue(screen.contains("Хлеб"), screen);
    }

    @Test
    void profileWithTimeToNextRankAndBasketReachesTheProfileScreen() {
        PacketHandler.sendToPlayer(new OpenProfileGuiPacket("Steve", "VIP", 1234, "", 135, "Игрок 3", "Регулярный посетитель",
                Collections.singletonList(new BasketItem(7, "minecraft:bread", "Хлеб", 16)), "До ранга Игрок 4: 5ч"), steve());
        String screen = screen();
        assertTrue(screen.startsWith("PlayerProfileScreen"), screen);
        // 135 minutes are shown as 'Время: 2ч 15м', that is 135 / 60 hours and 135 % 60 minutes.
        for (String text : new String[] {"Ник: Steve", "Группа: VIP", "Баланс: $1234", "Время: 2ч 15м", "Ранг: Игрок 3",
                "Регулярный посетитель", "До ранга Игрок 4: 5ч"}) {
            assertTrue(screen.contains(text), text + " in " + screen);
        }
        // Opening the profile also sets the HUD balance.
        assertTrue(hud().contains("Баланс: $1234"));

        HOST.click(277, 80); // the basket tab
        assertTrue(screen().contains("Хлеб x16"));
        PacketHandler.sendToPlayer(new UpdateBasketItemsPacket(Collections.singletonList(new BasketItem(8, "minecraft:diamond", "Алмаз", 3))), steve());
        screen = screen();
        // The basket update replaces the shown entries: Алмаз x3 comes in and Хлеб x16 is gone.
        assertTrue(screen.contains("Алмаз x3") && !screen.contains("Хлеб x16"), screen);
        awaitShopRequests();
    }

    @Test
    void profileWithoutTimeToNextRankShowsNone() {
        // A null basket and a null time-to-next-rank string must still open the screen.
        PacketHandler.sendToPlayer(new OpenProfileGuiPacket("Steve", "Игрок", 0, "", 0, "Легенда", "Высший ранг",
                null, null), steve());
        String screen = screen();
        assertTrue(screen.contains("Ранг: Легенда") && screen.contains("Высший ранг"), screen);
        assertFalse(screen.contains("До ранга"), screen);
        awaitShopRequests();
    }

    @Test
    void balanceReachesTheHud() {
        PacketHandler.sendToPlayer(new UpdateBalancePacket(4321), steve());
        assertTrue(hud().contains("Баланс: $4321"), hud());
    }
}
