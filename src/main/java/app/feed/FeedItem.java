/*
 * Holds the fields of one feed entry, which are filled in through setters and read back for
 * display, grouping and sorting. The raw headline can carry a prefix before its first colon: the
 * text before the colon becomes the group name and the text after it becomes the shown headline.
 * setPublishedDate parses the date string once, keeps the Date for ordering, and replaces the
 * displayed date text with a localized relative age such as minutes or days ago. Items sort newest
 * first with undated items last, and two items are equal when they share a non-null id.
 */
package app.feed;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.application.MainApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.util2.SessionInfo;
import app.util2.StringUtils;

/**
 * Represents an entry of an RSS feed
 *
 */
public class FeedItem implements Comparable<FeedItem> {
    /**
     * Raw headline, possibly in the form "Prefix: Headline"; getPrefix and getHeadline split it at
     * the first colon only.
     */
    private String headlineRaw = null;
    private String kicker = null;
    private String source = null;
    private String summary = null;
    private String itemId = null;
    private String description = null;
    /**
     * Text shown as the date; after setPublishedDate it holds the relative age, or the raw input
     * if parsing failed.
     */
    private String dateText = null;
    private String category = null;
    private String thumbnail = null;
    private int rank = 0;
    /**
     * Parsed publication time, used for ordering; it stays null until a date string parses.
     */
    private Date publishedAt = null;
    private String timeLabel = null;
    private String fallbackTime = null;
    private boolean flagged = false;

    @SuppressWarnings("unused")
    private String timeOfDay = null;


    public FeedItem() {
    }

