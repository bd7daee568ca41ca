/*
 * Shows a client-side player cabinet screen with three tabs (profile stats, a claimable basket and
 * a shop) inside a centred 650x450 panel. The constructor takes the profile and basket data,
 * reuses any shop list cached for the username, and starts a background download of the head
 * image, which the render thread later turns into a texture. Shop data arrives asynchronously:
 * init and the refresh button send RequestShopItemsPacket, and updateShopItems or
 * updateShopItemsCache store the reply, after which applyShopSorting rebuilds the sorted view.
 * Each shop card's quantity field and buy button are created lazily while drawing and keyed by the
 * item's index in that sorted view, so sorting, reloading and tab changes must clear them. Claims
 * and purchases go to the server as packets, while showStatusMessage and updateBasketItems let
 * outside code push results into an open screen.
 */
package ru.mivebex;

import cpw.mods.fml.common.registry.GameRegistry;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.item.Item;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

import ru.mivebex.network.PacketHandler;
import ru.mivebex.network.packet.ClaimBasketItemsPacket;
import ru.mivebex.network.packet.RequestShopItemsPacket;

/**
 * Screen state is split between per-instance fields, reset by tab changes or reloads, and two
 * static maps keyed by username that outlive the screen; everything except the avatar download
 * runs on the client thread.
 */
@SideOnly(Side.CLIENT)
public class PlayerProfileScreen extends GuiScreen {

    /**
     * Fallback texture drawn until a downloaded head is registered; it also marks that no
     * conversion has happened yet, since the conversion code compares avatarTexture against this
     * exact reference.
     */
    private static final ResourceLocation AVATAR_TEXTURE =
        new ResourceLocation("minecraft", "textures/entity/steve.png");

    /**
     * init adds 30 to the height, so the drawn box is 650x450, and every layout number below is
     * measured from its top-left corner.
     */
    private static final int GUI_WIDTH = 650;
    private static final int GUI_HEIGHT = 420;
    
    private static final int PADDING_TOP = 16;
    /**
     * PADDING_BOTTOM sets both the bottom button row (boxY + 435) and the scrollbar column, which
     * starts 15 px from the right edge at boxX + 635.
     */
    private static final int PADDING_BOTTOM = 15;
    private static final int PADDING_LEFT = 20;
    /**
     * Subtracted from the panel width to get wrap widths: 650 - 80 = 570 px for the rank
     * description and the status line.
     */
    private static final int PADDING_RIGHT = 80;
    
    private static final int TABS_Y_OFFSET = 55;
    
    private static final int TABS_HEIGHT = 20;
    /**
     * Content starts 55 + 20 + 15 = 90 px below the panel top, just under the tab strip; the shop
     * grid starts a further 30 px down to leave room for the sort button and status line.
     */
    private static final int CONTENT_Y_OFFSET = TABS_Y_OFFSET + TABS_HEIGHT + 15;
    
    private static final int AVATAR_X_OFFSET = 0;
    private static final int AVATAR_Y_OFFSET = 0;
    private static final int TEXT_SPACING = 10;
    private static final int AVATAR_TEXT_GAP = 10;
    /**
     * Vertical gap between the last stat row and the rank description on the profile tab.
     */
    private static final int RANK_DESCRIPTION_GAP = 50;
    
    /**
     * Shop lists per username, shared by every instance of this screen and kept after it closes,
     * so reopening for the same user shows the last list without a new request. Entries are stored
     * as copies, so later changes to a caller's list do not reach the cache.
     */
    private static final java.util.Map<String, java.util.List<ShopItem>> cachedShopItems = new java.util.concurrent.ConcurrentHashMap<String, java.util.List<ShopItem>>();
    /**
     * Time of the last manual refresh per username, shared across instances so that reopening the
     * screen does not restart the 1000 ms cooldown.
     */
    private static final java.util.Map<String, Long> lastRequestTime = new java.util.concurrent.ConcurrentHashMap<String, Long>();
    private static final long REQUEST_COOLDOWN_MS = 1000;
    
    private final String username;
    private final String donatedGroup;
    private final int gameBalance;
    private final String skinURL;
    /**
     * Switched once, on the render thread, from the default skin to the registered head texture.
     */
    private ResourceLocation avatarTexture = AVATAR_TEXTURE;
    private final int playTimeMinutes;
    private final String rankName;
    private final String rankDescription;
    /**
     * Holds the constructor's list itself when one is given, so updateBasketItems refills that
     * same list.
     */
    private java.util.List<BasketItem> basketItems;
    private final String timeToNextRank;
    
    /**
     * Written by the download thread and read on the render thread. The image is stored before the
     * ready flag and both are volatile, so a reader that sees avatarImageReady true also sees the
     * image.
     */
    private volatile BufferedImage loadedAvatarImage = null;
    private volatile boolean avatarImageReady = false;
    
    /**
     * shopItems keeps the server order; filteredShopItems is the sorted copy that drawing, buy
     * clicks and the quantity maps index into, rebuilt by applyShopSorting.
     */
    private java.util.List<ShopItem> shopItems = new ArrayList<ShopItem>();
    private java.util.List<ShopItem> filteredShopItems = new ArrayList<ShopItem>();
    /**
     * shopItemsLoading is set when a request goes out and cleared only by updateShopItems; while
     * it is set the shop tab shows the loading line instead of cards.
     */
    private boolean shopItemsLoading = false;
    private boolean shopItemsLoaded = false;
    
    /**
     * Index into TAB_NAMES: 0 profile, 1 basket, 2 shop.
     */
    private int currentTab = 0;
    private static final String[] TAB_NAMES = {"Профиль", "Корзина", "Магазин"};
    
    private int boxX, boxY, boxWidth, boxHeight;
    private int closeButtonId = 0;
    private int claimButtonId = 1;
    private int shopRefreshButtonId = 2;
    /**
     * Buy buttons use id 100 + index in filteredShopItems, so ids from 100 up belong to them and
     * the fixed ids 0 to 3 must stay below.
     */
    private int buyButtonBaseId = 100;
    private int sortButtonId = 3;
    
    /**
     * Sort orders in the order the sort button cycles through them; cycleShopSort steps to the
     * next constant and wraps from the last back to the first.
     */
    private enum ShopSortType {
        NAME_ASC("По имени (А-Я)"),
        NAME_DESC("По имени (Я-А)"),
        PRICE_ASC("По цене (дешевле)"),
        PRICE_DESC("По цене (дороже)"),
        COUNT_ASC("По количеству (меньше)"),
        COUNT_DESC("По количеству (больше)");
        
        private final String displayName;
        ShopSortType(String displayName) {
            this.displayName = displayName;
        }
        public String getDisplayName() {
            return displayName;
        }
    }
    
    private ShopSortType currentShopSort = ShopSortType.NAME_ASC;
    
    /**
     * Index of the first shown basket row and of the first shown shop card. The shop offset moves
     * in steps of three and is clamped only at draw time, so after the list shrinks it can sit
     * above the current maximum.
     */
    private int basketScrollOffset = 0;
    private int shopScrollOffset = 0;
    
    /**
     * Chosen quantity per card, keyed by index in filteredShopItems; drawing clamps it to the
     * item's stock and the buy handler reads it.
     */
    private java.util.Map<Integer, Integer> itemQuantities = new java.util.HashMap<Integer, Integer>();
    /**
     * Quantity text field per visible card, with the same keys; entries outside the visible range
     * are dropped each frame by drawShopTab.
     */
    private final java.util.Map<Integer, GuiTextField> quantityFields = new java.util.HashMap<Integer, GuiTextField>();
    /**
     * Field that currently takes keystrokes; set by a click on a field and cleared when its value
     * is committed or it leaves view.
     */
    private GuiTextField activeTextField = null;
    
    /**
     * Status text and the time it was set; it is drawn for 3000 ms after showStatusMessage, and
     * only while the shop tab is listing items.
     */
    private String statusMessage = null;
    private long statusMessageTime = 0;
    private static final long STATUS_MESSAGE_DURATION_MS = 3000;
    
