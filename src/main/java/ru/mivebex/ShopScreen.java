package ru.mivebex;

import cpw.mods.fml.common.registry.GameRegistry;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumChatFormatting;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

import ru.mivebex.network.PacketHandler;
import ru.mivebex.network.packet.BuyShopItemPacket;
import ru.mivebex.network.packet.RequestShopItemsPacket;

@SideOnly(Side.CLIENT)
public class ShopScreen extends GuiScreen {
    private List<ShopItem> shopItems;
    private List<ShopItem> filteredItems; // Отфильтрованные и отсортированные предметы
    /**
     * Index of the first visible entry in filteredItems; changed by the wheel and reset to 0 on
     * re-sort or new data.
     */
    private volatile int scrollOffset = 0; // Смещение скролла - сохраняется между рендерами
    private int savedScrollOffset = 0; // Резервная копия для надежности
    private int boxX, boxY, boxWidth, boxHeight;
    private int closeButtonId = 0;
    private int refreshButtonId = 1;
    /**
     * Each buy button id is 100 plus the item's index in filteredItems.
     */
    private int buyButtonBaseId = 100; // Базовый ID для кнопок покупки
    private int sortButtonId = 2; // ID кнопки сортировки, ниже ID кнопок покупки
    private final Map<Integer, Integer> itemQuantities = new HashMap<>(); // Количество для каждого предмета
    private final Map<Integer, GuiTextField> quantityFields = new HashMap<>(); // Поля ввода количества для каждого предмета
    private GuiTextField activeTextField = null; // Активное поле ввода
    private SortType currentSort = SortType.NAME_ASC; // Текущий тип сортировки
    private String currentCategory = "all"; // Текущая категория
    
    /**
     * The declaration order is also the order that the sort button cycles through.
     */
    private enum SortType {
        NAME_ASC("По имени (А-Я)"),
        NAME_DESC("По имени (Я-А)"),
        PRICE_ASC("По цене (дешевле)"),
        PRICE_DESC("По цене (дороже)"),
        COUNT_ASC("По количеству (меньше)"),
        COUNT_DESC("По количеству (больше)");
        
        private final String displayName;
        SortType(String displayName) {
            this.displayName = displayName;
        }
        public String getDisplayName() { return displayName; }
    }
    
    private static final RenderItem itemRenderer = new RenderItem();
    private static final int CARD_WIDTH = 140;
    private static final int CARD_HEIGHT = 100;
    private static final int CARDS_PER_ROW = 4;
    private static final int CARD_SPACING = 10;

    public ShopScreen(List<ShopItem> shopItems) {
        // A null list is replaced by an empty one, so later code never has to check shopItems for
        // null.
        this.shopItems = shopItems != null ? shopItems : new ArrayList<>();
        this.filteredItems = new ArrayList<>(this.shopItems);
        applySorting();
    }

