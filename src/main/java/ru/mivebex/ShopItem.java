/*
 * Holds one shop entry as read-only public fields, plus an optional nested DiscountInfo with the
 * price breakdown. getFinalPrice picks the discounted price when discount info is present and the
 * base price otherwise.
 */
package ru.mivebex;

public class ShopItem {
    public final int id;
    public final String name;
    public final int price;
    public final int count;
    public final String icon;
    public final String status;
    public final String description;
    public final String category;
    public final String itemIdMinecraft;
    public final DiscountInfo discountInfo;

    public ShopItem(int id, String name, int price, int count, String icon, String status, String description, String category, String itemIdMinecraft, DiscountInfo discountInfo) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.count = count;
        this.icon = icon;
        this.status = status;
        this.description = description;
        this.category = category;
        this.itemIdMinecraft = itemIdMinecraft;
        this.discountInfo = discountInfo;
    }

    /**
     * Получить финальную цену (со скидкой, если есть)
     */
    public int getFinalPrice() {
        // Only a null check on discountInfo decides the result, and hasDiscount is not read. For
        // example, price 100 with discountInfo.finalPrice 80 gives 80, and with discountInfo null
        // gives 100.
        return discountInfo != null ? discountInfo.finalPrice : price;
    }

    /**
     * Информация о скидке
     */
    public static class DiscountInfo {
        /**
         * The constructor stores these values as given and does not check that finalPrice equals
         * originalPrice minus discountAmount or agrees with discountPercent.
         */
        public final int originalPrice;
        public final int discountPercent;
        public final int discountAmount;
        public final int finalPrice;
        public final String userRank;
        public final boolean hasDiscount;

        public DiscountInfo(int originalPrice, int discountPercent, int discountAmount, int finalPrice, String userRank, boolean hasDiscount) {
            this.originalPrice = originalPrice;
            this.discountPercent = discountPercent;
            this.discountAmount = discountAmount;
            this.finalPrice = finalPrice;
            this.userRank = userRank;
            this.hasDiscount = hasDiscount;
        }
    }
}
