/*
 * Holds the reward settings: switches for kill and play-time rewards, the play-time interval in
 * minutes, the amount paid per interval, and a map from mob id to reward. Construction fills in
 * built-in mob values, then load() overlays config/cabinet_economy.json and writes the defaults
 * out when the file is absent. Each setter saves the whole config at once, and getMobRewards hands
 * out a copy so callers cannot change the live map.
 */
package ru.mivebex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Конфигурация экономики для получения наград за убийство мобов и время в игре.
 * Загружает настройки из файла config/cabinet_economy.json
 */
public class EconomyConfig {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final File CONFIG_FILE = new File("config/cabinet_economy.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // Значения по умолчанию
    private boolean enableMobRewards = true;
    private boolean enablePlayTimeRewards = true;
    private int playTimeRewardInterval = 5; // Минуты
    private int playTimeRewardAmount = 10; // Валюта за интервал
    /**
     * Keys are ids such as minecraft:zombie; loadDefaults only puts entries, so calling it again
     * restores default values without removing extra keys.
     */
    private Map<String, Integer> mobRewards = new HashMap<>();

    public EconomyConfig() {
        // Defaults must come first, because load() replaces only values whose keys appear in the
        // file, so anything missing keeps its default.
        loadDefaults();
        load();
    }

    /**
     * Устанавливает значения по умолчанию.
     */
    private void loadDefaults() {
        // Значения по умолчанию для мобов
        mobRewards.put("minecraft:zombie", 5);
        mobRewards.put("minecraft:skeleton", 5);
        mobRewards.put("minecraft:creeper", 10);
        mobRewards.put("minecraft:spider", 5);
        mobRewards.put("minecraft:enderman", 15);
        mobRewards.put("minecraft:witch", 20);
        mobRewards.put("minecraft:blaze", 15);
        mobRewards.put("minecraft:ghast", 25);
        mobRewards.put("minecraft:ender_dragon", 1000);
        mobRewards.put("minecraft:wither", 500);
    }

    /**
     * Загружает конфигурацию из файла.
     */
    public void load() {
        if (!CONFIG_FILE.exists()) {
            // Создаем файл конфигурации с настройками по умолчанию
            save();
            return;
        }

        try (FileReader reader = new FileReader(CONFIG_FILE)) {
            JsonObject json = GSON.fromJson(reader, JsonObject.class);
            // Gson yields null for an empty file; the default mob entries are put again and the
            // other settings are left as they were.
            if (json == null) {
                loadDefaults();
                return;
            }

            // Загружаем настройки
            if (json.has("enable_mob_rewards")) {
                this.enableMobRewards = json.get("enable_mob_rewards").getAsBoolean();
            }
            if (json.has("enable_play_time_rewards")) {
                this.enablePlayTimeRewards = json.get("enable_play_time_rewards").getAsBoolean();
            }
            if (json.has("play_time_reward_interval")) {
                this.playTimeRewardInterval = json.get("play_time_reward_interval").getAsInt();
            }
            if (json.has("play_time_reward_amount")) {
                this.playTimeRewardAmount = json.get("play_time_reward_amount").getAsInt();
            }

            // Загружаем награды за мобов
            if (json.has("mob_rewards")) {
                // A mob_rewards object replaces the whole map, defaults included, so a mob left
                // out of the file earns nothing, and an empty object leaves the map empty.
                mobRewards.clear();
                JsonObject mobRewardsJson = json.getAsJsonObject("mob_rewards");
                if (mobRewardsJson != null) {
                    Set<Map.Entry<String, JsonElement>> entries = mobRewardsJson.entrySet();
                    for (Map.Entry<String, JsonElement> entry : entries) {
                        // A non-numeric value throws here and falls through to the catch below.
                        mobRewards.put(entry.getKey(), entry.getValue().getAsInt());
                    }
                }
            }

            LOGGER.info("Конфигурация экономики загружена из " + CONFIG_FILE.getPath());
        } catch (Exception e) {
            // On any failure, including a wrong value type, settings read before it keep their new
            // values, and the default mob entries are put back into the map alongside any entries
            // already loaded.
            LOGGER.error("Ошибка при загрузке конфигурации экономики: " + e.getMessage());
            loadDefaults();
        }
    }

    /**
     * Сохраняет конфигурацию в файл.
     */
    public void save() {
        try {
            // Creates the config directory if it is absent; the file itself is overwritten in
            // full.
            CONFIG_FILE.getParentFile().mkdirs();
            JsonObject json = new JsonObject();
            json.addProperty("enable_mob_rewards", enableMobRewards);
            json.addProperty("enable_play_time_rewards", enablePlayTimeRewards);
            json.addProperty("play_time_reward_interval", playTimeRewardInterval);
            json.addProperty("play_time_reward_amount", playTimeRewardAmount);

            JsonObject mobRewardsJson = new JsonObject();
            for (Map.Entry<String, Integer> entry : mobRewards.entrySet()) {
                mobRewardsJson.addProperty(entry.getKey(), entry.getValue());
            }
            json.add("mob_rewards", mobRewardsJson);

            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                GSON.toJson(json, writer);
            }

            LOGGER.info("Конфигурация экономики сохранена в " + CONFIG_FILE.getPath());
        } catch (IOException e) {
            LOGGER.error("Ошибка при сохранении конфигурации экономики: " + e.getMessage());
        }
    }

    // Геттеры
    public boolean isEnableMobRewards() {
        return enableMobRewards;
    }

    public boolean isEnablePlayTimeRewards() {
        return enablePlayTimeRewards;
    }

    public int getPlayTimeRewardInterval() {
        return playTimeRewardInterval;
    }

    public int getPlayTimeRewardAmount() {
        return playTimeRewardAmount;
    }

    public Map<String, Integer> getMobRewards() {
        // Returns a copy, so changing it alters neither the config nor the file.
        return new HashMap<>(mobRewards);
    }

    // Сеттеры
    public void setEnableMobRewards(boolean enable) {
        // Every setter writes the whole file right away, so a change survives a restart.
        this.enableMobRewards = enable;
        save();
    }

    public void setEnablePlayTimeRewards(boolean enable) {
        this.enablePlayTimeRewards = enable;
        save();
    }

    /**
     * The value is not checked; EconomyRewardHandler multiplies it by 1,200 on each player tick to
     * get the interval in ticks.
     */
    public void setPlayTimeRewardInterval(int minutes) {
        this.playTimeRewardInterval = minutes;
        save();
    }

    public void setPlayTimeRewardAmount(int amount) {
        this.playTimeRewardAmount = amount;
        save();
    }

    public void setMobReward(String mobId, int amount) {
        // A zero or negative amount removes the mob's entry instead of storing it; in both cases
        // the file is saved.
        if (amount > 0) {
            mobRewards.put(mobId, amount);
        } else {
            mobRewards.remove(mobId);
        }
        save();
    }
}
