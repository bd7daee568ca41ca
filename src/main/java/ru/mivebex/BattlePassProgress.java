/*
 * Snapshot of a player's battle-pass state: the current level, experience, premium flag, season,
 * level list, claimed reward ids and weekly counters. Its helper methods derive progress from the
 * level list. The lookups scan levels in list order, so getNextLevelData returns the first entry
 * above currentLevel in that order, which is the nearest level only when the list is sorted by
 * level.
 */
package ru.mivebex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BattlePassProgress {
    public final int currentLevel;
    public final int currentExperience;
    public final int totalExperience;
    public final boolean isPremium;
    public final int seasonId;
    public final List<BattlePassLevel> levels;
    public final Set<Integer> claimedLevelIds;
    public final int weeklyExperience;
    public final int weeklyLimit;
    public final int pendingWeeklyExperience;

    public BattlePassProgress(int currentLevel, int currentExperience, int totalExperience, boolean isPremium, int seasonId, List<BattlePassLevel> levels, Set<Integer> claimedLevelIds) {
        // The seven-argument form sets weekly experience to 0, the weekly limit to 2000 and
        // pending weekly experience to 0.
        this(currentLevel, currentExperience, totalExperience, isPremium, seasonId, levels, claimedLevelIds, 0, 2000, 0);
    }

    public BattlePassProgress(int currentLevel, int currentExperience, int totalExperience, boolean isPremium, int seasonId, List<BattlePassLevel> levels, Set<Integer> claimedLevelIds, int weeklyExperience, int weeklyLimit, int pendingWeeklyExperience) {
        this.currentLevel = currentLevel;
        this.currentExperience = currentExperience;
        this.totalExperience = totalExperience;
        this.isPremium = isPremium;
        this.seasonId = seasonId;
        this.levels = levels;
        // A null set is replaced by a new empty HashSet, so claimed-reward checks work on a real
        // set.
        this.claimedLevelIds = claimedLevelIds != null ? claimedLevelIds : new HashSet<>();
        this.weeklyExperience = weeklyExperience;
        this.weeklyLimit = weeklyLimit;
        this.pendingWeeklyExperience = pendingWeeklyExperience;
    }

    public boolean isRewardClaimed(int levelId) {
        return claimedLevelIds != null && claimedLevelIds.contains(levelId);
    }

    public int getExperienceForNextLevel() {
        BattlePassLevel nextLevel = getNextLevelData();
        if (nextLevel != null) {
            // Remaining experience to the next threshold, for example 500 required with 320 total
            // gives 180. The result is 0 when there is no higher level or no level list.
            return nextLevel.experienceRequired - totalExperience;
        }
        return 0;
    }

    public int getCurrentExperienceForLevel() {
        BattlePassLevel currentLevelData = getCurrentLevelData();
        if (currentLevelData != null) {
            // Experience gained inside the current level, for example 320 total with a current
            // threshold of 300 gives 20. When the current level is not in the list, the stored
            // currentExperience is returned instead.
            return totalExperience - currentLevelData.experienceRequired;
        }
        return currentExperience;
    }

    public BattlePassLevel getCurrentLevelData() {
        if (levels == null || levels.isEmpty()) return null;
        for (BattlePassLevel level : levels) {
            if (level.level == currentLevel) {
                return level;
            }
        }
        return null;
    }

    public BattlePassLevel getNextLevelData() {
        if (levels == null || levels.isEmpty()) return null;
        for (BattlePassLevel level : levels) {
            if (level.level > currentLevel) {
                return level;
            }
        }
        return null;
    }
}
