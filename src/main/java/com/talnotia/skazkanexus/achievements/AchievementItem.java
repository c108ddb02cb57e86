/*
 * Holds one stored achievement, turning null text into empty strings, trimming all text and
 * clamping a negative unlock time to zero.
 */
package com.talnotia.skazkanexus.achievements;

/** Immutable stored achievement DTO. The rendering contract is {@link #preferredIcon()}, not {@link #iconUrl}. */
public final class AchievementItem {
    public final String apiName;
    public final String name;
    public final String description;
    public final boolean unlocked;
    public final long unlockTimeEpochSeconds;
    /** Unlocked/base icon. */
    public final String iconUrl;
    /** Grey icon shown for a locked item. */
    public final String iconGrayUrl;
    /** Whether the achievement is hidden. */
    public final boolean hidden;

    public AchievementItem(String apiName, String name, String description,
                           boolean unlocked, long unlockTimeEpochSeconds) {
        // Without icon data both icon urls are empty and the item is not hidden.
        this(apiName, name, description, unlocked, unlockTimeEpochSeconds, "", "", false);
    }

    public AchievementItem(String apiName, String name, String description,
                           boolean unlocked, long unlockTimeEpochSeconds,
                           String iconUrl, String iconGrayUrl, boolean hidden) {
        this.apiName = apiName == null ? "" : apiName.trim();
        this.name = name == null ? "" : name.trim();
        this.description = description == null ? "" : description.trim();
        this.unlocked = unlocked;
        // Example: an unlock time of -5 is stored as 0.
        this.unlockTimeEpochSeconds = Math.max(0L, unlockTimeEpochSeconds);
        this.iconUrl = iconUrl == null ? "" : iconUrl.trim();
        this.iconGrayUrl = iconGrayUrl == null ? "" : iconGrayUrl.trim();
        this.hidden = hidden;
    }

    /** Uses the Steam grey icon when one actually exists for a locked item. */
    public String preferredIcon() {
        // A locked item with a blank grey url, or any unlocked item, falls back to iconUrl.
        return !unlocked && !iconGrayUrl.isBlank() ? iconGrayUrl : iconUrl;
    }
}