    @Override
    public void func_73866_w_() { // initGui
        // Сохраняем текущий scrollOffset перед пересозданием кнопок
        // ВАЖНО: сохраняем ДО любых вызовов, чтобы не потерять значение
        savedScrollOffset = scrollOffset;
        
        super.func_73866_w_();
        // Удаляем кнопки закрытия, обновления и сортировки; кнопки покупки и поля ввода остаются
        Iterator<Object> buttonIter = this.field_146292_n.iterator();
        while (buttonIter.hasNext()) {
            Object btn = buttonIter.next();
            if (btn instanceof GuiButton) {
                GuiButton button = (GuiButton) btn;
                if (button.field_146127_k == closeButtonId || button.field_146127_k == refreshButtonId
                        || button.field_146127_k == sortButtonId) {
                    buttonIter.remove();
                }
            }
        }

        int boxWidth = 700;
        int boxHeight = 400;
        // The box is fixed at 700x400 and centred; on a screen narrower than 700 scaled pixels
        // boxX becomes negative.
        this.boxX = (this.field_146294_l - boxWidth) / 2;
        this.boxY = (this.field_146295_m - boxHeight) / 2;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;

        // Кнопка закрытия
        int closeBtnWidth = 70;
        int closeX = boxX + boxWidth - closeBtnWidth - 10;
        this.field_146292_n.add(new GuiButton(closeButtonId, closeX, boxY + 10, closeBtnWidth, 20, "Закрыть"));

        // Кнопка обновления
        this.field_146292_n.add(new GuiButton(refreshButtonId, boxX + 10, boxY + boxHeight - 30, 120, 20, "Обновить"));
        
        // Кнопка сортировки
        int sortBtnWidth = 180;
        int sortX = boxX + boxWidth - sortBtnWidth - 20;
        int sortY = boxY + 35; // Под заголовком
        this.field_146292_n.add(new GuiButton(sortButtonId, sortX, sortY, sortBtnWidth, 20, "Сортировка: " + currentSort.getDisplayName()));

        // Кнопки покупки будут созданы при отрисовке карточек
        
        // Восстанавливаем scrollOffset после создания всех кнопок
        scrollOffset = savedScrollOffset;
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) { // drawScreen
        // Сохраняем scrollOffset в начале рендеринга, чтобы восстановить его после отрисовки
        savedScrollOffset = scrollOffset;
        
        // Buttons are drawn by hand below rather than through the base drawScreen, after the text
        // fields.
        this.func_146276_q_();
        
        // Фон окна
        this.func_73734_a(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0xC0101010);
        this.func_73734_a(boxX + 2, boxY + 2, boxX + boxWidth - 2, boxY + boxHeight - 2, 0x80101010);

        // Заголовок
        String title = "Магазин";
        this.field_146289_q.func_78276_b(title, boxX + 10, boxY + 10, 0xFFFFFF);

        // Отрисовка карточек предметов
        drawShopItemsCards();
        
        // Восстанавливаем scrollOffset после отрисовки карточек
        scrollOffset = savedScrollOffset;

        // Отрисовка полей ввода количества
        for (GuiTextField field : quantityFields.values()) {
            field.func_146194_f(); // drawTextField
        }

        // Отрисовка кнопок
        for (Object btn : this.field_146292_n) {
            if (btn instanceof GuiButton) {
                GuiButton button = (GuiButton) btn;
                button.func_146112_a(this.field_146297_k, mouseX, mouseY); // drawButton
            }
        }
        
        scrollOffset = savedScrollOffset;
    }

