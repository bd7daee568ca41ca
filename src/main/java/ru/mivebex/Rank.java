/*
 * Immutable value that holds one rank's threshold data, filled either by the constructor or by
 * Gson, with only getters and no checks or computation of its own.
 */
package ru.mivebex;

import com.google.gson.annotations.SerializedName;

public class Rank {

  @SerializedName("min_hours")
  private final int minHours;
  private final String name;
  private final String description;
  @SerializedName("min_rank")
  private final int minRank;
  @SerializedName("max_rank")
  private final int maxRank;
  @SerializedName("hours_per_rank")
  private final int hoursPerRank;

  public Rank(int minHours, String name, String description, int minRank, int maxRank,
              int hoursPerRank) {
    this.minHours = minHours;
    this.name = name;
    this.description = description;
    this.minRank = minRank;
    this.maxRank = maxRank;
    this.hoursPerRank = hoursPerRank;
  }

  public int getMinHours() {
    return minHours;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public int getMinRank() {
    return minRank;
  }

  public int getMaxRank() {
    return maxRank;
  }

  public int getHoursPerRank() {
    return hoursPerRank;
  }
}
