/*
 * Immutable value record for one publication kept for offline reading, holding ten text fields and
 * four int fields that PublicationDaoImpl maps column for column onto publications_table. Every
 * field is set once in the constructor and read through getters, with no setters, so a new
 * last-read position needs either a new instance or a direct row update. equals, hashCode and
 * toString each cover all fourteen fields. Two instances are therefore equal only when every
 * stored value matches, including the reading position.
 */
package app.publications;

import kotlin.jvm.internal.Intrinsics;

public final class OfflinePublication {
    /**
     * Bound as the first insert column, and matched by the DAO's delete-by-id and position-update
     * statements to pick rows.
     */
    private final String publicationId;
    private final String publicationIssue;
    private final String publicationVolume;
    private final String publicationTitle;
    private final String publicationSubtitle;
    private final String periodicalId;
    private final String periodicalTitle;
    private final String url;
    private final String titleImage;
    private final int publishDate;
    /**
     * The DAO orders the full listing by this value, newest first, and compares it against a
     * caller-supplied seconds value when it lists or deletes older rows.
     */
    private final int saveTimeSeconds;
    private final int fileSizeKb;
    private final String lastReadPageHash;
    /**
     * Stored beside lastReadPageHash; the DAO's update statement always writes both together.
     */
    private final int lastReadingYPosition;

    /**
     * Rejects null for each of the ten String parameters before any field is assigned, so a failed
     * check leaves no partly built object. The four int parameters take any value, including zero
     * and negatives, without checks.
     */
    public OfflinePublication(String publicationId, String publicationIssue, String publicationVolume, String publicationTitle, String publicationSubtitle, String periodicalId, String periodicalTitle, String url, String titleImage, int publishDate, int saveTimeSeconds, int fileSizeKb, String lastReadPageHash, int lastReadingYPosition) {
        Intrinsics.checkNotNullParameter(publicationId, "publicationId");
        Intrinsics.checkNotNullParameter(publicationIssue, "publicationIssue");
        Intrinsics.checkNotNullParameter(publicationVolume, "publicationVolume");
        Intrinsics.checkNotNullParameter(publicationTitle, "publicationTitle");
        Intrinsics.checkNotNullParameter(publicationSubtitle, "publicationSubtitle");
        Intrinsics.checkNotNullParameter(periodicalId, "periodicalId");
        Intrinsics.checkNotNullParameter(periodicalTitle, "periodicalTitle");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(titleImage, "titleImage");
        Intrinsics.checkNotNullParameter(lastReadPageHash, "lastReadPageHash");
        this.publicationId = publicationId;
        this.publicationIssue = publicationIssue;
        this.publicationVolume = publicationVolume;
        this.publicationTitle = publicationTitle;
        this.publicationSubtitle = publicationSubtitle;
        this.periodicalId = periodicalId;
        this.periodicalTitle = periodicalTitle;
        this.url = url;
        this.titleImage = titleImage;
        this.publishDate = publishDate;
        this.saveTimeSeconds = saveTimeSeconds;
        this.fileSizeKb = fileSizeKb;
        this.lastReadPageHash = lastReadPageHash;
        this.lastReadingYPosition = lastReadingYPosition;
    }

    public final int getFileSizeKb() {
        return fileSizeKb;
    }

    public final String getLastReadPageHash() {
        return lastReadPageHash;
    }

    public final int getLastReadingYPosition() {
        return lastReadingYPosition;
    }

    public final String getPeriodicalId() {
        return periodicalId;
    }

    public final String getPeriodicalTitle() {
        return periodicalTitle;
    }