    /**
     * One item renderer shared by all instances for card and basket icons.
     */
    private static final RenderItem itemRenderer = new RenderItem();

    /**
     * Three 120 px cards with 8 px gaps take 376 px per row, and rows are 98 px apart including
     * the gap.
     */
    private static final int CARD_WIDTH = 120;
    private static final int CARD_HEIGHT = 90;
    private static final int CARDS_PER_ROW = 3;
    private static final int CARD_SPACING = 8;
    
    /**
     * Stores the profile values, adopts a cached shop list for this username if one exists, and
     * starts the head download. A null basket becomes an empty list so the basket tab never has to
     * test for null.
     */
    public PlayerProfileScreen(String username, String donatedGroup, int gameBalance, String headUrl, 
                               int playTimeMinutes, String rankName, String rankDescription, 
                               java.util.List<BasketItem> basketItems, String timeToNextRank) {
        this.username = username;
        this.donatedGroup = donatedGroup;
        this.gameBalance = gameBalance;
        this.skinURL = headUrl;
        this.playTimeMinutes = playTimeMinutes;
        this.rankName = rankName;
        this.rankDescription = rankDescription;
        this.basketItems = basketItems != null ? basketItems : new ArrayList<BasketItem>();
        this.timeToNextRank = timeToNextRank;
        
        // The cached list is copied so that sorting or reloading this screen never touches the
        // cache entry; a cache hit also means init sends no shop request.
        if (cachedShopItems.containsKey(username)) {
            this.shopItems = new ArrayList<ShopItem>(cachedShopItems.get(username));
            this.filteredShopItems = new ArrayList<ShopItem>(this.shopItems);
            this.shopItemsLoaded = true;
        } else {
            this.filteredShopItems = new ArrayList<ShopItem>();
        }
        
        // The head is fetched on a new thread so the screen opens without waiting on the network.
        // Only the BufferedImage is made there, because GL texture work has to wait for the render
        // thread in init or the draw method. A failure, or a null image from ImageIO, leaves the
        // default skin in place.
        if (headUrl != null && !headUrl.isEmpty()) {
            new Thread(() -> {
                try {
                    java.net.URL url = new java.net.URL(headUrl);
                    BufferedImage image = ImageIO.read(url);
                    if (image != null) {
                        loadedAvatarImage = image;
                        avatarImageReady = true;
                    }
                } catch (Exception e) {
                    System.err.println("Error loading avatar image for " + username + ": " + e);
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Runs when the screen opens and again on every resize. It clears all buttons, so buy buttons
     * vanish and are recreated by drawShopItemCard on the next shop frame, while quantity fields
     * survive.
     */
    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        this.field_146292_n.clear();
        
        this.boxWidth = GUI_WIDTH;
        this.boxHeight = GUI_HEIGHT + 30;
        // Centres the panel: on an 854x480 scaled screen, boxX = (854 - 650) / 2 = 102 and boxY =
        // (480 - 450) / 2 = 15. Screens smaller than the panel give negative origins.
        this.boxX = (this.field_146294_l - this.boxWidth) / 2;
        this.boxY = (this.field_146295_m - this.boxHeight) / 2;
        
        // A finished download is turned into a texture here as well as in the draw method, so
        // whichever runs first registers it; the avatarTexture check stops a second registration.
        if (avatarImageReady && loadedAvatarImage != null && avatarTexture == AVATAR_TEXTURE) {
            try {
                DynamicTexture dynamicTexture = new DynamicTexture(loadedAvatarImage);
                // The texture name keeps only lowercase letters, digits and / . _ -, so "Steve_99"
                // becomes "steve_99" and a five-letter Cyrillic name becomes five underscores.
                String safeName = username.toLowerCase().replaceAll("[^a-z0-9/._-]", "_");
                ResourceLocation textureId = new ResourceLocation("cabinet", "profile_head_" + safeName);
                Minecraft.func_71410_x().func_110434_K().func_110579_a(textureId, dynamicTexture);
                avatarTexture = textureId;
                // Clearing the image makes this block run only once; if registration throws, the
                // image and default texture stay, so the next frame tries again.
                loadedAvatarImage = null;
            } catch (Exception e) {
                System.err.println("Error creating avatar texture for " + username + ": " + e);
                e.printStackTrace();
            }
        }
        
        // Close sits at the top right (boxX + 570), claim and refresh share the bottom row at boxY
        // + 435, and the sort button sits under the tabs at boxX + 450, boxY + 80.
        this.field_146292_n.add(new GuiButton(closeButtonId, boxX + boxWidth - 80, boxY + PADDING_TOP, 70, 20, "Закрыть"));
        this.field_146292_n.add(new GuiButton(claimButtonId, boxX + boxWidth - 140, boxY + boxHeight - PADDING_BOTTOM, 130, 20, "Получить предметы"));
        this.field_146292_n.add(new GuiButton(shopRefreshButtonId, boxX + PADDING_LEFT, boxY + boxHeight - PADDING_BOTTOM, 120, 20, "Обновить магазин"));
        
        this.field_146292_n.add(new GuiButton(sortButtonId, boxX + boxWidth - PADDING_LEFT - 180, boxY + TABS_Y_OFFSET + TABS_HEIGHT + 5, 180, 20, "Сортировка: " + currentShopSort.getDisplayName()));
        
        // The first shop request goes out automatically only when nothing is cached, loaded or
        // pending. It records no time in lastRequestTime, so a refresh click right after opening
        // is not held back by the cooldown.
        if (!shopItemsLoaded && !shopItemsLoading && cachedShopItems.get(username) == null) {
            shopItemsLoading = true;
            PacketHandler.sendToServer(new RequestShopItemsPacket());
        }
        
        // Rebuilds the sorted view from shopItems so a cached list appears in the current sort
        // order.
        applyShopSorting();
    }

    /**
     * Draws one frame: converts a downloaded head if one is ready, fills the panel, draws the
     * title, tabs and active tab body, then lets the base class draw the buttons. Tab drawing adds
     * and removes buy buttons and fields, so the button list must be settled before the base call.
     */
    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // The shop offset is saved here and put back after both the tab drawing and the base class
        // call, so nothing run while drawing a frame changes which cards show.
        int savedShopScrollOffset = shopScrollOffset;
        
        if (avatarImageReady && loadedAvatarImage != null && avatarTexture == AVATAR_TEXTURE) {
            try {
                DynamicTexture dynamicTexture = new DynamicTexture(loadedAvatarImage);
                String safeName = username.toLowerCase().replaceAll("[^a-z0-9/._-]", "_");
                ResourceLocation textureId = new ResourceLocation("cabinet", "profile_head_" + safeName);
                Minecraft.func_71410_x().func_110434_K().func_110579_a(textureId, dynamicTexture);
                avatarTexture = textureId;
                loadedAvatarImage = null;
            } catch (Exception e) {
                System.err.println("Error creating avatar texture for " + username + ": " + e);
                e.printStackTrace();
            }
        }
        
        this.func_146276_q_();
        
        func_73734_a(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0xC0101010);
        
        String titleStr = "Профиль игрока";
        this.field_146289_q.func_78276_b(titleStr, boxX + PADDING_LEFT, boxY + PADDING_TOP, 0xFFFFFF);
        
        drawTabs(mouseX, mouseY);
        
        // Only one tab body is drawn per frame; the profile and basket bodies also remove all buy
        // buttons, so none stay clickable off the shop tab.
        if (currentTab == 0) {
        drawProfileTab();
        } else if (currentTab == 1) {
            drawBasketTab(mouseX, mouseY);
        } else if (currentTab == 2) {
            drawShopTab(mouseX, mouseY);
        }
        
        // The sort button's field_146125_m is set from whether the shop tab is open, each frame
        // before the base class draws buttons, so it follows tab changes without rebuilding the
        // list.
        for (Object btn : this.field_146292_n) {
            if (btn instanceof GuiButton) {
                GuiButton button = (GuiButton) btn;
                if (button.field_146127_k == sortButtonId) {
                    button.field_146125_m = (currentTab == 2);
                    break;
                }
            }
        }
        
        shopScrollOffset = savedShopScrollOffset;
        
        // Quantity fields are drawn only on the shop tab, after the cards so they sit over the
        // card backgrounds.
        if (currentTab == 2) {
            for (GuiTextField field : quantityFields.values()) {
                field.func_146194_f();
            }
        }
        
        super.func_73863_a(mouseX, mouseY, partialTicks);
        
        shopScrollOffset = savedShopScrollOffset;
    }
    
    /**
     * Tabs are 100 px wide with 5 px gaps from boxX + 20, so tab i starts at boxX + 20 + 105 i on
     * the row at boxY + 55; the click handler repeats this geometry and must change with it.
     */
    private void drawTabs(int mouseX, int mouseY) {
        int tabStartX = boxX + PADDING_LEFT;
        int tabY = boxY + TABS_Y_OFFSET;
        int tabWidth = 100;
        int tabHeight = TABS_HEIGHT;
        
        for (int i = 0; i < TAB_NAMES.length; i++) {
            int tabX = tabStartX + i * (tabWidth + 5);
            
            boolean isActive = (currentTab == i);
            boolean isHovered = mouseX >= tabX && mouseX <= tabX + tabWidth && 
                               mouseY >= tabY && mouseY <= tabY + tabHeight;
            
            // Active tab lightest, hovered tab middle, others darkest; the active tab ignores
            // hover.
            int bgColor = isActive ? 0xFF4A4A4A : (isHovered ? 0xFF3A3A3A : 0xFF2A2A2A);
            func_73734_a(tabX, tabY, tabX + tabWidth, tabY + tabHeight, bgColor);
            
            int textColor = isActive ? 0xFFFFFF : 0xCCCCCC;
            int textWidth = this.field_146289_q.func_78256_a(TAB_NAMES[i]);
            // Centres the label: a 46 px label gives textX = tabX + (100 - 46) / 2 = tabX + 27.
            int textX = tabX + (tabWidth - textWidth) / 2;
            this.field_146289_q.func_78276_b(TAB_NAMES[i], textX, tabY + 6, textColor);
        }
    }
    
    private int drawStringWithWrap(String text, int x, int y, int maxWidth, int color) {
        java.util.List<String> lines = splitStringToWidth(text, maxWidth);
        int currentY = y;
        for (String line : lines) {
            this.field_146289_q.func_78276_b(line, x, currentY, color);
            currentY += TEXT_SPACING;
        }
        return currentY - y;
    }
    
    /**
     * Splits text into lines no wider than maxWidth, measuring widths with formatting codes
     * removed (§ followed by 0-9, a-f, k-o or r) since those are not drawn. Text that fits comes
     * back unchanged as one line. Otherwise words are joined greedily on spaces, a word wider than
     * the limit is broken between characters, and each later line starts with the last formatting
     * code seen so its colour carries on.
     */
    private java.util.List<String> splitStringToWidth(String text, int maxWidth) {
        java.util.List<String> lines = new ArrayList<String>();
        if (text == null || text.isEmpty()) {
            return lines;
        }
        
        // Codes are stripped only for measuring; the returned lines keep them.
        String cleanText = text.replaceAll("§[0-9a-fk-or]", "");
        if (this.field_146289_q.func_78256_a(cleanText) <= maxWidth) {
            lines.add(text);
            return lines;
        }
        
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();
        // Last formatting code seen so far, copied to the start of each wrapped line.
        String lastFormatCode = ""; 
        
        for (String word : words) {
            String testLine = currentLine.length() > 0 ? currentLine.toString() + " " + word : word;
            String cleanTestLine = testLine.replaceAll("§[0-9a-fk-or]", "");
            
            if (this.field_146289_q.func_78256_a(cleanTestLine) <= maxWidth) {
                if (currentLine.length() > 0) {
                    currentLine.append(" ");
                }
                currentLine.append(word);
                
                // Only the final code in a word is remembered, so after "§e§lText" the next line
                // starts with "§l" alone.
                int lastCodeIndex = word.lastIndexOf("§");
                if (lastCodeIndex >= 0 && lastCodeIndex + 1 < word.length()) {
                    char codeChar = word.charAt(lastCodeIndex + 1);
                    if ((codeChar >= '0' && codeChar <= '9') || 
                        (codeChar >= 'a' && codeChar <= 'f') || 
                        (codeChar >= 'k' && codeChar <= 'o') || 
                        codeChar == 'r') {
                        lastFormatCode = "§" + codeChar;
                    }
                }
            } else {
                // When a word does not fit, the current line is emitted and the next is seeded
                // with the remembered code; if the line was empty, the word alone is wider than
                // the limit and goes to the character-splitting branch.
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder(lastFormatCode);
                } else {
                    currentLine = new StringBuilder();
                }
                
                String cleanWord = word.replaceAll("§[0-9a-fk-or]", "");
                // A word wider than a whole line is cut character by character: formatting codes
                // are copied as two-character units and never split, and a line is emitted
                // whenever the next visible character would pass maxWidth.
                if (this.field_146289_q.func_78256_a(cleanWord) > maxWidth) {
                    StringBuilder wordBuilder = new StringBuilder();
                    for (int i = 0; i < word.length(); i++) {
                        char ch = word.charAt(i);
                        if (ch == '§' && i + 1 < word.length()) {
                            wordBuilder.append(ch);
                            wordBuilder.append(word.charAt(i + 1));
                            i++;
                            char codeChar = word.charAt(i);
                            if ((codeChar >= '0' && codeChar <= '9') || 
                                (codeChar >= 'a' && codeChar <= 'f') || 
                                (codeChar >= 'k' && codeChar <= 'o') || 
                                codeChar == 'r') {
                                lastFormatCode = "§" + codeChar;
                            }
                        } else {
                            String charTest = currentLine.toString() + wordBuilder.toString() + ch;
                            String cleanCharTest = charTest.replaceAll("§[0-9a-fk-or]", "");
                            if (this.field_146289_q.func_78256_a(cleanCharTest) > maxWidth && 
                                (currentLine.length() > 0 || wordBuilder.length() > 0)) {
                                lines.add(currentLine.toString() + wordBuilder.toString());
                                currentLine = new StringBuilder(lastFormatCode);
                                wordBuilder = new StringBuilder();
                            }
                            wordBuilder.append(ch);
                        }
                    }
                    // The tail of the broken word stays in currentLine so following words can join
                    // it.
                    if (wordBuilder.length() > 0) {
                        currentLine.append(wordBuilder.toString());
                    }
                } else {
                    currentLine.append(word);
                    
                    int lastCodeIndex = word.lastIndexOf("§");
                    if (lastCodeIndex >= 0 && lastCodeIndex + 1 < word.length()) {
                        char codeChar = word.charAt(lastCodeIndex + 1);
                        if ((codeChar >= '0' && codeChar <= '9') || 
                            (codeChar >= 'a' && codeChar <= 'f') || 
                            (codeChar >= 'k' && codeChar <= 'o') || 
                            codeChar == 'r') {
                            lastFormatCode = "§" + codeChar;
                        }
                    }
                }
            }
        }
        
        // Emits whatever remains after the last word.
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        
        return lines;
    }
    
    /**
     * Draws the head in a 64 px square at boxX + 40, boxY + 90, five stat rows to its right, then
     * up to five lines of rank description and the time to the next rank below.
     */
    private void drawProfileTab() {
        if (currentTab == 0) {
            removeBuyButtons();
        }
        int avatarSize = 64;
        int avatarX = boxX + 40 + AVATAR_X_OFFSET;
        int avatarY = boxY + CONTENT_Y_OFFSET + AVATAR_Y_OFFSET;
        
        // Black frame extending 2 px beyond the head on each side.
        func_73734_a(avatarX - 2, avatarY - 2, avatarX + avatarSize + 2, avatarY + avatarSize + 2, 0xFF000000);
        
        if (avatarTexture != null) {
            GL11.glColor4f(1f, 1f, 1f, 1f);
            // The whole texture, UV 0 to 1, is stretched over the square, so a downloaded head
            // shows in full while the default skin file shows as an entire sheet.
            Minecraft.func_71410_x().func_110434_K().func_110577_a(avatarTexture);
            
            // Blending lets transparent head pixels show the frame behind; depth test and depth
            // writes are off only while the quad is drawn, and blending is turned off again
            // afterwards.
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            
            GL11.glColor4f(1f, 1f, 1f, 1f);
            
            net.minecraft.client.renderer.Tessellator tessellator = net.minecraft.client.renderer.Tessellator.field_78398_a;
            tessellator.func_78382_b();
            // Vertices go bottom-left, bottom-right, top-right, top-left at the screen's z level,
            // with V = 1 at the bottom so the image is upright.
            tessellator.func_78374_a(avatarX, avatarY + avatarSize, field_73735_i, 0.0, 1.0);
            tessellator.func_78374_a(avatarX + avatarSize, avatarY + avatarSize, field_73735_i, 1.0, 1.0);
            tessellator.func_78374_a(avatarX + avatarSize, avatarY, field_73735_i, 1.0, 0.0);
            tessellator.func_78374_a(avatarX, avatarY, field_73735_i, 0.0, 0.0);
            tessellator.func_78381_a();
            
            GL11.glDepthMask(true);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_BLEND);
        }
        
        int startY = boxY + CONTENT_Y_OFFSET + AVATAR_Y_OFFSET;
        int lineSpacing = TEXT_SPACING;
        int textStartX = avatarX + avatarSize + AVATAR_TEXT_GAP;
        
        // Text starts at boxX + 114 and wraps at 650 - 114 - 160 = 376 px, leaving 160 px free on
        // the right.
        int maxTextWidth = boxWidth - (textStartX - boxX) - 160;
        
        int nickHeight = drawStringWithWrap("Ник: " + EnumChatFormatting.YELLOW + username, textStartX, startY, maxTextWidth, 0xFFFFFF);
        int currentY = startY + Math.max(lineSpacing, nickHeight);
        
        int groupHeight = drawStringWithWrap("Группа: " + EnumChatFormatting.AQUA + donatedGroup, textStartX, currentY, maxTextWidth, 0xFFFFFF);
        currentY += Math.max(lineSpacing, groupHeight);
        
        int balanceHeight = drawStringWithWrap("Баланс: " + EnumChatFormatting.GOLD + "$" + gameBalance, textStartX, currentY, maxTextWidth, 0xFFFFFF);
        currentY += Math.max(lineSpacing, balanceHeight);
        
        // Play time splits into whole hours and remaining minutes: 135 minutes shows as 2ч 15м.
        int hours = playTimeMinutes / 60;
        int minutes = playTimeMinutes % 60;
        int timeHeight = drawStringWithWrap("Время: " + EnumChatFormatting.GREEN + hours + "ч " + minutes + "м", textStartX, currentY, maxTextWidth, 0xFFFFFF);
        currentY += Math.max(lineSpacing, timeHeight);
        
        int rankHeight = drawStringWithWrap("Ранг: " + EnumChatFormatting.LIGHT_PURPLE + rankName, textStartX, currentY, maxTextWidth, 0xFFFFFF);
        currentY += Math.max(lineSpacing, rankHeight);
        
        // The description starts 50 px under the rank row at boxX + 40 and wraps at 570 px; only
        // its first five newline-separated lines are drawn, and each may wrap to several.
        int descY = currentY + RANK_DESCRIPTION_GAP;
        int descMaxWidth = boxWidth - PADDING_RIGHT;
        String[] descLines = rankDescription.split("\n");
        for (int i = 0; i < descLines.length && i < 5; i++) {
            int descLineHeight = drawStringWithWrap(EnumChatFormatting.GRAY + descLines[i], boxX + 40, descY, descMaxWidth, 0xFFFFFF);
            descY += descLineHeight;
        }
        
        // The time to the next rank is drawn only when given, one line below the description.
        if (timeToNextRank != null && !timeToNextRank.isEmpty()) {
            descY += lineSpacing;
            int timeToNextHeight = drawStringWithWrap(EnumChatFormatting.GREEN + timeToNextRank, boxX + 40, descY, descMaxWidth, 0xFFFFFF);
            descY += timeToNextHeight;
        }
    }
    
    /**
     * Lists basket items from basketScrollOffset in 20 px rows, icon then "name xcount", inside a
     * 345 px area, with a scrollbar when some items are hidden.
     */
    private void drawBasketTab(int mouseX, int mouseY) {
        if (currentTab == 1) {
            removeBuyButtons();
        }
        int startY = boxY + CONTENT_Y_OFFSET;
        int itemHeight = 20;
        int iconSize = 16;
        int iconSpacing = 5;
        
        int basketTextMaxWidth = boxWidth - PADDING_RIGHT - iconSize - iconSpacing;
        
        if (basketItems.isEmpty()) {
            this.field_146289_q.func_78276_b(EnumChatFormatting.GRAY + "Корзина пуста", boxX + 40, startY, 0xFFFFFF);
        } else {
            int currentY = startY;
            int visibleItemCount = 0;
            // 345 / 20 = 17 rows fit; the loop also stops when the next row would pass the bottom
            // (17 × 20 = 340 ≤ 345).
            int maxVisibleHeight = boxHeight - CONTENT_Y_OFFSET - PADDING_BOTTOM;
            int maxItems = maxVisibleHeight / itemHeight;
            
            for (int i = basketScrollOffset; i < basketItems.size() && visibleItemCount < maxItems && currentY + itemHeight <= startY + maxVisibleHeight; i++) {
                BasketItem item = basketItems.get(i);
                
                int iconX = boxX + 40;
                int iconY = currentY + 2;
                drawItemIcon(item.itemId, iconX, iconY);
                
                int textX = iconX + iconSize + iconSpacing;
                String itemText = item.name + " x" + item.count;
                this.field_146289_q.func_78276_b(itemText, textX, currentY + 4, 0xFFFFFF);
                
                currentY += itemHeight;
                visibleItemCount++;
            }
            
            int totalItems = basketItems.size();
            if (totalItems > visibleItemCount) {
                // The 10 px scrollbar sits at boxX + 635, the column the click and wheel handlers
                // test.
                int scrollbarX = boxX + boxWidth - PADDING_BOTTOM;
                int scrollbarY = startY;
                int scrollbarHeight = maxVisibleHeight;
                // Thumb height is the visible share of the track, at least 10 px: 17 of 20 items
                // gives 17 × 345 / 20 = 293 px. This branch needs more items than rows shown, so
                // maxScroll is at least 1 and the division is defined; at offset 3 of 3 the thumb
                // sits 52 px down.
                int scrollbarThumbHeight = Math.max(10, (visibleItemCount * scrollbarHeight) / totalItems);
                int maxScroll = Math.max(0, totalItems - visibleItemCount);
                int scrollbarThumbY = scrollbarY + (basketScrollOffset * (scrollbarHeight - scrollbarThumbHeight)) / maxScroll;
                
                func_73734_a(scrollbarX, scrollbarY, scrollbarX + 10, scrollbarY + scrollbarHeight, 0xFF3A3A3A);
                func_73734_a(scrollbarX + 1, scrollbarThumbY, scrollbarX + 9, scrollbarThumbY + scrollbarThumbHeight, 0xFF6A6A6A);
            }
        }
    }
    
    /**
     * Draws up to 9 cards, 3 per row in (315 + 8) / 98 = 3 rows, from the clamped scroll offset,
     * and keeps the per-card buttons and fields in step with what is visible. An empty list or a
     * pending request shows a single message line instead.
     */
    private void drawShopTab(int mouseX, int mouseY) {
        if (currentTab != 2) {
            removeBuyButtons();
            return;
        }
        
        int savedShopScrollOffset = shopScrollOffset;
        
        int startX = boxX + PADDING_LEFT - 5;
        int startY = boxY + CONTENT_Y_OFFSET + 30;
        int availableWidth = boxWidth - PADDING_LEFT * 2 + 10;
        int availableHeight = boxHeight - CONTENT_Y_OFFSET - PADDING_BOTTOM - 30;
        
        int cardsPerRow = CARDS_PER_ROW;
        int maxRows = (availableHeight + CARD_SPACING) / (CARD_HEIGHT + CARD_SPACING);
        int maxVisibleCards = maxRows * cardsPerRow;
        
        // Last valid offset, e.g. 20 items give 20 - 9 = 11; the clamp below works on a local
        // copy, so the field keeps its value.
        int maxScroll = Math.max(0, filteredShopItems.size() - maxVisibleCards);
        
        int currentScrollOffset = shopScrollOffset;
        if (currentScrollOffset > maxScroll) {
            currentScrollOffset = maxScroll;
        }
        if (currentScrollOffset < 0) {
            currentScrollOffset = 0;
        }
        
        // Collects the indices and buy button ids of the cards about to show, e.g. offset 3 with
        // 20 items gives indices 3 to 11 and ids 103 to 111.
        java.util.Set<Integer> visibleButtonIds = new java.util.HashSet<Integer>();
        java.util.Set<Integer> visibleItemIndices = new java.util.HashSet<Integer>();
        for (int i = 0; i < Math.min(maxVisibleCards, filteredShopItems.size() - currentScrollOffset); i++) {
            int actualIndex = currentScrollOffset + i;
            visibleItemIndices.add(actualIndex);
            visibleButtonIds.add(buyButtonBaseId + actualIndex);
        }
        
        // Buy buttons for cards that scrolled out of view are removed, so a click can only hit a
        // drawn card; visible ones are added or moved by drawShopItemCard.
        java.util.Iterator<Object> buttonIterator = this.field_146292_n.iterator();
        while (buttonIterator.hasNext()) {
            Object btn = buttonIterator.next();
            if (btn instanceof GuiButton) {
                GuiButton button = (GuiButton) btn;
                if (button.field_146127_k >= buyButtonBaseId) {
                    if (!visibleButtonIds.contains(button.field_146127_k)) {
                        buttonIterator.remove();
                    }
                }
            }
        }
        
        // Quantity fields for hidden cards are dropped the same way, clearing the active field if
        // it was one, so keystrokes never go to an undrawn field. Their chosen quantities stay in
        // itemQuantities.
        java.util.Iterator<java.util.Map.Entry<Integer, GuiTextField>> fieldIterator = quantityFields.entrySet().iterator();
        while (fieldIterator.hasNext()) {
            java.util.Map.Entry<Integer, GuiTextField> entry = fieldIterator.next();
            if (!visibleItemIndices.contains(entry.getKey())) {
                if (activeTextField == entry.getValue()) {
                    activeTextField = null;
                }
                fieldIterator.remove();
            }
        }
        
        // An empty list outside a request shows the refresh hint; while a request is pending the
        // loading line shows even if old cards exist; otherwise cards are drawn.
        if (filteredShopItems.isEmpty() && !shopItemsLoading) {
            this.field_146289_q.func_78276_b(EnumChatFormatting.GRAY + "Магазин пуст. Нажмите 'Обновить магазин'", startX, startY, 0xFFFFFF);
        } else if (shopItemsLoading) {
            this.field_146289_q.func_78276_b(EnumChatFormatting.YELLOW + "Загрузка товаров...", startX, startY, 0xFFFFFF);
        } else {
            // The status line shows for 3000 ms at the sort button's height; text starting with
            // the green code "§a" is drawn green, anything else red.
            if (statusMessage != null && System.currentTimeMillis() - statusMessageTime < STATUS_MESSAGE_DURATION_MS) {
                int msgY = boxY + TABS_Y_OFFSET + TABS_HEIGHT + 5;
                int color = statusMessage.startsWith("§a") ? 0x00FF00 : 0xFF0000;
                int msgMaxWidth = boxWidth - PADDING_RIGHT;
                drawStringWithWrap(statusMessage, boxX + 40, msgY, msgMaxWidth, color);
            }
            
            int visibleItems = Math.min(maxVisibleCards, filteredShopItems.size() - currentScrollOffset);
            
            for (int i = 0; i < visibleItems; i++) {
                int actualIndex = currentScrollOffset + i;
                ShopItem item = filteredShopItems.get(actualIndex);
                // Row and column come from the on-screen position, not the item index, so after
                // scrolling the first visible item still starts at the left.
                int row = i / cardsPerRow;
                int col = i % cardsPerRow;
                
                int cardX = startX + col * (CARD_WIDTH + CARD_SPACING);
                int cardY = startY + row * (CARD_HEIGHT + CARD_SPACING);
                
                drawShopItemCard(item, cardX, cardY, actualIndex);
            }
            
            if (filteredShopItems.size() > maxVisibleCards) {
                int scrollbarX = boxX + boxWidth - PADDING_BOTTOM;
                int scrollbarY = startY;
                // Track height is the drawn rows minus the trailing gap, 3 × 98 - 8 = 286 px; with
                // 18 items the thumb is 9 × 286 / 18 = 143 px, and at offset 3 of 9 it sits 3 ×
                // 143 / 9 = 47 px down. maxScroll is positive here because more than 9 items
                // exist.
                int scrollbarHeight = maxRows * (CARD_HEIGHT + CARD_SPACING) - CARD_SPACING;
                int scrollbarThumbHeight = Math.max(10, (maxVisibleCards * scrollbarHeight) / filteredShopItems.size());
                int scrollbarThumbY = scrollbarY + (currentScrollOffset * (scrollbarHeight - scrollbarThumbHeight)) / maxScroll;
                
                func_73734_a(scrollbarX, scrollbarY, scrollbarX + 10, scrollbarY + scrollbarHeight, 0xFF3A3A3A);
                func_73734_a(scrollbarX + 1, scrollbarThumbY, scrollbarX + 9, scrollbarThumbY + scrollbarThumbHeight, 0xFF6A6A6A);
            }
        }
        
        // Puts back the offset saved on entry, matching the draw method.
        shopScrollOffset = savedShopScrollOffset;
    }
    
    /**
     * Draws one card and makes sure its quantity field and buy button exist at the card's
     * position, creating them on first sight and moving them otherwise. index is the item's
     * position in filteredShopItems and keys the quantity, the field and the button id.
     */
    private void drawShopItemCard(ShopItem item, int x, int y, int index) {
        // Uses the discounted final price when discount info is present, else the base price.
        int price = item.discountInfo != null ? item.discountInfo.finalPrice : item.price;
        // The stored quantity defaults to 1, is clamped to 1..stock and written back, e.g. 10 with
        // 4 in stock becomes 4; with no stock the result is 0.
        int currentQuantity = itemQuantities.getOrDefault(index, 1);
        if (currentQuantity < 1) currentQuantity = 1;
        if (currentQuantity > item.count) currentQuantity = item.count;
        itemQuantities.put(index, currentQuantity);
        
        func_73734_a(x, y, x + CARD_WIDTH, y + CARD_HEIGHT, 0x80000000);
        func_73734_a(x + 1, y + 1, x + CARD_WIDTH - 1, y + CARD_HEIGHT - 1, 0x80333333);
        
        int iconX = x + 5;
        int iconY = y + 5;
        drawItemIcon(item.itemIdMinecraft, iconX, iconY);
        
        String displayName = item.name;
        // Names wider than 85 px (card width minus 35) are trimmed to that width and end in "...".
        if (this.field_146289_q.func_78256_a(displayName) > CARD_WIDTH - 35) {
            displayName = this.field_146289_q.func_78269_a(displayName, CARD_WIDTH - 35) + "...";
        }
        this.field_146289_q.func_78276_b(displayName, x + 25, y + 5, 0xFFFFFF);
        
        String priceText = EnumChatFormatting.GOLD + "$" + price;
        // The percent is added only when discountInfo reports a discount.
        if (item.discountInfo != null && item.discountInfo.hasDiscount) {
            priceText += EnumChatFormatting.GRAY + " (-" + item.discountInfo.discountPercent + "%)";
        }
        this.field_146289_q.func_78276_b(priceText, x + 25, y + 17, 0xFFFFFF);
        
        String countText = EnumChatFormatting.GRAY + "Осталось: " + item.count;
        this.field_146289_q.func_78276_b(countText, x + 5, y + 29, 0xFFFFFF);
        
        int quantityFieldX = x + 5;
        int quantityFieldY = y + 42;
        int quantityFieldWidth = CARD_WIDTH - 10;
        int quantityFieldHeight = 14;
        
        // A field is made once per index, limited to three characters and holding the current
        // quantity; later frames only move it.
        GuiTextField quantityField = quantityFields.get(index);
        if (quantityField == null) {
            quantityField = new GuiTextField(field_146289_q, quantityFieldX, quantityFieldY, quantityFieldWidth, quantityFieldHeight);
            quantityField.func_146203_f(3); 
            quantityField.func_146180_a(String.valueOf(currentQuantity));
            quantityFields.put(index, quantityField);
        } else {
            quantityField.field_146209_f = quantityFieldX;
            quantityField.field_146210_g = quantityFieldY;
            quantityField.field_146218_h = quantityFieldWidth;
            // While the field is not focused, its text is forced back to the stored quantity
            // whenever it differs or is not a number, so edits count only once committed by a
            // click elsewhere or by the key handler; empty text is left as it is.
            if (!quantityField.func_146206_l()) {
                String currentText = quantityField.func_146179_b();
                if (!currentText.isEmpty()) {
                    try {
                        int textValue = Integer.parseInt(currentText);
                        if (textValue != currentQuantity) {
                            quantityField.func_146180_a(String.valueOf(currentQuantity));
                        }
                    } catch (NumberFormatException e) {
                        quantityField.func_146180_a(String.valueOf(currentQuantity));
                    }
                }
            }
        }
        
        // Looks up this card's buy button by id; it is missing after init cleared the list or
        // after the card scrolled back into view.
        int buyButtonId = buyButtonBaseId + index;
        int buyButtonX = x + 5;
        int buyButtonY = quantityFieldY + quantityFieldHeight + 2;
        int buyButtonWidth = CARD_WIDTH - 10;
        int buyButtonHeight = 14;
        
        GuiButton buyButton = null;
        for (Object btn : this.field_146292_n) {
            if (btn instanceof GuiButton) {
                GuiButton gb = (GuiButton) btn;
                if (gb.field_146127_k == buyButtonId) {
                    buyButton = gb;
                    break;
                }
            }
        }
        
        if (buyButton == null) {
            buyButton = new GuiButton(buyButtonId, buyButtonX, buyButtonY, buyButtonWidth, buyButtonHeight, "Купить");
            this.field_146292_n.add(buyButton);
        } else {
            buyButton.field_146128_h = buyButtonX;
            buyButton.field_146129_i = buyButtonY;
            buyButton.field_146120_f = buyButtonWidth;
            buyButton.field_146121_g = buyButtonHeight;
            // An existing button is enabled only when the item has stock and the quantity is
            // positive; a button created this frame gets that state on the next one.
            buyButton.field_146124_l = (item.count > 0 && currentQuantity > 0);
        }
    }
    
    /**
     * Draws a 16 px icon for an id of the form "mod:name", found through GameRegistry and rendered
     * as a stack of one. Ids without a colon or naming an unknown item draw nothing, parts after a
     * second colon are ignored, and any exception is caught so one bad id cannot break the frame.
     */
    private void drawItemIcon(String itemId, int x, int y) {
        if (itemId == null || itemId.isEmpty()) {
            return;
        }
        
        try {
            String[] parts = itemId.split(":");
            if (parts.length < 2) {
                return;
            }
            
            String modId = parts[0];
            String itemName = parts[1];
            
            Item item = GameRegistry.findItem(modId, itemName);
            if (item == null) {
                return;
            }
            
            net.minecraft.item.ItemStack itemStack = new net.minecraft.item.ItemStack(item, 1);
            
            // The matrix is pushed and the state restored in finally, so the depth test and item
            // lighting are turned off again even when rendering throws.
            GL11.glPushMatrix();
            try {
                GL11.glColor4f(1f, 1f, 1f, 1f);
                RenderHelper.func_74520_c();
                GL11.glEnable(GL11.GL_DEPTH_TEST);
                
                itemRenderer.func_77015_a(this.field_146289_q, this.field_146297_k.func_110434_K(), itemStack, x, y);
                itemRenderer.func_94148_a(this.field_146289_q, this.field_146297_k.func_110434_K(), itemStack, x, y, null);
            } finally {
                GL11.glDisable(GL11.GL_DEPTH_TEST);
                RenderHelper.func_74518_a();
                GL11.glPopMatrix();
            }
            
        } catch (Exception e) {
        }
    }
    
    /**
     * Rebuilds filteredShopItems as a sorted copy of shopItems in the current order; nothing is
     * dropped. Collections.sort is stable, so items that compare equal, such as two at the same
     * price, keep their server order. State keyed by index must be reset after calling this.
     */
    private void applyShopSorting() {
        filteredShopItems = new ArrayList<ShopItem>(shopItems);
        Collections.sort(filteredShopItems, new Comparator<ShopItem>() {
            @Override
            public int compare(ShopItem a, ShopItem b) {
                switch (currentShopSort) {
                    case NAME_ASC:
                        return a.name.compareToIgnoreCase(b.name);
                    case NAME_DESC:
                        return b.name.compareToIgnoreCase(a.name);
                    case PRICE_ASC:
                        // Price orders use getFinalPrice rather than the price field.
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
     * Steps to the next sort order in declaration order, wrapping from COUNT_DESC back to
     * NAME_ASC, re-sorts, resets index-keyed state and relabels the sort button.
     */
    private void cycleShopSort() {
        ShopSortType[] sorts = ShopSortType.values();
        int currentIndex = 0;
        for (int i = 0; i < sorts.length; i++) {
            if (sorts[i] == currentShopSort) {
                currentIndex = i;
                break;
            }
        }
        currentIndex = (currentIndex + 1) % sorts.length;
        currentShopSort = sorts[currentIndex];
        
        applyShopSorting();
        
        // Quantities and fields are keyed by index into the old order, so they are reset as in
        // updateShopItems.
        shopScrollOffset = 0;
        quantityFields.clear();
        activeTextField = null;
        itemQuantities.clear();
        
        for (Object btn : this.field_146292_n) {
            if (btn instanceof GuiButton) {
                GuiButton button = (GuiButton) btn;
                if (button.field_146127_k == sortButtonId) {
                    button.field_146126_j = "Сортировка: " + currentShopSort.getDisplayName();
                    break;
                }
            }
        }
    }
    
    /**
     * Handles clicks by button id: close, claim, refresh, sort, and any id of 100 or more as a
     * purchase of index id - 100.
     */
    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == closeButtonId) {
            this.field_146297_k.func_147108_a(null);
        } else if (button.field_146127_k == claimButtonId) {
            // The claim packet is built with no arguments; the basket shown here changes only when
            // updateBasketItems is called.
            PacketHandler.sendToServer(new ClaimBasketItemsPacket());
        } else if (button.field_146127_k == shopRefreshButtonId) {
            // Refresh is limited to one request per 1000 ms per username across screen instances:
            // a click at 5000 ms blocks one at 5600 ms and allows one at 6000 ms. A blocked click
            // does nothing; an accepted one shows the loading line until updateShopItems runs.
            long currentTime = System.currentTimeMillis();
            Long lastRequest = lastRequestTime.get(username);
            if (lastRequest == null || (currentTime - lastRequest) >= REQUEST_COOLDOWN_MS) {
                shopItemsLoading = true;
                lastRequestTime.put(username, currentTime);
                RequestShopItemsPacket packet = new RequestShopItemsPacket();
                PacketHandler.sendToServer(packet);
            }
        } else if (button.field_146127_k == sortButtonId) {
            cycleShopSort();
        } else if (button.field_146127_k >= buyButtonBaseId) {
            // The index is checked against the current list so a stale button past its end sends
            // nothing.
            int itemIndex = button.field_146127_k - buyButtonBaseId;
            if (itemIndex >= 0 && itemIndex < filteredShopItems.size()) {
                ShopItem item = filteredShopItems.get(itemIndex);
                // Quantity is clamped to 1..64 and then to stock, so 0 is sent when none is left.
                // The value is the committed one, because the click handler commits an active
                // field before the base class dispatches this button.
                int quantity = itemQuantities.getOrDefault(itemIndex, 1);
                if (quantity < 1) quantity = 1;
                if (quantity > 64) quantity = 64;
                if (quantity > item.count) quantity = item.count;
                
                ru.mivebex.network.packet.BuyShopItemPacket packet = new ru.mivebex.network.packet.BuyShopItemPacket(item.id, quantity);
                PacketHandler.sendToServer(packet);
            }
        }
    }
    
    /**
     * Handles a click in an order that matters: hit-test the quantity fields, commit the active
     * field if the click landed elsewhere, let the base class dispatch buttons, then test tabs and
     * scrollbars. Committing first means a buy click right after typing uses the typed number.
     */
    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) {
        int savedShopScrollOffset = shopScrollOffset;
        
        boolean clickedOnField = false;
        // The first field whose box contains the point gets the click and becomes active.
        for (java.util.Map.Entry<Integer, GuiTextField> entry : quantityFields.entrySet()) {
            GuiTextField field = entry.getValue();
            if (mouseX >= field.field_146209_f && mouseX <= field.field_146209_f + field.field_146218_h &&
                mouseY >= field.field_146210_g && mouseY <= field.field_146210_g + field.field_146219_i) {
                field.func_146192_a(mouseX, mouseY, mouseButton);
                activeTextField = field;
                clickedOnField = true;
                break;
            }
        }
        
        // Commit: empty text becomes 1, a number is clamped to 1..min(stock, 64), and unparsable
        // text becomes 1; e.g. "99" with 20 in stock becomes 20, and "80" with 100 in stock
        // becomes 64. Clicking straight from one field into another skips this step.
        if (!clickedOnField && activeTextField != null) {
            String text = activeTextField.func_146179_b();
            if (text.isEmpty()) {
                activeTextField.func_146180_a("1");
                // The item index of the active field is found by scanning quantityFields for that
                // field object.
                for (java.util.Map.Entry<Integer, GuiTextField> entry : quantityFields.entrySet()) {
                    if (entry.getValue() == activeTextField) {
                        itemQuantities.put(entry.getKey(), 1);
                        break;
                    }
                }
            } else {
                try {
                    int value = Integer.parseInt(text);
                    for (java.util.Map.Entry<Integer, GuiTextField> entry : quantityFields.entrySet()) {
                        if (entry.getValue() == activeTextField) {
                            int itemIndex = entry.getKey();
                            if (itemIndex >= 0 && itemIndex < filteredShopItems.size()) {
                                ShopItem item = filteredShopItems.get(itemIndex);
                                int maxValue = Math.min(item.count, 64);
                                if (value < 1) {
                                    value = 1;
                                    activeTextField.func_146180_a("1");
                                } else if (value > maxValue) {
                                    value = maxValue;
                                    activeTextField.func_146180_a(String.valueOf(maxValue));
                                }
                                itemQuantities.put(itemIndex, value);
                            }
                            break;
                        }
                    }
                } catch (NumberFormatException e) {
                    activeTextField.func_146180_a("1");
                    for (java.util.Map.Entry<Integer, GuiTextField> entry : quantityFields.entrySet()) {
                        if (entry.getValue() == activeTextField) {
                            itemQuantities.put(entry.getKey(), 1);
                            break;
                        }
                    }
                }
            }
            // The field then loses focus and stops taking keys.
            activeTextField.func_146195_b(false);
            activeTextField = null;
        }
        
        super.func_73864_a(mouseX, mouseY, mouseButton);
        
        int tabStartX = boxX + PADDING_LEFT;
        int tabY = boxY + TABS_Y_OFFSET;
        int tabWidth = 100;
        int tabHeight = TABS_HEIGHT;
        
        // Tabs and scrollbars react only to the left button.
        if (mouseButton == 0) {
            for (int i = 0; i < TAB_NAMES.length; i++) {
                int tabX = tabStartX + i * (tabWidth + 5);
                if (mouseX >= tabX && mouseX <= tabX + tabWidth &&
                    mouseY >= tabY && mouseY <= tabY + tabHeight) {
                    int oldTab = currentTab;
                    currentTab = i;
                    // Any tab click resets both scroll offsets, even on the tab already open.
                    basketScrollOffset = 0;
                    shopScrollOffset = 0;
                    
                    // Leaving the shop removes its buy buttons and fields; entering it clears
                    // leftover fields so drawing recreates them for the current offset. Chosen
                    // quantities in itemQuantities are kept.
                    if (oldTab == 2 && i != 2) {
                        removeBuyButtons();
                        quantityFields.clear();
                        activeTextField = null;
                    }
                    if (oldTab != 2 && i == 2) {
                        quantityFields.clear();
                        activeTextField = null;
                    }
                    break;
                }
            }
            
            if (currentTab == 1) {
                int basketAreaY = boxY + CONTENT_Y_OFFSET;
                int maxVisibleHeight = boxHeight - CONTENT_Y_OFFSET - PADDING_BOTTOM;
                int maxItems = maxVisibleHeight / 20;
                if (basketItems.size() > maxItems) {
                    int scrollAreaY = basketAreaY;
                    // The basket scrollbar takes clicks in the 15 px column at the right edge over
                    // the 17 drawn rows, 340 px.
                    int scrollAreaHeight = maxItems * 20;
                    
                    if (mouseX >= boxX + boxWidth - PADDING_BOTTOM && mouseX <= boxX + boxWidth &&
                        mouseY >= scrollAreaY && mouseY <= scrollAreaY + scrollAreaHeight) {
                        if (mouseButton == 0) {
                            // A left click on the scrollbar moves the list up 3 rows, stopping at 0.
                            basketScrollOffset = Math.max(0, basketScrollOffset - 3);
                        }
                    }
                }
            } else if (currentTab == 2) {
                // The shop scrollbar column covers the whole 315 px grid height.
                int shopAreaY = boxY + CONTENT_Y_OFFSET + 30;
                int maxVisibleHeight = boxHeight - CONTENT_Y_OFFSET - PADDING_BOTTOM - 30;
                
                if (mouseX >= boxX + boxWidth - PADDING_BOTTOM && mouseX <= boxX + boxWidth &&
                    mouseY >= shopAreaY && mouseY <= shopAreaY + maxVisibleHeight) {
                    if (mouseButton == 0) {
                        int cardsPerRow = CARDS_PER_ROW;
                        // A left click on the scrollbar moves the view up one row (3 cards),
                        // stopping at 0. Clicks on the cards leave the view where it is, so the
                        // cards never move under the cursor.
                        shopScrollOffset = Math.max(0, shopScrollOffset - cardsPerRow);
                    }
                }
            }
        }
        
        // When the click landed on a quantity field, the saved offset is put back, so focusing a
        // field does not move the cards.
        if (clickedOnField) {
            shopScrollOffset = savedShopScrollOffset;
        }
    }
    
    /**
     * Reads each mouse event after the base class and, for wheel turns, scrolls the basket or the
     * shop when the pointer is within the panel width over that tab's list area.
     */
    @Override
    public void func_146274_d() {
        super.func_146274_d();
        
        // Converts window pixels, origin bottom-left, to scaled GUI coordinates with origin
        // top-left: on a 1708x960 window scaled to 854x480, raw (854, 480) gives x = 427 and y =
        // 480 - 240 - 1 = 239.
        int mouseX = Mouse.getEventX() * this.field_146294_l / this.field_146297_k.field_71443_c;
        int mouseY = this.field_146295_m - Mouse.getEventY() * this.field_146295_m / this.field_146297_k.field_71440_d - 1;
        
        int scroll = Mouse.getEventDWheel();
        if (scroll != 0) {
            if (currentTab == 1) {
                int basketAreaY = boxY + CONTENT_Y_OFFSET;
                int maxVisibleHeight = boxHeight - CONTENT_Y_OFFSET - PADDING_BOTTOM;
                // Wheel scrolling counts the 20 px rows that are drawn: 345 / 20 = 17. It acts only
                // on baskets longer than 17 items, moves 3 rows per notch, and stops at size - 17.
                int maxItems = maxVisibleHeight / 20;
                if (basketItems.size() > maxItems) {
                    int scrollAreaY = basketAreaY;
                    int scrollAreaHeight = maxItems * 20;
                    
                    if (mouseX >= boxX && mouseX <= boxX + boxWidth &&
                        mouseY >= scrollAreaY && mouseY <= scrollAreaY + scrollAreaHeight) {
                        // A positive wheel value scrolls up.
                        if (scroll > 0) {
                            basketScrollOffset = Math.max(0, basketScrollOffset - 3);
                        } else {
                            int maxScroll = Math.max(0, basketItems.size() - maxItems);
                            basketScrollOffset = Math.min(maxScroll, basketScrollOffset + 3);
                        }
                    }
                }
            } else if (currentTab == 2) {
                int shopAreaY = boxY + CONTENT_Y_OFFSET + 30;
                int maxVisibleHeight = boxHeight - CONTENT_Y_OFFSET - PADDING_BOTTOM - 30;
                
                if (mouseX >= boxX && mouseX <= boxX + boxWidth &&
                    mouseY >= shopAreaY && mouseY <= shopAreaY + maxVisibleHeight) {
                    int cardsPerRow = CARDS_PER_ROW;
                    // Same grid limits as drawShopTab: 9 cards show, so 20 items give maxScroll 11
                    // and downward notches go 0, 3, 6, 9, 11.
                    int maxRows = (maxVisibleHeight + CARD_SPACING) / (CARD_HEIGHT + CARD_SPACING);
                    int maxVisibleCards = maxRows * cardsPerRow;
                    int maxScroll = Math.max(0, filteredShopItems.size() - maxVisibleCards);
                    if (scroll > 0) {
                        shopScrollOffset = Math.max(0, shopScrollOffset - cardsPerRow);
                    } else {
                        shopScrollOffset = Math.min(maxScroll, shopScrollOffset + cardsPerRow);
                    }
                }
            }
        }
    }
    
    /**
     * Takes a fresh shop list: caches a copy for this username, refills shopItems in place, ends
     * the loading state, re-sorts, and resets everything keyed by old indices so quantities and
     * fields start from defaults on the first page.
     */
    public void updateShopItems(java.util.List<ShopItem> items) {
        cachedShopItems.put(username, new ArrayList<ShopItem>(items));
        
        this.shopItems.clear();
        this.shopItems.addAll(items);
        this.shopItemsLoading = false;
        this.shopItemsLoaded = true;
        applyShopSorting();
        quantityFields.clear();
        activeTextField = null;
        itemQuantities.clear();
        shopScrollOffset = 0;
    }
    
    /**
     * Stores the message with the current time; it shows for 3000 ms from now, and only while the
     * shop tab is listing items.
     */
    public void showStatusMessage(String message) {
        this.statusMessage = message;
        this.statusMessageTime = System.currentTimeMillis();
    }
    
    /**
     * Updates only the cache: an open screen keeps its list, while the next screen built for this
     * username starts from these items and sends no first request.
     */
    public static void updateShopItemsCache(String username, java.util.List<ShopItem> items) {
        cachedShopItems.put(username, new ArrayList<ShopItem>(items));
    }
    
    /**
     * Clears and refills the held list, which is the constructor's own list when that was not
     * null, and returns to the top.
     */
    public void updateBasketItems(java.util.List<BasketItem> items) {
        this.basketItems.clear();
        this.basketItems.addAll(items);
        this.basketScrollOffset = 0;
    }
    
    /**
     * Removes every button whose id lies in the buy range 100 to 1099; the fixed buttons 0 to 3
     * stay.
     */
    private void removeBuyButtons() {
        java.util.Iterator<GuiButton> iterator = this.field_146292_n.iterator();
        while (iterator.hasNext()) {
            GuiButton button = iterator.next();
            if (button.field_146127_k >= buyButtonBaseId && button.field_146127_k < buyButtonBaseId + 1000) {
                iterator.remove();
            }
        }
    }
    
    private void removeOldBuyButtons(int maxVisibleItems) {
        java.util.Iterator<GuiButton> iterator = this.field_146292_n.iterator();
        while (iterator.hasNext()) {
            GuiButton button = iterator.next();
            int itemIndex = -1;
            if (button.field_146127_k >= buyButtonBaseId && button.field_146127_k < buyButtonBaseId + 1000) {
                itemIndex = button.field_146127_k - buyButtonBaseId;
            }
            if (itemIndex >= 0 && (itemIndex < shopScrollOffset || itemIndex >= shopScrollOffset + maxVisibleItems)) {
                iterator.remove();
            }
        }
    }
    
    /**
     * While a quantity field is active, only digits and key codes 14 and 211 reach it, codes 1 and
     * 28 commit its value as a click elsewhere would, and all other keys are dropped. The base
     * class sees key presses only when no field is active.
     */
    @Override
    protected void func_73869_a(char typedChar, int keyCode) {
        if (activeTextField != null) {
            // Letters, signs and spaces never reach the field, so its text stays digits only, at
            // most three from the field limit.
            if (Character.isDigit(typedChar) || keyCode == 14 || keyCode == 211) {
                activeTextField.func_146201_a(typedChar, keyCode);
            } else if (keyCode == 1 || keyCode == 28) {
                // Same commit rules as the click handler: empty or unparsable text becomes 1, and
                // numbers are clamped to 1..min(stock, 64).
                String text = activeTextField.func_146179_b();
                if (text.isEmpty()) {
                    activeTextField.func_146180_a("1");
                    for (java.util.Map.Entry<Integer, GuiTextField> entry : quantityFields.entrySet()) {
                        if (entry.getValue() == activeTextField) {
                            itemQuantities.put(entry.getKey(), 1);
                            break;
                        }
                    }
                } else {
                    try {
                        int value = Integer.parseInt(text);
                        for (java.util.Map.Entry<Integer, GuiTextField> entry : quantityFields.entrySet()) {
                            if (entry.getValue() == activeTextField) {
                                int itemIndex = entry.getKey();
                                if (itemIndex >= 0 && itemIndex < filteredShopItems.size()) {
                                    ShopItem item = filteredShopItems.get(itemIndex);
                                    int maxValue = Math.min(item.count, 64);
                                    if (value < 1) {
                                        value = 1;
                                        activeTextField.func_146180_a("1");
                                    } else if (value > maxValue) {
                                        value = maxValue;
                                        activeTextField.func_146180_a(String.valueOf(maxValue));
                                    }
                                    itemQuantities.put(itemIndex, value);
                                }
                                break;
                            }
                        }
                    } catch (NumberFormatException e) {
                        activeTextField.func_146180_a("1");
                        for (java.util.Map.Entry<Integer, GuiTextField> entry : quantityFields.entrySet()) {
                            if (entry.getValue() == activeTextField) {
                                itemQuantities.put(entry.getKey(), 1);
                                break;
                            }
                        }
                    }
                }
                activeTextField.func_146195_b(false);
                activeTextField = null;
            }
        } else {
            super.func_73869_a(typedChar, keyCode);
        }
    }
}
