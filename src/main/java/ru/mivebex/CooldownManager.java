/*
 * Records, per player UUID and kit name, the System.currentTimeMillis() at which a kit was last
 * handed out, and answers whether it may be taken again and how long remains. The map is read from
 * config/player_cooldowns.json when the object is built, and setKitUsed writes the whole map back,
 * so recorded uses survive a restart. A cooldown of -1 marks a one-time kit, which any stored
 * entry blocks for good.
 */
package ru.mivebex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CooldownManager {
    private final String cooldownFilePath = "config/player_cooldowns.json";
    /**
     * The outer key is the player and the inner key is the kit name; a player with no recorded
     * uses has no outer entry.
     */
    private Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public CooldownManager() {
        loadCooldowns();
    }

    /**
     * If the file is missing, unreadable or not valid JSON, the map stays empty. Gson returns null
     * for an empty file, so that case is replaced with an empty map.
     */
    private void loadCooldowns() {
        try (FileReader reader = new FileReader(cooldownFilePath)) {
            Type type = new TypeToken<Map<UUID, Map<String, Long>>>(){}.getType();
            cooldowns = gson.fromJson(reader, type);
            if (cooldowns == null) cooldowns = new HashMap<>();
        } catch (IOException e) {
            System.out.println("Cooldown file not found, creating a new one.");
        } catch (JsonParseException e) {
            System.err.println("Could not read cooldowns: " + e.getMessage());
        }
    }

    private void saveCooldowns() {
        try (FileWriter writer = new FileWriter(cooldownFilePath)) {
            gson.toJson(cooldowns, writer);
        } catch (IOException e) {
            System.err.println("Could not save cooldowns: " + e.getMessage());
        }
    }

    public boolean canUseKit(UUID playerId, String kitName, int cooldownHours) {
        if (cooldownHours == -1) { // Одноразовый набор
            return !hasUsedOneTimeKit(playerId, kitName);
        }

        if (cooldowns.containsKey(playerId) && cooldowns.get(playerId).containsKey(kitName)) {
            long lastUsed = cooldowns.get(playerId).get(kitName);
            // The 60L literal makes the product a long, so large hour counts do not overflow int;
            // for example, 24 hours gives 86,400,000 ms.
            long cooldownMillis = cooldownHours * 60L * 60L * 1000L;
            // The comparison is strict, so at exactly the cooldown length the kit is still
            // refused.
            return System.currentTimeMillis() - lastUsed > cooldownMillis;
        }

        return true; // Игрок не использовал это, можно
    }

    public void setKitUsed(UUID playerId, String kitName) {
        // Creates the player's inner map on first use, overwrites any earlier time for the kit,
        // then rewrites the whole file on every call.
        cooldowns.computeIfAbsent(playerId, k -> new HashMap<>()).put(kitName, System.currentTimeMillis());
        saveCooldowns();
    }
    
    private boolean hasUsedOneTimeKit(UUID playerId, String kitName) {
        return cooldowns.containsKey(playerId) && cooldowns.get(playerId).containsKey(kitName);
    }

    public long getRemainingCooldown(UUID playerId, String kitName, int cooldownHours) {
        if (cooldowns.containsKey(playerId) && cooldowns.get(playerId).containsKey(kitName)) {
            long lastUsed = cooldowns.get(playerId).get(kitName);
            long cooldownMillis = cooldownHours * 60L * 60L * 1000L;
            // Example: a use at 1,000 ms with a 1-hour cooldown, checked at 1,801,000 ms, leaves
            // 1,800,000 ms; once past the end, the negative result is clamped to 0.
            long remaining = (lastUsed + cooldownMillis) - System.currentTimeMillis();
            return Math.max(0, remaining);
        }
        return 0;
    }
}
