/*
 * Drives the client's profile screen, shop screen and balance HUD through the shared host. Each
 * test opens a screen by command, inventory button or shop packet, clicks and types at screen
 * coordinates, then checks the text dump of the screen, the HUD or the player's chat. Prices are
 * checked as differences in the balance the mod reads from the web API.
 */
package ru.mivebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.spirithaven.shop.ShopBasketMod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;

import org.junit.jupiter.api.Test;

import ru.mivebex.network.PacketHandler;
import ru.mivebex.network.packet.OpenShopPacket;

/** The client's screens and HUD, clicked and typed into as a player does. */
class ScreensTest extends TestHost {
    /**
     * Closes any open screen first, so only the screen the command opens can satisfy the wait,
     * then waits for the list request that screen sends.
     */
    private static String openProfile() {
        HOST.mc.func_147108_a(null);
        HOST.command("Steve", "/shprofile");
        await("the profile screen", () -> screen().startsWith("PlayerProfileScreen"));
        awaitShopRequests();
        return screen();
    }

    /**
     * Focuses the field with a click and sends the same key sequence around the typed text for
     * every caller, so each expected field text is what the screen makes of that string.
     */
    private static void typeQuantity(int fieldX, int fieldY, String text) {
        HOST.click(fieldX, fieldY);
        HOST.key('\0', 14);
        HOST.key('\0', 14);
        HOST.key('\0', 14);
        HOST.type(text);
        HOST.key('\0', 28);
    }

    @Test
    void inventoryButtonOpensTheProfile() {
        HOST.openInventory();
        // The button with id 1000 has a blank label and a 20x20 box at 527,218, so the click at
        // 530,225 falls inside it.
        assertTrue(screen().contains("button 1000 \"\" at 527,218 20x20"), screen());
        HOST.click(530, 225);
        await("the profile screen", () -> screen().startsWith("PlayerProfileScreen"));
        awaitShopRequests();
    }

    @Test
    void profileShopTabLoadsSortsTakesAQuantityAndBuys() throws Exception {
        openProfile();
        HOST.click(380, 80);
        String screen = screen();
        assertTrue(screen.contains("Алмаз") && screen.contains("Маяк") && screen.contains("button 3 \"Сортировка: По имени (А-Я)\""), screen);

        // The sort button turns А-Я into Я-А, which puts Эндер-жемчуг ahead of Хлеб, so it becomes
        // the first card.
        HOST.click(560, 100);
        screen = screen();
        assertTrue(screen.contains("Сортировка: По имени (Я-А)") && screen.indexOf("Эндер-жемчуг") < screen.indexOf("Хлеб"), screen);

        // Two ender pearls from that first card cost 80, which is the drop the balance check
        // expects.
        int before = balance(steve());
        typeQuantity(130, 180, "2");
        assertTrue(screen().contains("(122,177) [field 110x14] \"2\""), screen());
        HOST.click(130, 198);
        awaitChat(steve().chatReceived, "Куплено: Эндер-жемчуг x2");
        await("the status on the screen", () -> screen().contains("Куплено: Эндер-жемчуг x2"));
        assertEquals(before - 80, balance(steve()));

        // A quantity belongs to its item, so a new order starts every card at 1.
        typeQuantity(130, 180, "2");
        HOST.click(560, 100);
        assertTrue(screen().contains("(122,177) [field 110x14] \"1\""), screen());
    }

