// Stand-in for the shopbasket mod, written from how Cabinet calls it by reflection: each player's
// basket of bought entries, kept in memory. Not the real mod.
package com.spirithaven.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ShopBasketMod {
    private static final Map<String, List<BasketEntry>> baskets = new ConcurrentHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger(1);

    /** One entry of a basket. */
    public static class BasketEntry {
        public final Integer id;
        public final String itemId;
        public final String name;
        public final Integer count;

        public BasketEntry(int id, String itemId, String name, int count) {
            this.id = id;
            this.itemId = itemId;
            this.name = name;
            this.count = count;
        }
    }

    private static List<BasketEntry> basket(String username) {
        return baskets.computeIfAbsent(username.toLowerCase(), k -> new ArrayList<>());
    }

    /** A copy of the player's basket, oldest entry first. */
    public static List<BasketEntry> getBasketItems(String username) {
        List<BasketEntry> entries = basket(username);
        synchronized (entries) {
            return new ArrayList<>(entries);
        }
    }

    /** Puts a bought entry into the basket and returns its id. */
    public static int addBasketItem(String username, String itemId, String name, int count) {
        BasketEntry entry = new BasketEntry(nextId.getAndIncrement(), itemId, name, count);
        List<BasketEntry> entries = basket(username);
        synchronized (entries) {
            entries.add(entry);
        }
        return entry.id;
    }

    /** Takes the entry with that id out of the basket; false when it is not there. */
    public static boolean removeBasketItem(String username, int id) {
        List<BasketEntry> entries = basket(username);
        synchronized (entries) {
            return entries.removeIf(entry -> entry.id == id);
        }
    }
}
