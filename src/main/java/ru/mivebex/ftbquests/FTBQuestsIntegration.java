/*
 * Detects whether FTB Quests is loaded and credits players with currency, telling them in chat
 * once the balance change succeeds. The detection result is cached in a static flag that stays
 * false until checkFTBQuests runs. Crediting is asynchronous: the balance call returns a future,
 * and its callback queues the chat message and data refresh onto the main thread.
 */
package ru.mivebex.ftbquests;

import cpw.mods.fml.common.Loader;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.mivebex.CabinetMod;

/**
 * Утилита для определения FTB Quests и начисления валюты за квесты.
 */
public class FTBQuestsIntegration {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Only checkFTBQuests writes this flag; isFTBQuestsLoaded reads it without checking again.
     */
    private static boolean isFTBQuestsLoaded = false;

    public static boolean checkFTBQuests() {
        isFTBQuestsLoaded = Loader.isModLoaded("ftbquests");
        if (isFTBQuestsLoaded) {
            LOGGER.info("FTB Quests обнаружен! Для Battle Pass используйте команду shquestcomplete @p any в награде квеста.");
        }
        return isFTBQuestsLoaded;
    }

    public static boolean isFTBQuestsLoaded() {
        return isFTBQuestsLoaded;
    }

    public static void rewardPlayer(EntityPlayerMP player, int amount) {
        // Passes no quest id; the credited amount and the chat text are the same either way.
        rewardPlayer(player, amount, null);
    }

    /**
     * Начисляет игроку валюту и после успешного начисления уведомляет его в чате
     * (в основном потоке сервера) и обновляет его данные.
     */
    public static void rewardPlayer(EntityPlayerMP player, int amount, String questId) {
        // If the balance call reports false or fails, the callback does nothing, so the player
        // gets no message and no refresh.
        CabinetMod.addBalance(player.func_110124_au(), amount).thenAccept(success -> {
            if (success) {
                MinecraftServer server = MinecraftServer.func_71276_C();
                if (server != null) {
                    // The player lookup, the chat message and the data refresh go through
                    // runOnMainThread rather than running directly in the future's callback.
                    CabinetMod.runOnMainThread(() -> {
                        // The player is fetched again by name instead of reusing the captured
                        // entity, so a player who logged off before this runs is skipped.
                        EntityPlayerMP target = server.func_71203_ab().func_152612_a(player.func_70005_c_());
                        if (target != null) {
                            // With an amount of 100 the text reads +$100 followed by the Russian
                            // note, in gold via the section-sign colour code.
                            ChatComponentText message = new ChatComponentText("§6+$" + amount + " валюты за выполнение квеста!");
                            target.func_145747_a(message);
                            CabinetMod.handlePlayerData(target, false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Вызывается при выполнении квеста: только пишет в отладочный лог.
     */
    public static void onQuestCompleted(EntityPlayerMP player, String questId) {
        LOGGER.debug("Quest completed for Battle Pass: player={}, questId={}", player.func_70005_c_(), questId);
    }

    public static String getUsageInstructions() {
        // Returns fixed text that does not depend on whether FTB Quests was detected.
        return "========================================\n" +
               "Интеграция с FTB Quests\n" +
               "========================================\n\n" +
               "Для начисления валюты за выполнение квестов:\n\n" +
               "1. Откройте редактор квестов FTB Quests (команда /ftbquests)\n" +
               "2. Создайте или отредактируйте квест\n" +
               "3. Добавьте награду типа \"Command\" (Команда)\n" +
               "4. В поле команды укажите:\n" +
               "   shaddbalance @p <количество>\n\n" +
               "Примеры:\n" +
               "- shaddbalance @p 100  (начислит 100 валюты)\n" +
               "- shaddbalance @p 50   (начислит 50 валюты)\n\n" +
               "========================================";
    }
}