    private void drawShopItemsCards() {
        int startX = boxX + 15;
        int startY = boxY + 60;
        int availableHeight = boxHeight - 80;

        if (filteredItems.isEmpty()) {
            this.field_146289_q.func_78276_b(EnumChatFormatting.GRAY + "Магазин пуст. Нажмите 'Обновить'", startX, startY, 0xFFFFFF);
            return;
        }
        
        // Нормализуем scrollOffset ДО вычисления индексов
        int maxVisibleRows = (availableHeight + CARD_SPACING) / (CARD_HEIGHT + CARD_SPACING);
        int maxVisibleItems = CARDS_PER_ROW * maxVisibleRows;
        int maxPossibleOffset = Math.max(0, filteredItems.size() - maxVisibleItems);
        if (scrollOffset > maxPossibleOffset) {
            scrollOffset = maxPossibleOffset;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        // scrollOffset is the index of the first visible item in filteredItems, not a row number.
        int startIndex = scrollOffset;
        int visibleCount = Math.min(maxVisibleItems, filteredItems.size() - startIndex);
        
        // Вычисляем видимые индексы и ID кнопок покупки
        Set<Integer> visibleButtonIds = new HashSet<>();
        Set<Integer> visibleItemIndices = new HashSet<>();
        for (int i = 0; i < visibleCount; i++) {
            int itemIndex = startIndex + i; // Абсолютный индекс предмета
            visibleItemIndices.add(itemIndex);
            visibleButtonIds.add(buyButtonBaseId + itemIndex);
        }
        
        // Удаляем кнопки покупки и поля ввода только для невидимых предметов
        Iterator<Object> buttonIter = this.field_146292_n.iterator();
        while (buttonIter.hasNext()) {
            Object btn = buttonIter.next();
            if (btn instanceof GuiButton) {
                GuiButton button = (GuiButton) btn;
                // Buy buttons use ids from 100 upward, above the sort button (2); every buy button
                // whose item scrolled out of view is dropped here and recreated when it comes back.
                if (button.field_146127_k >= buyButtonBaseId && !visibleButtonIds.contains(button.field_146127_k)) {
                    buttonIter.remove();
                }
            }
        }
        // A field that scrolls out of view is discarded with its typed text, and it stops being
        // the active field so later keystrokes are not sent to a field that is no longer drawn.
        Iterator<Map.Entry<Integer, GuiTextField>> fieldIter = quantityFields.entrySet().iterator();
        while (fieldIter.hasNext()) {
            Map.Entry<Integer, GuiTextField> entry = fieldIter.next();
            if (!visibleItemIndices.contains(entry.getKey())) {
                if (activeTextField == entry.getValue()) {
                    activeTextField = null;
                }
                fieldIter.remove();
            }
        }

        // Отрисовка видимых предметов
        for (int i = 0; i < visibleCount; i++) {
            ShopItem item = filteredItems.get(startIndex + i);
            int row = i / CARDS_PER_ROW;
            int col = i % CARDS_PER_ROW;

            int cardX = startX + col * (CARD_WIDTH + CARD_SPACING);
            int cardY = startY + row * (CARD_HEIGHT + CARD_SPACING);

            // Рисуем карточку предмета
            drawShopItemCard(item, cardX, cardY, startIndex + i);
        }
    }
    
    private void drawShopItemCard(ShopItem item, int x, int y, int itemIndex) {
        int displayPrice = (item.discountInfo != null) ? item.discountInfo.finalPrice : item.price;
        
        // Количество хранится по индексу предмета в отсортированном списке
        int quantity = itemQuantities.getOrDefault(itemIndex, 1);
        
        // Ограничиваем количество от 1 до доступного количества в магазине
        if (quantity < 1) quantity = 1;
        // This clamp runs after the lower one, so an item with count 0 ends up with quantity 0 and
        // a total of 0.
        if (quantity > item.count) quantity = item.count;
        itemQuantities.put(itemIndex, quantity);

        // Фон карточки
        this.func_73734_a(x, y, x + CARD_WIDTH, y + CARD_HEIGHT, 0x80000000);
        this.func_73734_a(x + 1, y + 1, x + CARD_WIDTH - 1, y + CARD_HEIGHT - 1, 0x80333333);
        
        // Иконка предмета
        int iconX = x + 8;
        int iconY = y + 8;
        drawItemIcon(item.itemIdMinecraft, iconX, iconY);
        
        // Название предмета
        String displayName = item.name;
        // Names wider than 90 px are cut and given "..." so they do not run into the card edge.
        if (this.field_146289_q.func_78256_a(displayName) > CARD_WIDTH - 50) {
            displayName = this.field_146289_q.func_78269_a(displayName, CARD_WIDTH - 50) + "...";
        }
        this.field_146289_q.func_78276_b(displayName, x + 30, y + 8, 0xFFFFFF);
        
        // Цена
        String priceText = EnumChatFormatting.GOLD + "$" + displayPrice;
        if (item.discountInfo != null && item.discountInfo.hasDiscount) {
            priceText += EnumChatFormatting.GRAY + " (-" + item.discountInfo.discountPercent + "%)";
        }
        this.field_146289_q.func_78276_b(priceText, x + 30, y + 20, 0xFFFFFF);
        
        // Количество в магазине
        String countText = EnumChatFormatting.GRAY + "Осталось: " + item.count;
        this.field_146289_q.func_78276_b(countText, x + 8, y + 32, 0xFFFFFF);
        
        // Поле ввода количества (слева от кнопки покупки)
        int fieldX = x + 8;
        int fieldY = y + 45;
        int fieldWidth = 40;
        int fieldHeight = 16;
        
        GuiTextField quantityField = quantityFields.get(itemIndex);
        if (quantityField == null) {
            quantityField = new GuiTextField(this.field_146289_q, fieldX, fieldY, fieldWidth, fieldHeight);
            // Three digits allow at most 999; the commit step then caps the value at min(count,
            // 64).
            quantityField.func_146203_f(3); // maxStringLength
            quantityField.func_146180_a(String.valueOf(quantity)); // setText
            quantityFields.put(itemIndex, quantityField);
        } else {
            // Обновляем позицию поля при изменении размера окна
            quantityField.field_146209_f = fieldX;
            quantityField.field_146210_g = fieldY;
            // ВАЖНО: обновляем текст ТОЛЬКО если поле не в фокусе (чтобы сохранить ввод пользователя)
            // и только если текст действительно отличается от quantity
            if (!quantityField.func_146206_l()) { // isFocused
                String currentText = quantityField.func_146179_b(); // getText
                if (!currentText.isEmpty()) {
                    try {
                        int currentValue = Integer.parseInt(currentText);
                        // Обновляем текст на правильное значение только если оно отличается
                        if (currentValue != quantity) {
                            quantityField.func_146180_a(String.valueOf(quantity));
                        }
                    } catch (NumberFormatException e) {
                        // Если текст некорректный, восстанавливаем правильное значение
                        quantityField.func_146180_a(String.valueOf(quantity));
                    }
                }
                // Если поле пустое и не в фокусе - не обновляем (так пользователь может удалить весь текст)
            }
            // Если поле в фокусе - не трогаем его, чтобы сохранить ввод пользователя
            // Значение будет синхронизироваться только когда пользователь завершит ввод
        }
        
        // Кнопка покупки (ID зависит от индекса предмета)
        int buyBtnId = buyButtonBaseId + itemIndex;
        int buyX = fieldX + fieldWidth + 5;
        int buyY = fieldY;
        // The button starts at x + 53 (8 + 40 + 5), which leaves 140 - 53 - 5 = 82 px for its
        // width.
        int buyWidth = CARD_WIDTH - (buyX - x) - 5;
        int buyHeight = fieldHeight;
        
        // Ищем уже созданную кнопку с этим ID
        GuiButton buyButton = null;
        for (Object btn : this.field_146292_n) {
            if (btn instanceof GuiButton && ((GuiButton) btn).field_146127_k == buyBtnId) {
                buyButton = (GuiButton) btn;
                break;
            }
        }
        
        if (buyButton == null) {
            buyButton = new GuiButton(buyBtnId, buyX, buyY, buyWidth, buyHeight, "Купить");
            this.field_146292_n.add(buyButton);
        } else {
            // Обновляем позицию кнопки при изменении размера окна
            buyButton.field_146128_h = buyX; // x
            buyButton.field_146129_i = buyY; // y
            buyButton.field_146120_f = buyWidth; // width
            buyButton.field_146121_g = buyHeight; // height
            // Enabled is set only on a button that already exists; a newly created button keeps
            // the default state until the next frame.
            buyButton.field_146124_l = item.count > 0 && quantity > 0; // enabled
        }
        
        // Отображение общей суммы
        int totalPrice = displayPrice * quantity;
        String totalText = EnumChatFormatting.YELLOW + "Итого: $" + totalPrice;
        int totalTextWidth = this.field_146289_q.func_78256_a(totalText);
        this.field_146289_q.func_78276_b(totalText, x + CARD_WIDTH - totalTextWidth - 5, y + 65, 0xFFFFFF);
        
        // Описание (если помещается)
        if (item.description != null && !item.description.isEmpty()) {
            int descY = y + 80;
            if (descY < y + CARD_HEIGHT) {
                String desc = item.description;
                if (this.field_146289_q.func_78256_a(desc) > CARD_WIDTH - 10) {
                    desc = this.field_146289_q.func_78269_a(desc, CARD_WIDTH - 10);
                }
                this.field_146289_q.func_78276_b(EnumChatFormatting.ITALIC + desc, x + 5, descY, 0xAAAAAA);
            }
        }
    }

    private void drawItemIcon(String itemIdMinecraft, int x, int y) {
        if (itemIdMinecraft == null || itemIdMinecraft.isEmpty()) {
            return;
        }
        
        try {
            // Разбираем ID предмета (например: minecraft:sword)
            String[] parts = itemIdMinecraft.split(":");
            // Expects "modid:name"; an id without a colon draws no icon, and any parts after the
            // second are ignored.
            if (parts.length < 2) {
                return;
            }
            
            String modId = parts[0];
            String itemName = parts[1];
            
            Item item = GameRegistry.findItem(modId, itemName);
            // An item that is not registered in this client draws no icon and no error.
            if (item == null) {
                return;
            }
            
            ItemStack stack = new ItemStack(item, 1);
            
            // Рендерим предмет
            GL11.glPushMatrix();
            try {
                GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
                RenderHelper.func_74520_c(); // enableStandardItemLighting
                // Depth test and item lighting are enabled only around the icon and disabled
                // afterwards, even when drawing fails, so later text and rectangles render without
                // them.
                GL11.glEnable(GL11.GL_DEPTH_TEST);
                
                itemRenderer.func_77015_a(this.field_146289_q, this.field_146297_k.func_110434_K(), stack, x, y);
                // Draws the stack first, then its overlay, at the same position.
                itemRenderer.func_94148_a(this.field_146289_q, this.field_146297_k.func_110434_K(), stack, x, y, null);
            } finally {
                GL11.glDisable(GL11.GL_DEPTH_TEST);
                RenderHelper.func_74518_a(); // disableStandardItemLighting
                GL11.glPopMatrix();
            }
        } catch (Exception e) {
            // Игнорируем ошибки рендеринга иконки
        }
    }
    
    /**
     * Применяет сортировку к списку товаров
     */
    private void applySorting() {
        // Always rebuilt from shopItems, so filtering and sorting never accumulate across calls.
        filteredItems = new ArrayList<>(shopItems);
        
        // Фильтрация по категории (если не "all")
        if (!currentCategory.equals("all")) {
            // "all" is the value that disables the category filter; any other value keeps only
            // items whose category equals it exactly.
            filteredItems.removeIf(item -> !currentCategory.equals(item.category));
        }
        
        // Сортировка
        Collections.sort(filteredItems, new Comparator<ShopItem>() {
            @Override
            public int compare(ShopItem a, ShopItem b) {
                switch (currentSort) {
                    case NAME_ASC:
                        // Name order ignores case; a tie returns 0, and the stable sort then keeps
                        // the server order.
                        return a.name.compareToIgnoreCase(b.name);
                    case NAME_DESC:
                        return b.name.compareToIgnoreCase(a.name);
                    case PRICE_ASC:
                        return Integer.compare(a.getFinalPrice(), b.getFinalPrice());
                    case PRICE_DESC:
                        return Integer.compare(b.getFinalPrice(), a.getFinalPrice());
                    case COUNT_ASC:
                        return Integer.compare(a.count, b.count);
                    case COUNT_DESC:
                        return Integer.compare(b.count, a.count);
                    default:
                        return 0;
                }
            }
        });
    }
    
    /**
     * Переключает тип сортировки
     */
    private void cycleSort() {
        SortType[] values = SortType.values();
        int currentIndex = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == currentSort) {
                currentIndex = i;
                break;
            }
        }
        // Wraps around, so COUNT_DESC is followed by NAME_ASC; the declaration order of SortType
        // sets the cycle.
        currentIndex = (currentIndex + 1) % values.length;
        currentSort = values[currentIndex];
        applySorting();
        // Reset to the top so the old offset does not point into a differently ordered list.
        scrollOffset = 0; // Сбрасываем прокрутку при изменении сортировки
        // Quantities and fields are keyed by index into the old order, so they are reset as in
        // updateShopItems.
        itemQuantities.clear();
        quantityFields.clear();
        activeTextField = null;
        
