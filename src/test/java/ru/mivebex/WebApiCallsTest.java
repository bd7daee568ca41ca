/*
 * Exercises the mod's asynchronous balance, transfer, shop list and purchase calls against the web
 * API, reading each result with get(). Checks compare with balances read at the start of each
 * test, since other tests in the same JVM change them too.
 */
package ru.mivebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The mod's public calls against the web API stand-in that the config points at. */
class WebApiCallsTest extends TestHost {
    /**
     * Read when the class initializes, after TestHost's static block has logged both players in.
     */
    private static final UUID STEVE = steve().func_110124_au();
    private static final UUID ALEX = alex().func_110124_au();

    @Test
    void balanceIsAddedAndTransferred() throws Exception {
        int alex = CabinetMod.getBalance(ALEX).get();
        int steve = CabinetMod.getBalance(STEVE).get();
        assertTrue(CabinetMod.addBalance(ALEX, 50).get());
        assertEquals(alex + 50, CabinetMod.getBalance(ALEX).get());
        // Moving 30 from Alex to Steve leaves Alex 20 up overall after the deposit of 50.
        assertTrue(CabinetMod.transfer(ALEX, STEVE, 30).get());
        assertEquals(alex + 20, CabinetMod.getBalance(ALEX).get());
        assertEquals(steve + 30, CabinetMod.getBalance(STEVE).get());

        // A transfer beyond Alex's balance and a zero deposit both return false and change
        // nothing.
        assertFalse(CabinetMod.transfer(ALEX, STEVE, 1000000).get());
        assertFalse(CabinetMod.addBalance(ALEX, 0).get());
        assertEquals(alex + 20, CabinetMod.getBalance(ALEX).get());
    }

    @Test
    void shopItemsCarryTheirDiscount() throws Exception {
        List<ShopItem> items = CabinetMod.getShopItems("Alex").get();
        ShopItem diamond = items.stream().filter(item -> item.id == 1).findFirst().get();
        assertNotNull(diamond.discountInfo);
        // Item 1 keeps its list price of 100 and 10% off, which gives a final price of 90.
        assertEquals(100, diamond.discountInfo.originalPrice);
        assertEquals(10, diamond.discountInfo.discountPercent);
        assertEquals(90, diamond.getFinalPrice());
        assertTrue(diamond.discountInfo.hasDiscount);
        assertEquals("minecraft:diamond", diamond.itemIdMinecraft);

        ShopItem apple = items.stream().filter(item -> item.id == 2).findFirst().get();
        // With no discount, item 2's final price is its plain 250.
        assertNull(apple.discountInfo);
        assertEquals(250, apple.getFinalPrice());
    }

    @Test
    void aPurchaseIsChargedAndLandsInTheBasket() throws Exception {
        int before = CabinetMod.getBalance(ALEX).get();
        // Two of item 3 cost 80, taken from the balance and reported in the result.
        CabinetMod.PurchaseResult bought = CabinetMod.buyShopItem("Alex", 3, 2).get();
        assertTrue(bought.success, bought.message);
        assertEquals(before - 80, bought.newBalance);
        assertEquals(before - 80, CabinetMod.getBalance(ALEX).get());
        assertTrue(CabinetMod.getBasketItems("Alex").stream()
                .anyMatch(item -> item.itemId.equals("minecraft:ender_pearl") && item.name.equals("Эндер-жемчуг") && item.count == 2));

        // Item 5 is refused for lack of funds, with the needed amount in the message and no
        // charge.
        CabinetMod.PurchaseResult refused = CabinetMod.buyShopItem("Alex", 5, 2).get();
        assertFalse(refused.success);
        assertEquals("Недостаточно средств: нужно $1000", refused.message);
        assertEquals(before - 80, CabinetMod.getBalance(ALEX).get());
    }

    @Test
    void aWrongSecretGivesTheFailureValues() throws Exception {
        // API_SECRET is a static shared by every test, so the finally block must restore it, or
        // later calls would fail as well.
        String secret = CabinetMod.API_SECRET;
        CabinetMod.API_SECRET = "wrong";
        try {
            assertEquals(0, CabinetMod.getBalance(STEVE).get());
            assertFalse(CabinetMod.addBalance(STEVE, 10).get());
            assertTrue(CabinetMod.getShopItems("Steve").get().isEmpty());
            assertFalse(CabinetMod.buyShopItem("Steve", 4, 1).get().success);
        } finally {
            CabinetMod.API_SECRET = secret;
        }
    }
}
