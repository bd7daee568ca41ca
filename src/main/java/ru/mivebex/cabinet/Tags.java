/*
 * Holds the mod's id, display name and version as constants.
 */
package ru.mivebex.cabinet;

public class Tags {
    public static final String MOD_ID = "cabinet";
    public static final String MOD_NAME = "Cabinet";
    public static final String VERSION = "1.0.0";

    private Tags() {}
}