    /**
     * The names are zero-padded to three digits, so name order matches number order, as in Товар
     * 001 before Товар 004.
     */
    private static List<ShopItem> items(int count) {
        List<ShopItem> items = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            items.add(new ShopItem(i, String.format("Товар %03d", i), 1, 5, "", "", "", "", "minecraft:stone", null));
        }
        return items;
    }

    @Test
    void profileListsScrollToTheirEndAndStayPutWhenClicked() throws Exception {
        List<Integer> entries = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            entries.add(ShopBasketMod.addBasketItem("Steve", "minecraft:stone", "Камень " + i, 1));
        }
        try {
            openProfile();
            HOST.click(277, 80);
            // Twenty basket entries overflow the tab, and ten scroll steps bring the last one,
            // Камень 20, into view.
            for (int i = 0; i < 10; i++) {
                HOST.scroll(300, 200, -1);
            }
            assertTrue(screen().contains("Камень 20 x1"), screen());

            HOST.click(380, 80);
            ((PlayerProfileScreen) HOST.mc.field_71462_r).updateShopItems(items(12));
            // After twelve items replace the shop tab's list, one step hides Товар 001, and the
            // click on a card at 150,140 must not reset that scroll.
            HOST.scroll(300, 200, -1);
            HOST.click(150, 140);
            String screen = screen();
            assertTrue(screen.contains("Товар 004") && !screen.contains("Товар 001"), screen);
        } finally {
            // Closes the screen, removes exactly the twenty added entries and reloads the cached
            // shop list, so later tests see the API's own items.
            HOST.mc.func_147108_a(null);
            entries.forEach(id -> ShopBasketMod.removeBasketItem("Steve", id));
            PlayerProfileScreen.updateShopItemsCache("Steve", CabinetMod.getShopItems("Steve").get());
        }
    }

    @Test
    void claimGivesTheBasketAndEmptiesIt() throws Exception {
        assertTrue(CabinetMod.buyShopItem("Steve", 4, 3).get().success);
        // The expected gain sums every bread entry in the basket, including any left by earlier
        // purchases, because claiming hands over the whole basket.
        int bread = CabinetMod.getBasketItems("Steve").stream().filter(item -> item.itemId.equals("minecraft:bread")).mapToInt(item -> item.count).sum();
        int breadBefore = count(steve(), "minecraft:bread");

        openProfile();
        HOST.click(277, 80);
        assertTrue(screen().contains("Хлеб x3"), screen());
        HOST.click(620, 455);
        awaitChat(steve().chatReceived, "Вы получили предметы из корзины");
        assertTrue(screen().contains("Корзина пуста"), screen());
        assertTrue(CabinetMod.getBasketItems("Steve").isEmpty());
        assertEquals(breadBefore + bread, count(steve(), "minecraft:bread"));
    }

    /**
     * Adds up stack sizes of matching stacks in the main inventory, skipping empty slots, which
     * hold null.
     */
    private static int count(EntityPlayerMP player, String itemId) {
        return Arrays.stream(player.field_71071_by.mainInventory).filter(stack -> stack != null && stack.getItem().getId().equals(itemId))
                .mapToInt(stack -> stack.stackSize).sum();
    }

    @Test
    void shopScreenSortsRefreshesAndBuys() throws Exception {
        HOST.mc.func_147108_a(null);
        HOST.command("Steve", "/shshop");
        await("the shop screen", () -> screen().startsWith("ShopScreen"));
        HOST.click(600, 80);
        assertTrue(screen().contains("Сортировка: По имени (Я-А)"));
        // The refresh reloads the list but keeps the Я-А order, so Эндер-жемчуг still precedes
        // Алмаз.
        HOST.click(100, 410);
        awaitShopRequests();
        String screen = screen();
        assertTrue(screen.indexOf("Эндер-жемчуг") < screen.indexOf("Алмаз"), screen);

        HOST.command("Steve", "/shshop");
        await("a new shop screen", () -> screen().contains("Сортировка: По имени (А-Я)"));
        int before = balance(steve());
        // Diamond is 10% off 100, so one costs 90.
        HOST.click(150, 150);
        awaitChat(steve().chatReceived, "Куплено: Алмаз x1");
        await("the balance in the HUD", () -> hud().contains("Баланс: $" + (before - 90)));

        // That card asks $100000, so the purchase is refused and the balance stays at before - 90.
        HOST.click(600, 150);
        awaitChat(steve().chatReceived, "[Ошибка] Недостаточно средств: нужно $100000");
        assertEquals(before - 90, balance(steve()));

        // Past a hundred items, the cards' Buy buttons leave the sort button where it is.
        PacketHandler.sendToPlayer(new OpenShopPacket(items(110)), steve());
        for (int i = 0; i < 25; i++) {
            HOST.scroll(300, 200, -1);
        }
        assertTrue(screen().contains("\"Сортировка: По имени (А-Я)\" at 577,75"), screen());
        HOST.mc.func_147108_a(null);
    }

    @Test
    void shopQuantityTakesDigitsOnlyClampedToStockAndSixtyFour() {
        PacketHandler.sendToPlayer(new OpenShopPacket(Arrays.asList(
                new ShopItem(1, "A", 1, 200, "", "", "", "", "minecraft:stone", null),
                new ShopItem(2, "B", 1, 10, "", "", "", "", "minecraft:dirt", null))), steve());
        // Typing 0 becomes the minimum of 1.
        typeQuantity(105, 150, "0");
        assertTrue(screen().contains("(100,145) [field 40x16] \"1\""), screen());
        // Non-digits are dropped, leaving 999, which is capped at 64 because A's limit of 200 is
        // higher.
        typeQuantity(105, 150, "x9y99");
        assertTrue(screen().contains("(100,145) [field 40x16] \"64\""), screen());
        // B caps 999 at its own limit of 10, which is below 64.
        typeQuantity(255, 150, "999");
        assertTrue(screen().contains("(250,145) [field 40x16] \"10\""), screen());
        typeQuantity(255, 150, "7");
        assertTrue(screen().contains("(250,145) [field 40x16] \"7\""), screen());

        // A quantity belongs to its item, so a new order starts every card at 1.
        HOST.click(600, 80);
        String screen = screen();
        assertTrue(screen.contains("(100,145) [field 40x16] \"1\"") && screen.contains("(250,145) [field 40x16] \"1\""), screen);
    }

    @Test
    void hudFollowsABalanceChange() throws Exception {
        int before = balance(steve());
        // With no player sender, the console command adds 3 to Steve's balance.
        HOST.command(null, "shaddbalance Steve 3");
        await("the balance in the HUD", () -> hud().contains("Баланс: $" + (before + 3)));
    }
}
