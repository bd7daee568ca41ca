/*
 * Immutable record of one basket entry: a numeric id, an item identifier string, a display name
 * and a count.
 */
package ru.mivebex;

public class BasketItem {
    public final int id;
    public final String itemId;
    public final String name;
    public final int count;

    public BasketItem(int id, String itemId, String name, int count) {
        this.id = id;
        this.itemId = itemId;
        this.name = name;
        this.count = count;
    }
}
