/*
 * Immutable description of one battle-pass level: its experience threshold, reward type, value and
 * amount, premium flag, description and optional NBT data. BattlePassProgress compares
 * experienceRequired with the player's total experience, so the threshold acts as a cumulative
 * total, not as a per-level amount.
 */
package ru.mivebex;

public class BattlePassLevel {
    public final int id;
    public final int level;
    public final int experienceRequired;
    public final String rewardType;
    public final String rewardValue;
    public final int rewardAmount;
    public final boolean isPremium;
    public final String description;
    public final String nbtData;

    public BattlePassLevel(int id, int level, int experienceRequired, String rewardType, String rewardValue, int rewardAmount, boolean isPremium, String description) {
        // The eight-argument form leaves nbtData null.
        this(id, level, experienceRequired, rewardType, rewardValue, rewardAmount, isPremium, description, null);
    }

    public BattlePassLevel(int id, int level, int experienceRequired, String rewardType, String rewardValue, int rewardAmount, boolean isPremium, String description, String nbtData) {
        this.id = id;
        this.level = level;
        this.experienceRequired = experienceRequired;
        this.rewardType = rewardType;
        this.rewardValue = rewardValue;
        this.rewardAmount = rewardAmount;
        this.isPremium = isPremium;
        this.description = description;
        this.nbtData = nbtData;
    }
}