    /**
     * Returns the part of the headline before the first ":".
     */
    private String getPrefix() {
        // Example: "Sport: Result" gives "Sport"; a headline with no colon, or a null or empty
        // one, gives "" so getGroupName falls through to its next candidate.
        if (!StringUtils.isNullOrEmpty(headlineRaw) && headlineRaw.contains(":")) {
            // The limit of 2 keeps any later colons in the second part, so only the first colon
            // separates the prefix.
            return headlineRaw.split(":", 2)[0].trim();
        } else {
            return "";
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.itemId = id;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setTimeLabel(String timeLabel) {
        this.timeLabel = timeLabel;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setFallbackTime(String fallbackTime) {
        this.fallbackTime = fallbackTime;
    }

    public void setHeadlineRaw(String headlineRaw) {
        this.headlineRaw = headlineRaw;
    }

    public void setKicker(String kicker) {
        this.kicker = kicker;
    }

    @Override
    public int compareTo(FeedItem other) {
        return compareByPublishedDate(other);
    }

    public int compareByPublishedDate(FeedItem other) {
        // The XOR is true when exactly one of the two dates is missing.
        if ((publishedAt == null) ^ (other.publishedAt == null)) {
            // Exactly one is null: the item without a date sorts last
            return publishedAt == null ? 1 : -1;
        } else if (publishedAt == null) {
            // Both are null → equal
            return 0;
        } else {
            // Newest first
            return publishedAt.compareTo(other.publishedAt) * -1;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        } else if (obj instanceof FeedItem) {
            // Equality rests only on the id; two items with null ids are unequal unless they are
            // the same object.
            if (itemId != null && itemId.equals(((FeedItem) obj).getId())) {
                return true;
            }
        }

        return false;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    @Override
    public int hashCode() {
        // Mixes every content field with multiplier 29 starting from seed 42, then adds the rank
        // unscaled.
        int constant = 29;
        int hash = 42;
        hash = hash * constant + (itemId == null ? 0 : itemId.hashCode());
        hash = hash * constant + (publishedAt == null ? 0 : publishedAt.hashCode());
        hash = hash * constant + (headlineRaw == null ? 0 : headlineRaw.hashCode());
        hash = hash * constant + (kicker == null ? 0 : kicker.hashCode());
        hash = hash * constant + (source == null ? 0 : source.hashCode());
        hash = hash * constant + (summary == null ? 0 : summary.hashCode());
        hash = hash * constant + (description == null ? 0 : description.hashCode());
        hash = hash * constant + (category == null ? 0 : category.hashCode());
        hash = hash * constant + (thumbnail == null ? 0 : thumbnail.hashCode());
        hash = hash * constant + Boolean.valueOf(flagged).hashCode();
        hash += rank;

        return hash;
    }

    public String getCategory() {
        return category;
    }

    public String getDateText() {
        return dateText;
    }

    /**
     * Joins the date text and one label with a bullet; dateText "2 hours ago", no thumbnail and
     * category "Video" give "2 hours ago • Video", and with no date text the result is just
     * "Video".
     */
    public String getSubtitle() {
        String ret = "";
        if (!StringUtils.isNullOrEmpty(getDateText())) {
            ret += getDateText();
        }

        // Only show this if it has content
        if (!StringUtils.isNullOrEmpty(getThumbnail()) || !StringUtils.isNullOrEmpty(getCategory())) {
            if (!StringUtils.isNullOrEmpty(ret)) {
                ret += " \u2022 ";
            }
            // A non-empty thumbnail value takes precedence over the category as the label.
            ret += !StringUtils.isNullOrEmpty(getThumbnail()) ? getThumbnail() : getCategory();
        }
        return ret;
    }

    public String getId() {
        return itemId;
    }

    public int getRank() {
        return rank;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public String getTimeLabel() {
        return timeLabel;
    }

    public String getDisplayTime() {
        // A non-null timeLabel wins even when it is empty; the fallback is used only when
        // timeLabel is null.
        return timeLabel != null ? timeLabel : fallbackTime;
    }

    public String getSummary() {
        return summary;
    }

    public String getHeadline() {
        if (!StringUtils.isNullOrEmpty(headlineRaw)) {
            if (headlineRaw.contains(":")) {
                // Example: "Sport: Result" gives "Result"; "Sport:" gives "" because the part
                // after the colon is empty.
                return headlineRaw.split(":", 2)[1].trim();
            } else {
                return headlineRaw;
            }
        }
        return "";
    }

    @Override
    public String toString() {
        return rank + ": " +
                dateText + " (" + category + ") - " +
                headlineRaw + ": " + source + ", " + summary;
    }

    public String getGroupName() {
        // Fallback order is headline prefix, then source, then kicker, then thumbnail, then ""
        // when all of them are null or empty.
        String prefix = getPrefix();
        if (!StringUtils.isNullOrEmpty(prefix)) {
            return prefix;
        } else if (!StringUtils.isNullOrEmpty(source)) {
            return source;
        } else if (!StringUtils.isNullOrEmpty(kicker)) {
            return kicker;
        } else if (!StringUtils.isNullOrEmpty(thumbnail)) {
            return thumbnail;
        }
        return "";
    }

    public boolean isVideo() {
        // Case-sensitive exact match; a null category gives false.
        return "Video".equals(getCategory());
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setPublishedDate(String publishedDate) {
        // Stores the raw string first so it remains the date text if parsing below throws.
        this.dateText = publishedDate;
        try {
            Date date = new Date(publishedDate);
            SimpleDateFormat dateFormat = new SimpleDateFormat("E, dd.MM.yyyy - HH:mm");
            // The formatted absolute date is overwritten below by the relative age whenever the
            // resource lookups succeed.
            this.dateText = dateFormat.format(date);
            // Set only after a successful parse, so a bad string leaves any earlier parsed date in
            // place.
            this.publishedAt = date;

            // Human friendly time diff
            long timeisMinute = 60 * 1000L;
            long timeisHour = 60 * 60 * 1000L;
            long timeisDay = 24 * 60 * 60 * 1000L;
            long timeisMonth = 31 * 24 * 60 * 60 * 1000L;
            long timeisYear = 365 * 24 * 60 * 60 * 1000L;
            long now = System.currentTimeMillis();
            // A date in the future gives a negative difference and so falls into the "recently"
            // branch.
            long timeDiff = now - date.getTime();
            if (timeDiff < timeisMinute) {
                this.dateText = MainApplication.getInstance().getString(R.string.widget_time_diff_recently);
            } else if (timeDiff < timeisHour) {
                // Integer division truncates: 125000 ms shows as 2 minutes, and 59 minutes 59
                // seconds still shows 59.
                this.dateText = MainApplication.getInstance()
                        .getString(R.string.widget_time_diff_minute_ago,
                                Long.toString(timeDiff / timeisMinute));
            } else if (timeDiff < timeisDay) {
                this.dateText = MainApplication.getInstance()
                        .getString(R.string.widget_time_diff_hour_ago,
                                Long.toString(timeDiff / timeisHour));
            } else if (timeDiff < timeisMonth) {
                // Differences from 24 hours up to 31 days are counted in days by SessionInfo
                // rather than by dividing timeDiff.
                long days = SessionInfo.daysBetween(date.getTime(), now);
                // Values above 1 use the plural resource; otherwise the singular resource is
                // filled with whatever count was returned.
                if (days > 1) {
                    this.dateText = MainApplication.getInstance()
                            .getString(R.string.widget_time_diff_days_ago,
                                    Long.toString(days));
                } else {
                    this.dateText = MainApplication.getInstance()
                            .getString(R.string.widget_time_diff_day_ago,
                                    Long.toString(days));
                }
            } else if (timeDiff < timeisYear) {
                // Reached for differences from 31 days up to 365 days.
                int months = SessionInfo.monthsBetween(date.getTime(), now);
                if (months > 1) {
                    this.dateText = MainApplication.getInstance()
                            .getString(R.string.widget_time_diff_months_ago,
                                    Long.toString(months));
                } else {
                    this.dateText = MainApplication.getInstance()
                            .getString(R.string.widget_time_diff_month_ago,
                                    Long.toString(months));
                }
            } else {
                // Reached for differences of 365 days or more.
                long years = SessionInfo.yearsBetween(date.getTime(), now);
                if (years > 1) {
                    this.dateText = MainApplication.getInstance()
                            .getString(R.string.widget_time_diff_years_ago,
                                    Long.toString(years));
                } else {
                    this.dateText = MainApplication.getInstance()
                            .getString(R.string.widget_time_diff_year_ago,
                                    Long.toString(years));
                }
            }
            // Add time of the day
            SimpleDateFormat timeOfDayFormat = new SimpleDateFormat("HH:mm");
            // Also keeps the plain hour and minute of the date.
            this.timeOfDay = timeOfDayFormat.format(date);
        } catch (Exception e) {
        }

    }
}
