/*
 * Battle-pass task definition whose type, name, description, target value, experience reward and
 * daily, weekly, monthly and active flags are fixed at construction. currentProgress and
 * isCompleted are the only fields that can change afterwards, and they start at 0 and false.
 */
package ru.mivebex;

public class BattlePassTask {
    public final int id;
    public final String taskType;
    public final String taskName;
    public final String description;
    public final int targetValue;
    public final int experienceReward;
    public final boolean isDaily;
    public final boolean isWeekly;
    public final boolean isMonthly;
    public final boolean isActive;
    public int currentProgress = 0;
    public boolean isCompleted = false;

    public BattlePassTask(int id, String taskType, String taskName, String description, int targetValue, int experienceReward, boolean isDaily, boolean isWeekly, boolean isMonthly, boolean isActive) {
        this.id = id;
        this.taskType = taskType;
        this.taskName = taskName;
        this.description = description;
        this.targetValue = targetValue;
        this.experienceReward = experienceReward;
        this.isDaily = isDaily;
        this.isWeekly = isWeekly;
        this.isMonthly = isMonthly;
        this.isActive = isActive;
    }
}
