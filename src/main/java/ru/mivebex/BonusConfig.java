/*
 * Reads rank and donation bonus definitions from JSON files under config, and can write a default
 * rank file built from a list of ranks. generateDefaultConfig only runs when
 * config/rank_bonuses.json is absent. It writes maps whose keys match the fields of the nested
 * Bonus, Kit and KitItem classes, so load can read the file back through Gson. load fills two
 * maps, one keyed by rank name and one by group name, and the getters return null or an empty
 * collection when a file was missing or could not be parsed.
 */
package ru.mivebex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BonusConfig {
    private Map<String, Bonus> rankBonuses;
    private Map<String, Bonus> donationBonuses;

    // Генерация базового конфига на основе ранков
    public static void generateDefaultConfig(List<Rank> ranks) {
        File configFile = new File("config/rank_bonuses.json");
        // An existing file is never overwritten, so edits made to it by hand survive later calls.
        if (configFile.exists()) return;

        try {
            // The result of mkdirs is ignored; if the directory still cannot be created, the
            // FileWriter below fails with an IOException that is caught and logged.
            configFile.getParentFile().mkdirs();
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            
            // A HashMap is used, so the order of ranks in the written JSON does not follow the
            // order of the input list.
            Map<String, Object> defaultConfig = new HashMap<>();

            
            // Для каждого ранка создаем базовую конфигурацию
            for (Rank rank : ranks) {
                String rankName = rank.getName();
                // The rank name is both the JSON key and the key later used by getRankBonus, so
                // ranks without a name are skipped.
                if (rankName == null || rankName.isEmpty()) continue;

                Map<String, Object> rankBonus = new HashMap<>();
                
                // Транслитерируем название ранка для permission_group
                String permissionGroup = transliterateRankName(rankName);
            rankBonus.put("permission_group", permissionGroup);
                
                // Устанавливаем базовые значения в зависимости от минимального времени
                int minHours = rank.getMinHours();
                // Tiers by minimum hours are 0 gives 100/10, below 100 gives 200/20, below 500
                // gives 300/30, below 1000 gives 500/50 and anything else gives 1000/100. For
                // example, 250 hours falls in the third branch and gets a reward of 300 and a
                // bonus of 30. A negative value also lands in the below-100 branch.
                if (minHours == 0) {
                    // Базовый ранк
                    rankBonus.put("currency_reward", 100);
                    rankBonus.put("currency_bonus", 10);
                } else if (minHours < 100) {
                    // Ранний ранк
                    rankBonus.put("currency_reward", 200);
                    rankBonus.put("currency_bonus", 20);
                } else if (minHours < 500) {
                    // Средний ранк
                    rankBonus.put("currency_reward", 300);
                    rankBonus.put("currency_bonus", 30);
                } else if (minHours < 1000) {
                    // Продвинутый ранк
                    rankBonus.put("currency_reward", 500);
                    rankBonus.put("currency_bonus", 50);
                } else {
                    // Высокий ранк
                    rankBonus.put("currency_reward", 1000);
                    rankBonus.put("currency_bonus", 100);
                }

                // Базовый набор (для базового ранка)
                if (minHours == 0) {
                    // Only ranks with zero minimum hours get the starter kit: 16 bread, 32 torches
                    // and 50 currency, with cooldown_hours set to -1.
                    Map<String, Object> kits = new HashMap<>();
                    
                    Map<String, Object> starterKit = new HashMap<>();
                    starterKit.put("cooldown_hours", -1);
                    starterKit.put("currency", 50);
                    
                    List<Map<String, Object>> items = new ArrayList<>();
                    Map<String, Object> bread = new HashMap<>();
                    bread.put("id", "minecraft:bread");
                    bread.put("count", 16);
                    items.add(bread);
                    
                    Map<String, Object> torch = new HashMap<>();
                    torch.put("id", "minecraft:torch");
                    torch.put("count", 32);
                    items.add(torch);
                    
                    starterKit.put("items", items);
                    kits.put("starter", starterKit);
                    
                    rankBonus.put("kits", kits);
                }

                // If two ranks share a name, the later one replaces the earlier entry.
                defaultConfig.put(rankName, rankBonus);
            }

            // Сериализуем и пишем в файл
            try (FileWriter writer = new FileWriter(configFile)) {
                gson.toJson(defaultConfig, writer);
                System.out.println("Создан базовый конфиг rank_bonuses.json на основе ранков из ranks.json");
            }
        } catch (IOException e) {
            // On an IOException nothing is written, and a later load then finds no rank file and
            // leaves rankBonuses null.
            System.err.println("Не удалось создать базовый конфиг rank_bonuses.json: " + e.getMessage());
        }
    }
    
    /**
     * Converts each Cyrillic letter through the table, keeps ASCII letters and digits, turns
     * spaces into underscores and drops every other character, then lowercases the result. For
     * example, "Старый игрок" becomes "Staryy_igrok" and then "staryy_igrok". A name made only of
     * dropped characters yields "default".
     */
    private static String transliterateRankName(String rankName) {
        if (rankName == null || rankName.isEmpty()) return "default";

        // The table is rebuilt on every call.
        Map<Character, String> translitMap = new HashMap<>();
        translitMap.put('А', "A"); translitMap.put('а', "a");
        translitMap.put('Б', "B"); translitMap.put('б', "b");
        translitMap.put('В', "V"); translitMap.put('в', "v");
        translitMap.put('Г', "G"); translitMap.put('г', "g");
        translitMap.put('Д', "D"); translitMap.put('д', "d");
        translitMap.put('Е', "E"); translitMap.put('е', "e");
        translitMap.put('Ё', "Yo"); translitMap.put('ё', "yo");
        translitMap.put('Ж', "Zh"); translitMap.put('ж', "zh");
        translitMap.put('З', "Z"); translitMap.put('з', "z");
        translitMap.put('И', "I"); translitMap.put('и', "i");
        translitMap.put('Й', "Y"); translitMap.put('й', "y");
        translitMap.put('К', "K"); translitMap.put('к', "k");
        translitMap.put('Л', "L"); translitMap.put('л', "l");
        translitMap.put('М', "M"); translitMap.put('м', "m");
        translitMap.put('Н', "N"); translitMap.put('н', "n");
        translitMap.put('О', "O"); translitMap.put('о', "o");
        translitMap.put('П', "P"); translitMap.put('п', "p");
        translitMap.put('Р', "R"); translitMap.put('р', "r");
        translitMap.put('С', "S"); translitMap.put('с', "s");
        translitMap.put('Т', "T"); translitMap.put('т', "t");
        translitMap.put('У', "U"); translitMap.put('у', "u");
        translitMap.put('Ф', "F"); translitMap.put('ф', "f");
        translitMap.put('Х', "Kh"); translitMap.put('х', "kh");
        translitMap.put('Ц', "Ts"); translitMap.put('ц', "ts");
        translitMap.put('Ч', "Ch"); translitMap.put('ч', "ch");
        translitMap.put('Ш', "Sh"); translitMap.put('ш', "sh");
        translitMap.put('Щ', "Shch"); translitMap.put('щ', "shch");
        // The hard and soft signs map to empty strings, so they disappear from the output.
        translitMap.put('Ъ', ""); translitMap.put('ъ', "");
        translitMap.put('Ы', "Y"); translitMap.put('ы', "y");
        translitMap.put('Ь', ""); translitMap.put('ь', "");
        translitMap.put('Э', "E"); translitMap.put('э', "e");
        translitMap.put('Ю', "Yu"); translitMap.put('ю', "yu");
        translitMap.put('Я', "Ya"); translitMap.put('я', "ya");

        StringBuilder result = new StringBuilder();
        for (char c : rankName.toCharArray()) {
            if (translitMap.containsKey(c)) {
                result.append(translitMap.get(c));
            } else if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                result.append(c);
            } else if (c == ' ') {
                result.append('_');
            }
        }
        // Lowercasing runs after the mapping, so uppercase letters end up lowercase too, for
        // example "Ш" becomes "Sh" and then "sh".
        String groupName = result.toString().toLowerCase();
        return groupName.isEmpty() ? "default" : groupName;
    }

    public void load() {
        Gson gson = new Gson();

        // The path is relative to the process working directory. Any exception, such as a missing
        // file or bad JSON, leaves rankBonuses with its previous value, which is null on the first
        // load.
        try (FileReader reader = new FileReader("config/rank_bonuses.json")) {
            Type bonusMapType = new TypeToken<Map<String, Bonus>>(){}.getType();
            // Gson returns null for an empty file, which the getters below treat the same as a
            // missing file.
            rankBonuses = gson.fromJson(reader, bonusMapType);
        } catch (Exception e) {
            System.err.println("Не удалось загрузить бонусы для рангов: " + e);
        }

        try (FileReader reader = new FileReader("config/donation_kits.json")) {
            Type bonusMapType = new TypeToken<Map<String, Bonus>>(){}.getType();
            donationBonuses = gson.fromJson(reader, bonusMapType);
        } catch (Exception e) {
            // Every exception, including malformed JSON, produces this same not-found message.
            System.out.println("Файл donation_kits.json не найден, донатные киты не будут загружены.");
        }
    }

    public Bonus getRankBonus(String rankName) {
        return rankBonuses != null ? rankBonuses.get(rankName) : null;
    }

    public Bonus getDonationBonus(String groupName) {
        return donationBonuses != null ? donationBonuses.get(groupName) : null;
    }

    public Collection<Bonus> getAllRankBonuses() {
        return rankBonuses != null ? rankBonuses.values() : Collections.emptyList();
    }

    /**
     * The snake_case field names match the JSON keys, and the Integer fields stay null when a key
     * is absent instead of becoming 0.
     */
    public static class Bonus {
        private String permission_group;
        private Map<String, Kit> kits;
        private Integer currency_reward;
        private Integer currency_bonus;

        public String getPermissionGroup() { return permission_group; }
        public Map<String, Kit> getKits() { return kits; }
        public Integer getCurrencyReward() { return currency_reward; }
        public Integer getCurrencyBonus() { return currency_bonus; }
    }

    public static class Kit {
        /**
         * cooldown_hours is a primitive, so it reads as 0 when the key is missing, while a missing
         * currency stays null.
         */
        private int cooldown_hours;
        private List<KitItem> items;
        private Integer currency;

        public int getCooldownHours() { return cooldown_hours; }
        public List<KitItem> getItems() { return items; }
        public Integer getCurrency() { return currency; }
    }

    /**
     * One kit entry: id holds a namespaced item string such as "minecraft:bread", and count
     * becomes 0 if the key is missing.
     */
    public static class KitItem {
        private String id;
        private int count;

        public String getId() { return id; }
        public int getCount() { return count; }
    }
}
