package ru.mivebex;

import cpw.mods.fml.common.registry.GameRegistry;

import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Обработчик для выдачи предметов из китов.
 */
public class KitRewardHandler {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Выдает все киты игроку при достижении ранга.
     *
     * @param player Игрок
     * @param bonus  Конфигурация бонуса для ранга
     * @param rankName Название ранга
     */
    public static void giveRankKits(EntityPlayerMP player, BonusConfig.Bonus bonus, String rankName) {
        if (bonus == null || bonus.getKits() == null || bonus.getKits().isEmpty()) {
            return;
        }

        CooldownManager cooldownManager = CabinetMod.getCooldownManager();
        int kitsGiven = 0;
        for (Map.Entry<String, BonusConfig.Kit> entry : bonus.getKits().entrySet()) {
            String kitName = entry.getKey();
            BonusConfig.Kit kit = entry.getValue();

            // A kit still on its cooldown_hours, or a one-time kit (-1) already given, is skipped.
            if (kit != null && !cooldownManager.canUseKit(player.func_110124_au(), kitName, kit.getCooldownHours())) {
                continue;
            }

            if (giveKit(player, kit, kitName)) {
                cooldownManager.setKitUsed(player.func_110124_au(), kitName);
                kitsGiven++;
                LOGGER.info("Выдан кит '" + kitName + "' игроку " + player.func_70005_c_() + " за ранг " + rankName);
            }
        }

        if (kitsGiven > 0) {
            NotificationUtil.showSuccess(player, "Вы получили " + kitsGiven + " кит(ов) за ранг " + rankName + "!");
        }
    }

    /**
     * Выдает один кит игроку.
     *
     * @param player Игрок
     * @param kit    Конфигурация кита
     * @param kitName Название кита
     * @return true если кит был выдан успешно
     */
    public static boolean giveKit(EntityPlayerMP player, BonusConfig.Kit kit, String kitName) {
        // A kit without items returns before its currency is considered, so it gives nothing.
        if (kit == null || kit.getItems() == null || kit.getItems().isEmpty()) {
            return false;
        }

        boolean allItemsGiven = true;

        for (BonusConfig.KitItem itemInfo : kit.getItems()) {
            try {
                String itemId = itemInfo.getId();
                // The ID must be exactly "modid:name". Any other shape is skipped with a warning.
                String[] parts = itemId.split(":");
                if (parts.length != 2) {
                    LOGGER.warn("Некорректный формат ID предмета в ките '" + kitName + "': " + itemId);
                    continue;
                }

                String modId = parts[0];
                String itemName = parts[1];

                // Находим предмет в реестре
                Item item = GameRegistry.findItem(modId, itemName);
                if (item == null) {
                    LOGGER.warn("Предмет не найден: " + itemId + " (в ките '" + kitName + "')");
                    allItemsGiven = false;
                    continue;
                }

                // Создаем ItemStack нужного количества
                ItemStack itemStack = new ItemStack(item, itemInfo.getCount());

                // Добавляем в инвентарь игрока
                if (!player.field_71071_by.func_70441_a(itemStack)) {
                    // Если инвентарь полон, выбрасываем предмет
                    player.func_146097_a(itemStack, false, false);
                    LOGGER.info("Предмет " + itemId + " x" + itemInfo.getCount() + " не поместился в инвентарь, выброшен на землю");
                }

            } catch (Exception e) {
                // A failure on one item is logged, and the loop continues with the next item.
                LOGGER.error("Ошибка при выдаче предмета из кита '" + kitName + "': " + e.getMessage());
                e.printStackTrace();
                allItemsGiven = false;
            }
        }

        // Добавляем валюту, если она указана в ките
        if (kit.getCurrency() != null && kit.getCurrency() > 0) {
            int currencyAmount = kit.getCurrency();
            // The balance callback completes on a worker thread, so the notice is moved to the
            // main thread and the player is looked up again by name.
            CabinetMod.addBalance(player.func_110124_au(), currencyAmount).thenAccept(success -> {
                MinecraftServer server = MinecraftServer.func_71276_C();
                if (success && server != null) {
                    CabinetMod.runOnMainThread(() -> {
                        EntityPlayerMP target = server.func_71203_ab().func_152612_a(player.func_70005_c_());
                        if (target != null) {
                            NotificationUtil.showSuccess(target, "+$" + currencyAmount + " валюты за кит '" + kitName + "'!");
                            CabinetMod.handlePlayerData(target, false);
                        }
                    });
                }
            });
        }

        // False if any item was not found in the registry or threw while being given.
        return allItemsGiven;
    }
}
