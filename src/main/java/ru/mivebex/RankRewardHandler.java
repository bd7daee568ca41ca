package ru.mivebex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Обработчик наград за получение новых рангов
 */
public class RankRewardHandler {
    private static final Logger LOGGER = LogManager.getLogger();
    
    // Хранилище текущих рангов игроков (UUID -> основной ранг с уровнем, например "Админ 7")
    private static final Map<UUID, String> playerRanks = new HashMap<>();
    
    // Хранилище полученных базовых рангов (UUID -> Set базовых рангов: "Админ", "Академик" и т.д.)
    private static final Map<UUID, Set<String>> receivedBaseRanks = new HashMap<>();
    
    // Файл для сохранения полученных рангов
    private static final File RECEIVED_RANKS_FILE = new File("config/received_ranks.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Set when the file exists but cannot be read. Rank rewards are then withheld, so nobody is
     * rewarded twice and the file is not overwritten until it is fixed.
     */
    private static boolean receivedRanksUnreadable = false;
    
    private static BonusConfig bonusConfig;
    /**
     * Guards registration and the file load so both happen once. Later calls only replace the
     * config.
     */
    private static boolean registered = false;

    public static void setBonusConfig(BonusConfig config) {
        bonusConfig = config;
        if (!registered) {
            MinecraftForge.EVENT_BUS.register(new RankRewardHandler());
            registered = true;

            loadReceivedRanks();
        }
    }
    
    /**
     * Загрузка информации о полученных рангах из файла
     */
    private static void loadReceivedRanks() {
        if (!RECEIVED_RANKS_FILE.exists()) {
            return;
        }
        
        try (FileReader reader = new FileReader(RECEIVED_RANKS_FILE)) {
            Type type = new TypeToken<Map<String, Set<String>>>() {}.getType();
            Map<String, Set<String>> data = GSON.fromJson(reader, type);
            
            if (data != null) {
                for (Map.Entry<String, Set<String>> entry : data.entrySet()) {
                    try {
                        UUID uuid = UUID.fromString(entry.getKey());
                        // Copies into a HashSet owned by this map so later adds work.
                        receivedBaseRanks.put(uuid, new HashSet<>(entry.getValue()));
                    } catch (IllegalArgumentException e) {
                        // A bad key skips only that entry.
                        LOGGER.warn("Invalid UUID in received ranks data: " + entry.getKey());
                    }
                }
                LOGGER.info("Загружено " + receivedBaseRanks.size() + " записей о полученных рангах");
            }
        } catch (Exception e) {
            // The reward history is unknown, so rewards stop until the file is fixed.
            receivedRanksUnreadable = true;
            LOGGER.error("Не удалось загрузить информацию о полученных рангах: " + e.getMessage() + ". Награды за ранги не выдаются, пока файл " + RECEIVED_RANKS_FILE.getPath() + " не исправлен");
        }
    }
    
    /**
     * Сохранение информации о полученных рангах в файл
     */
    private static void saveReceivedRanks() {
        try {
            RECEIVED_RANKS_FILE.getParentFile().mkdirs();
            
            // UUID keys become strings to match the Map<String, Set<String>> shape that loading
            // reads.
            Map<String, Set<String>> data = new HashMap<>();
            for (Map.Entry<UUID, Set<String>> entry : receivedBaseRanks.entrySet()) {
                data.put(entry.getKey().toString(), entry.getValue());
            }
            
            // Rewrites the whole file on every save.
            try (FileWriter writer = new FileWriter(RECEIVED_RANKS_FILE)) {
                GSON.toJson(data, writer);
                writer.flush();
            }
        } catch (IOException e) {
            LOGGER.error("Не удалось сохранить информацию о полученных рангах: " + e.getMessage());
        }
    }
    
    /**
     * Загрузка ранга игрока из API ответа
     * @param playerUUID UUID игрока
     * @param rankNameFromApi Название ранга из API (например, "Исследователь 9")
     * @param addToReceivedRanks Если true, добавляет базовый ранг в список полученных (для ранее выданных рангов)
     */
    public static void loadPlayerRankFromApi(UUID playerUUID, String rankNameFromApi, boolean addToReceivedRanks) {
        // Empty values and "Без ранга" leave both maps untouched, so any earlier stored rank stays
        // in place.
        if (rankNameFromApi == null || rankNameFromApi.isEmpty() || rankNameFromApi.equals("Без ранга")) {
            return;
        }

        playerRanks.put(playerUUID, rankNameFromApi);
        
        // This marks the rank received in memory only. It reaches the file on the next save from a
        // reward, and it stops checkAndRewardRank from rewarding this base rank.
        if (addToReceivedRanks) {
            String baseRankName = getBaseRankName(rankNameFromApi);
            if (baseRankName != null && !baseRankName.isEmpty()) {
                receivedBaseRanks.computeIfAbsent(playerUUID, k -> new HashSet<>()).add(baseRankName);
            }
        }
    }
    
    /**
     * Загрузка ранга игрока из API ответа (не добавляет в список полученных)
     */
    public static void loadPlayerRankFromApi(UUID playerUUID, String rankNameFromApi) {
        loadPlayerRankFromApi(playerUUID, rankNameFromApi, false);
    }

    public static void checkAndRewardRank(EntityPlayerMP player, Rank currentRank, int playTimeHours) {
        if (currentRank == null) {
            LOGGER.debug("checkAndRewardRank: currentRank is null for " + 
                (player != null ? player.func_70005_c_() : "null"));
            return;
        }

        UUID playerUUID = player.func_110124_au();
        String currentRankName = getFullRankName(currentRank, playTimeHours);
        String previousRankName = playerRanks.get(playerUUID);
        String baseRankName = currentRank.getName();

        // Проверяем, получал ли игрок этот базовый ранг раньше
        Set<String> receivedRanks = receivedBaseRanks.get(playerUUID);
        boolean alreadyReceived = receivedRanks != null && receivedRanks.contains(baseRankName);
        
        // Проверяем, получил ли игрок новый базовый ранг
        String previousBaseRankName = previousRankName != null ? getBaseRankName(previousRankName) : null;
        // No stored rank counts as a new base rank, as on the first check for a player.
        boolean isNewBaseRank = previousBaseRankName == null || !previousBaseRankName.equals(baseRankName);
        
        // Если уровень не изменился и ранг уже получен, ничего не делаем
        if (previousRankName != null && previousRankName.equals(currentRankName) && alreadyReceived) {
            return;
        }
        
        // Обновляем сохраненный ранг с уровнем
        playerRanks.put(playerUUID, currentRankName);
        
        // Выдаем ранг и бонусы, если базовый ранг новый или уровень не изменился, и ранг еще не был получен
        if ((isNewBaseRank || previousRankName != null && previousRankName.equals(currentRankName)) && !alreadyReceived && !receivedRanksUnreadable) {
            // Получаем бонус для этого ранга
            if (bonusConfig == null) {
                // Falls back to the mod's config when setBonusConfig has not run yet. The bonus
                // stays null if that is also null.
                bonusConfig = CabinetMod.getBonusConfig();
            }
            
            BonusConfig.Bonus bonus = bonusConfig != null ? bonusConfig.getRankBonus(baseRankName) : null;
            
            // Сохраняем информацию о том, что игрок получил этот базовый ранг
            receivedBaseRanks.computeIfAbsent(playerUUID, k -> new HashSet<>()).add(baseRankName);
            saveReceivedRanks(); // Сохраняем в файл
            
            // Выдаем группу ранга
            // Выполняем на основном потоке сервера
            MinecraftServer server = MinecraftServer.func_71276_C();
            if (server != null) {
                CabinetMod.runOnMainThread(() -> {
                    EntityPlayerMP target = server.func_71203_ab().func_152612_a(player.func_70005_c_());
                    if (target != null) {
                        CabinetMod.applyRankGroup(target, currentRankName, baseRankName, CabinetMod.SERVER_NAME);
                    }
                });
            }
            
            // Остальное (валюта и киты) опционально, из rank_bonuses.json
            // Начисляем валюту, если она настроена
            if (bonus != null && bonus.getCurrencyReward() != null && bonus.getCurrencyReward() > 0) {
                int reward = bonus.getCurrencyReward();
                CabinetMod.LOGGER.info("Начисление награды за ранг " + baseRankName + " игроку " + player.func_70005_c_() + ": $" + reward);
                
                // The balance callback completes asynchronously, so the notice is moved to the
                // main thread and the player is looked up again.
                CabinetMod.addBalance(playerUUID, reward).thenAccept(success -> {
                    if (success) {
                        MinecraftServer server2 = MinecraftServer.func_71276_C();
                        if (server2 != null) {
                            CabinetMod.runOnMainThread(() -> {
                                EntityPlayerMP target = server2.func_71203_ab().func_152612_a(player.func_70005_c_());
                                if (target != null) {
                                    NotificationUtil.showSuccess(target, "Поздравляем! Вы получили ранг " + baseRankName + " и $" + reward + " валюты!");
                                    // Обновляем данные для отображения нового баланса
                                    CabinetMod.handlePlayerData(target, false);
                                }
                            });
                        }
                    } else {
                        CabinetMod.LOGGER.warn("Не удалось начислить награду за ранг " + baseRankName + " игроку " + player.func_70005_c_());
                    }
                });
            }
            
            // Выдаем киты, если они настроены
            if (bonus != null && bonus.getKits() != null && !bonus.getKits().isEmpty()) {
                MinecraftServer server3 = MinecraftServer.func_71276_C();
                if (server3 != null) {
                    CabinetMod.runOnMainThread(() -> {
                        EntityPlayerMP target = server3.func_71203_ab().func_152612_a(player.func_70005_c_());
                        if (target != null) {
                            KitRewardHandler.giveRankKits(target, bonus, baseRankName);
                        }
                    });
                }
            }
            
            // Если нет наград, показываем просто уведомление о получении ранга
            if (bonus == null || 
                ((bonus.getCurrencyReward() == null || bonus.getCurrencyReward() == 0) && 
                 (bonus.getKits() == null || bonus.getKits().isEmpty()))) {
                MinecraftServer server4 = MinecraftServer.func_71276_C();
                if (server4 != null) {
                    CabinetMod.runOnMainThread(() -> {
                        EntityPlayerMP target = server4.func_71203_ab().func_152612_a(player.func_70005_c_());
                        if (target != null) {
                            NotificationUtil.showSuccess(target, "Поздравляем! Вы получили ранг " + baseRankName + "!");
                            CabinetMod.LOGGER.info("Игрок " + player.func_70005_c_() + " получил ранг " + baseRankName + " (награда не настроена в rank_bonuses.json)");
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Получить полное название ранга с уровнем (например, "Исследователь 3")
     */
    private static String getFullRankName(Rank rank, int playTimeHours) {
        String baseName = rank.getName();
        if (rank.getHoursPerRank() > 0) {
            // Example: minRank 1, minHours 10, hoursPerRank 5 and 27 hours give 1 + 17 / 5 = 4.
            // Only the upper bound is clamped, so 4 hours gives 1 + (-6 / 5) = 0, below minRank.
            int rankLevel = rank.getMinRank() + (playTimeHours - rank.getMinHours()) / rank.getHoursPerRank();
            if (rankLevel > rank.getMaxRank()) {
                rankLevel = rank.getMaxRank();
            }
            return baseName + " " + rankLevel;
        }
        // A zero or negative hoursPerRank yields the name without a level and avoids dividing by
        // zero.
        return baseName;
    }
    
    /**
     * Извлечь базовое имя ранга из полного названия (например, "Админ 7" -> "Админ")
     * Правильно обрабатывает названия рангов, которые могут содержать пробелы (например, "Игровой ранг")
     */
    private static String getBaseRankName(String fullRankName) {
        if (fullRankName == null) {
            return null;
        }
        
        // Ищем последний пробел, который отделяет ранг от уровня
        int spaceIndex = fullRankName.lastIndexOf(' ');
        // A space at index 0 is ignored. "Игровой ранг 3" gives "Игровой ранг", while "Игровой
        // ранг" stays whole. Signed numbers such as "-3" also count as a level, but values outside
        // the int range do not.
        if (spaceIndex > 0) {
            // Проверяем, является ли часть после пробела числом (уровнем ранга)
            String potentialLevel = fullRankName.substring(spaceIndex + 1);
            try {
                Integer.parseInt(potentialLevel);
                // Это уровень ранга, возвращаем часть до пробела
                return fullRankName.substring(0, spaceIndex);
            } catch (NumberFormatException e) {
                // Не число, значит весь текст - это название ранга (может содержать пробелы)
                return fullRankName;
            }
        }
        
        // Если пробела нет, возвращаем все название (это базовый ранг)
        return fullRankName;
    }

    /**
     * Получить текущий ранг игрока
     */
    public static String getPlayerRank(UUID playerUUID) {
        return playerRanks.get(playerUUID);
    }

    /**
     * Удалить данные игрока
     */
    public static void clearPlayerData(UUID playerUUID) {
        // Only the current rank is dropped. Received base ranks stay, so a returning player is not
        // rewarded again for them.
        playerRanks.remove(playerUUID);
    }
}