    /**
     * Checks identity first, then rejects other types, then compares fields in declaration order
     * and stops at the first difference. Intrinsics.areEqual treats two nulls as equal and
     * otherwise uses String.equals, while the int fields compare directly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OfflinePublication)) return false;

        OfflinePublication offlinePublication = (OfflinePublication) o;

        if (!Intrinsics.areEqual(publicationId, offlinePublication.publicationId)) return false;
        if (!Intrinsics.areEqual(publicationIssue, offlinePublication.publicationIssue)) return false;
        if (!Intrinsics.areEqual(publicationVolume, offlinePublication.publicationVolume)) return false;
        if (!Intrinsics.areEqual(publicationTitle, offlinePublication.publicationTitle)) return false;
        if (!Intrinsics.areEqual(publicationSubtitle, offlinePublication.publicationSubtitle)) return false;
        if (!Intrinsics.areEqual(periodicalId, offlinePublication.periodicalId)) return false;
        if (!Intrinsics.areEqual(periodicalTitle, offlinePublication.periodicalTitle)) return false;
        if (!Intrinsics.areEqual(url, offlinePublication.url)) return false;
        if (!Intrinsics.areEqual(titleImage, offlinePublication.titleImage)) return false;
        if (publishDate != offlinePublication.publishDate) return false;
        if (saveTimeSeconds != offlinePublication.saveTimeSeconds) return false;
        if (fileSizeKb != offlinePublication.fileSizeKb) return false;
        if (!Intrinsics.areEqual(lastReadPageHash, offlinePublication.lastReadPageHash)) return false;
        return lastReadingYPosition == offlinePublication.lastReadingYPosition;
    }

    public final String getPublicationId() {
        return publicationId;
    }

    public final String getPublicationIssue() {
        return publicationIssue;
    }

    public final String getPublicationSubtitle() {
        return publicationSubtitle;
    }

    /**
     * Folds the fields in the same order as equals using result = 31 * result + next, and int
     * overflow wraps silently. For example, if publicationId hashes to 1 and publicationIssue to
     * 2, result is 31 * 1 + 2 = 33 before the volume is added. Calling hashCode on each String
     * without a null check relies on the constructor having rejected nulls.
     */
    @Override
    public int hashCode() {
        int result = publicationId.hashCode();
        result = 31 * result + publicationIssue.hashCode();
        result = 31 * result + publicationVolume.hashCode();
        result = 31 * result + publicationTitle.hashCode();
        result = 31 * result + publicationSubtitle.hashCode();
        result = 31 * result + periodicalId.hashCode();
        result = 31 * result + periodicalTitle.hashCode();
        result = 31 * result + url.hashCode();
        result = 31 * result + titleImage.hashCode();
        result = 31 * result + publishDate;
        result = 31 * result + saveTimeSeconds;
        result = 31 * result + fileSizeKb;
        result = 31 * result + lastReadPageHash.hashCode();
        result = 31 * result + lastReadingYPosition;
        return result;
    }

    public final String getPublicationTitle() {
        return publicationTitle;
    }

    public final String getPublicationVolume() {
        return publicationVolume;
    }

    public final int getPublishDate() {
        return publishDate;
    }

    public final int getSaveTimeSeconds() {
        return saveTimeSeconds;
    }

    public final String getTitleImage() {
        return titleImage;
    }

    public final String getUrl() {
        return url;
    }

    /**
     * Lists every field as name=value in declaration order, wrapped in OfflinePublication( and ).
     */
    @Override
    public String toString() {
        return "OfflinePublication(publicationId=" + publicationId + ", publicationIssue=" + publicationIssue + ", " +
                "publicationVolume=" + publicationVolume + ", publicationTitle=" + publicationTitle + ", " +
                "publicationSubtitle=" + publicationSubtitle + ", periodicalId=" + periodicalId + ", " +
                "periodicalTitle=" + periodicalTitle + ", url=" + url + ", titleImage=" + titleImage + ", " +
                "publishDate=" + publishDate + ", saveTimeSeconds=" + saveTimeSeconds + ", " +
                "fileSizeKb=" + fileSizeKb + ", lastReadPageHash=" + lastReadPageHash + ", " +
                "lastReadingYPosition=" + lastReadingYPosition + ")";
    }
}