        // Обновляем текст кнопки
        for (Object btn : this.field_146292_n) {
            if (btn instanceof GuiButton) {
                GuiButton button = (GuiButton) btn;
                if (button.field_146127_k == sortButtonId) {
                    // The label is set here because initGui writes it only when it creates the
                    // button.
                    button.field_146126_j = "Сортировка: " + currentSort.getDisplayName();
                    break;
                }
            }
        }
    }
    
    @Override
    protected void func_146284_a(GuiButton button) { // actionPerformed
        // Фиксируем scrollOffset на время обработки события
        savedScrollOffset = scrollOffset;
        
        if (button.field_146127_k == closeButtonId) {
            // Closing is done by setting the current screen to null.
            this.field_146297_k.func_147108_a(null);
            return;
        } else if (button.field_146127_k == refreshButtonId) {
            PacketHandler.sendToServer(new RequestShopItemsPacket());
            return;
        } else if (button.field_146127_k == sortButtonId) {
            cycleSort(); // Переключаем сортировку (сбросит scrollOffset в 0)
            return;
        } else if (button.field_146127_k >= buyButtonBaseId) {
            // Кнопка покупки предмета
            int buttonIndex = button.field_146127_k - buyButtonBaseId;
            if (buttonIndex >= 0 && buttonIndex < filteredItems.size()) {
                ShopItem item = filteredItems.get(buttonIndex);
                // The purchase is sent only for 1 to count units; otherwise the click does
                // nothing.
                int quantity = itemQuantities.getOrDefault(buttonIndex, 1);
                if (quantity > 0 && quantity <= item.count) {
                    PacketHandler.sendToServer(new BuyShopItemPacket(item.id, quantity));
                }
            }
        }
        
        scrollOffset = savedScrollOffset;
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) { // mouseClicked
        // Сохраняем scrollOffset перед кликом
        savedScrollOffset = scrollOffset;
        
        // Сначала проверяем поля ввода
        boolean fieldClicked = false;
        for (Map.Entry<Integer, GuiTextField> entry : quantityFields.entrySet()) {
            GuiTextField field = entry.getValue();
            if (mouseX >= field.field_146209_f && mouseX <= field.field_146209_f + field.field_146218_h &&
                mouseY >= field.field_146210_g && mouseY <= field.field_146210_g + field.field_146219_i) {
                field.func_146192_a(mouseX, mouseY, mouseButton); // mouseClicked
                activeTextField = field;
                fieldClicked = true;
                // A click on a field ends here and never reaches the base handler, so a button
                // under the field is not pressed.
                break;
            }
        }
        
        // A click outside every field commits the active field into itemQuantities, because the
        // buy action reads that map and never the field text.
        if (!fieldClicked) {
            // Если клик не по полю, сразу валидируем активное поле
            if (activeTextField != null) {
                String text = activeTextField.func_146179_b(); // getText
                if (text.isEmpty()) {
                    // Пустое поле - устанавливаем 1
                    activeTextField.func_146180_a("1"); // setText
                    for (Map.Entry<Integer, GuiTextField> entry : quantityFields.entrySet()) {
                        if (entry.getValue() == activeTextField) {
                            int itemIndex = entry.getKey();
                            itemQuantities.put(itemIndex, 1);
                            break;
                        }
                    }
                } else {
                    try {
                        int value = Integer.parseInt(text);
                        // Находим индекс предмета по полю ввода
                        for (Map.Entry<Integer, GuiTextField> entry : quantityFields.entrySet()) {
                            if (entry.getValue() == activeTextField) {
                                int itemIndex = entry.getKey();
                                // Валидация: проверяем что itemIndex в пределах списка
                                if (itemIndex >= 0 && itemIndex < filteredItems.size()) {
                                    ShopItem item = filteredItems.get(itemIndex);
                                    // Typed amounts are capped at the stock and at 64: with 200 in
                                    // stock, 150 becomes 64; with 10 in stock, 50 becomes 10.
                                    int maxQuantity = Math.min(item.count, 64);
                                    if (value < 1) {
                                        value = 1;
                                        activeTextField.func_146180_a("1");
                                    } else if (value > maxQuantity) {
                                        value = maxQuantity;
                                        activeTextField.func_146180_a(String.valueOf(maxQuantity));
                                    }
                                    itemQuantities.put(itemIndex, value);
                                }
                                break;
                            }
                        }
                    } catch (NumberFormatException e) {
                        // Невалидный ввод - устанавливаем 1
                        activeTextField.func_146180_a("1");
                        for (Map.Entry<Integer, GuiTextField> entry : quantityFields.entrySet()) {
                            if (entry.getValue() == activeTextField) {
                                int itemIndex = entry.getKey();
                                itemQuantities.put(itemIndex, 1);
                                break;
                            }
                        }
                    }
                }
                activeTextField.func_146195_b(false); // setFocused
                activeTextField = null;
            }
            // The base handler runs only for clicks outside the fields and dispatches button
            // presses.
            super.func_73864_a(mouseX, mouseY, mouseButton);
        }
        
        // Восстанавливаем scrollOffset после обработки клика
        scrollOffset = savedScrollOffset;
    }
    
    @Override
    public void func_146274_d() { // handleMouseInput
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0) {
            // Обрабатываем скролл только если курсор находится в области с предметами
            int mouseX = Mouse.getEventX() * this.field_146294_l / this.field_146297_k.field_71443_c;
            int mouseY = this.field_146295_m - Mouse.getEventY() * this.field_146295_m / this.field_146297_k.field_71440_d - 1;
            
            // The wheel is ignored outside the card area, so scrolling elsewhere on screen does
            // not move the list.
            if (mouseX >= boxX && mouseX <= boxX + boxWidth && 
                mouseY >= boxY + 60 && mouseY <= boxY + boxHeight - 10) {
                // Прокручиваем список предметов
                int maxVisibleRows = (boxHeight - 80 + CARD_SPACING) / (CARD_HEIGHT + CARD_SPACING);
                int maxVisibleItems = CARDS_PER_ROW * maxVisibleRows;
                int maxScroll = Math.max(0, filteredItems.size() - maxVisibleItems);
                
                if (wheel > 0) {
                    // Скролл вверх (показываем предыдущие строки)
                    scrollOffset = Math.max(0, scrollOffset - CARDS_PER_ROW);
                } else {
                    // Скролл вниз (показываем следующие строки)
                    scrollOffset = Math.min(maxScroll, scrollOffset + CARDS_PER_ROW);
                }
                
                // Сохраняем scrollOffset для восстановления при необходимости
                savedScrollOffset = scrollOffset;
            }
        }
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) { // keyTyped
        if (activeTextField != null) {
            // Обрабатываем только цифры, Backspace (14) и Delete (211)
            if (Character.isDigit(typedChar) || keyCode == 14 || keyCode == 211) {
                activeTextField.func_146201_a(typedChar, keyCode); // textboxKeyTyped
            } else if (keyCode == 1 || keyCode == 28) { // ESC или Enter
                // Валидируем значение перед закрытием
                String text = activeTextField.func_146179_b(); // getText
                if (text.isEmpty()) {
                    activeTextField.func_146180_a("1"); // setText
                    for (Map.Entry<Integer, GuiTextField> entry : quantityFields.entrySet()) {
                        if (entry.getValue() == activeTextField) {
                            int itemIndex = entry.getKey();
                            itemQuantities.put(itemIndex, 1);
                            break;
                        }
                    }
                } else {
                    try {
                        int value = Integer.parseInt(text);
                        for (Map.Entry<Integer, GuiTextField> entry : quantityFields.entrySet()) {
                            if (entry.getValue() == activeTextField) {
                                int itemIndex = entry.getKey();
                                // Валидация: проверяем что itemIndex в пределах списка
                                if (itemIndex >= 0 && itemIndex < filteredItems.size()) {
                                    ShopItem item = filteredItems.get(itemIndex);
                                    int maxQuantity = Math.min(item.count, 64);
                                    if (value < 1) {
                                        value = 1;
                                        activeTextField.func_146180_a("1");
                                    } else if (value > maxQuantity) {
                                        value = maxQuantity;
                                        activeTextField.func_146180_a(String.valueOf(maxQuantity));
                                    }
                                    itemQuantities.put(itemIndex, value);
                                }
                                break;
                            }
                        }
                    } catch (NumberFormatException e) {
                        activeTextField.func_146180_a("1");
                        for (Map.Entry<Integer, GuiTextField> entry : quantityFields.entrySet()) {
                            if (entry.getValue() == activeTextField) {
                                int itemIndex = entry.getKey();
                                itemQuantities.put(itemIndex, 1);
                                break;
                            }
                        }
                    }
                }
                activeTextField.func_146195_b(false); // setFocused
                activeTextField = null;
            }
            // Every other key is swallowed while a field is active; only with no active field does
            // ESC reach the base handler, which closes the screen.
            return; // Если есть активное поле, не обрабатываем другие клавиши
        }
        super.func_73869_a(typedChar, keyCode);
    }

    public void updateShopItems(List<ShopItem> items) {
        // Очищаем и добавляем новые элементы, чтобы сохранить ссылку
        this.shopItems.clear();
        this.shopItems.addAll(items);
        applySorting(); // Применяем фильтрацию и сортировку к новым данным
        
        // Сбрасываем прокрутку
        scrollOffset = 0;
        
        // Очищаем количества для всех предметов (новые могут иметь другие индексы)
        itemQuantities.clear();
        quantityFields.clear();
        activeTextField = null;
    }
}
