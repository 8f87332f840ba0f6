/*
 * Holds one audio's playlist metadata: identifiers, URLs, poster, timing, size, flags and parallel
 * chapter-marker lists. The constructor rejects null for every String and enum argument. Only
 * downloadState and listIndex can change afterwards, through their setters. equals, hashCode and
 * toString cover all seventeen fields, so changing either mutable field changes equality and the
 * hash. An entry used as a HashMap key or HashSet element must therefore not be changed while it
 * is stored there.
 */
package de.tordevo.android.app.spon.audio.database;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/* Playlist entry holding the metadata of an audio. */
public final class AudioPlaylistEntry {

    private final String audioId;

    private final String audioTitle;

    private final String publicationName;

    private final String posterUrl;

    private final String url;

    private final String downloadUrl;

    /**
     * Mutable through setDownloadState and included in equals and hashCode.
     */
    private DownloadState downloadState;

    private final int playLengthSeconds;
    /**
     * Not final, but this class has no setter for it, so it keeps its constructor value.
     */
    private int currentPositionSeconds;
    private final int completedTimeSeconds;

    private PlaybackState progressState;

    private final int fileSizeKb;

    private final boolean isAudioPlus;

    private final String flags;

    /**
     * These two lists and the primitives are the only fields the constructor does not null-check,
     * so both lists may be null. Each time code pairs with the title at the same position in the
     * other list.
     */
    private final ArrayList<Integer> chapterMarkerTimeCodesSeconds;
    private final ArrayList<String> chapterMarkerTitles;

    /**
     * Mutable position in the playlist, set by the constructor and setListIndex; it counts in
     * equality, so the same audio at two indexes gives two unequal entries.
     */
    private int listIndex;

    public AudioPlaylistEntry(String audioId, int listIndex, String url, String downloadUrl,
                              DownloadState downloadState, String audioTitle, String publicationName,
                              String posterUrl, int playLengthSeconds, int currentPositionSeconds, PlaybackState progressState,
                              int fileSizeKb, boolean isAudioPlus, String flags, int completedTimeSeconds,
                              ArrayList<Integer> chapterMarkerTimeCodesSeconds, ArrayList<String> chapterMarkerTitles) {

        // Fails on a null argument before any field is assigned, so no partly built entry exists.
        Intrinsics.checkNotNullParameter(audioId, "audioId");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(downloadUrl, "downloadUrl");
        Intrinsics.checkNotNullParameter(downloadState, "downloadState");
        Intrinsics.checkNotNullParameter(audioTitle, "audioTitle");
        Intrinsics.checkNotNullParameter(publicationName, "publicationName");
        Intrinsics.checkNotNullParameter(posterUrl, "posterUrl");
        Intrinsics.checkNotNullParameter(progressState, "progressState");
        Intrinsics.checkNotNullParameter(flags, "flags");

        this.audioId = audioId;
        this.listIndex = listIndex;
        this.url = url;
        this.downloadUrl = downloadUrl;
        this.downloadState = downloadState;
        this.audioTitle = audioTitle;
        this.publicationName = publicationName;
        this.posterUrl = posterUrl;
        this.playLengthSeconds = playLengthSeconds;
        this.currentPositionSeconds = currentPositionSeconds;
        this.progressState = progressState;
        this.fileSizeKb = fileSizeKb;
        this.isAudioPlus = isAudioPlus;
        this.flags = flags;
        this.completedTimeSeconds = completedTimeSeconds;
        // The lists are stored as given, and the getters return these same instances, so changes a
        // caller makes to them show up in this entry and in its hash.
        this.chapterMarkerTimeCodesSeconds = chapterMarkerTimeCodesSeconds;
        this.chapterMarkerTitles = chapterMarkerTitles;

    }

    public final String getAudioId() {
        return this.audioId;
    }

    public final String getAudioTitle() {
        return this.audioTitle;
    }

    public final ArrayList<Integer> getChapterMarkerTimeCodesSeconds() {
        return this.chapterMarkerTimeCodesSeconds;
    }

    public final ArrayList<String> getChapterMarkerTitles() {
        return this.chapterMarkerTitles;
    }

    public final int getCompletedTimeSeconds() {
        return this.completedTimeSeconds;
    }

    public final int getCurrentPositionSeconds() {
        return this.currentPositionSeconds;
    }

    public final DownloadState getDownloadState() {
        return this.downloadState;
    }

    public final String getDownloadUrl() {
        return this.downloadUrl;
    }

    public final int getFileSizeKb() {
        return this.fileSizeKb;
    }

    public final String getFlags() {
        return this.flags;
    }

    public final int getListIndex() {
        return this.listIndex;
    }

    public final int getPlayLengthSeconds() {
        return this.playLengthSeconds;
    }

    public final String getPosterUrl() {
        return this.posterUrl;
    }

    public final PlaybackState getProgressState() {
        return this.progressState;
    }

    public final String getPublicationName() {
        return this.publicationName;
    }

    public final String getUrl() {
        return this.url;
    }

    public final boolean isAudioPlus() {
        return this.isAudioPlus;
    }

    public final void setDownloadState(DownloadState downloadState ) {
        // "<set-?>" is the name reported if null is passed; as in the constructor, downloadState
        // may never be null.
        Intrinsics.checkNotNullParameter(downloadState, "<set-?>");
        this.downloadState = downloadState;
    }

    /**
     * Any int is accepted; no range check against the playlist size is done here.
     */
    public final void setListIndex(int listIndex ) {
        this.listIndex = listIndex;
    }

    /**
     * Compares the fields one by one and returns false at the first difference. Strings and lists
     * use the null-safe Intrinsics.areEqual, so two null chapter lists count as equal. Enums and
     * primitives are compared with != because enum constants are singletons.
     */
    @Override
    public boolean equals(Object and) {
        if( this == and ) {
            return true;
        }
        if( !(and instanceof AudioPlaylistEntry) ) {
            return false;
        }
        AudioPlaylistEntry entry = (AudioPlaylistEntry) and;
        if( !Intrinsics.areEqual(this.audioId, entry.audioId) ) {
            return false;
        }
        if( this.listIndex != entry.listIndex ) {
            return false;
        }
        if( !Intrinsics.areEqual(this.url, entry.url) ) {
            return false;
        }
        if( !Intrinsics.areEqual(this.downloadUrl, entry.downloadUrl) ) {
            return false;
        }
        if( this.downloadState != entry.downloadState ) {
            return false;
        }
        if( !Intrinsics.areEqual(this.audioTitle, entry.audioTitle) ) {
            return false;
        }
        if( !Intrinsics.areEqual(this.publicationName, entry.publicationName) ) {
            return false;
        }
        if( !Intrinsics.areEqual(this.posterUrl, entry.posterUrl) ) {
            return false;
        }
        if( this.playLengthSeconds != entry.playLengthSeconds ) {
            return false;
        }
        if( this.currentPositionSeconds != entry.currentPositionSeconds ) {
            return false;
        }
        if( this.progressState != entry.progressState ) {
            return false;
        }
        if( this.fileSizeKb != entry.fileSizeKb ) {
            return false;
        }
        if( this.isAudioPlus != entry.isAudioPlus ) {
            return false;
        }
        if( !Intrinsics.areEqual(this.flags, entry.flags) ) {
            return false;
        }
        if( this.completedTimeSeconds != entry.completedTimeSeconds ) {
            return false;
        }
        if( !Intrinsics.areEqual(this.chapterMarkerTimeCodesSeconds, entry.chapterMarkerTimeCodesSeconds) ) {
            return false;
        }
        if( !Intrinsics.areEqual(this.chapterMarkerTitles, entry.chapterMarkerTitles) ) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the fields left to right as hash = hash * 31 + fieldHash, wrapping on int
        // overflow. For two fields with audioId hash 10 and listIndex 2, the result is 10 * 31 + 2
        // = 312. Integer.hashCode returns the value itself, and Boolean.hashCode gives 1231 for
        // true and 1237 for false. These fields are non-null by the constructor checks, so calling
        // hashCode on them cannot throw.
        int hashCode =
                ( ( ( ( ( ( ( ( ( ( ( ( ( ( ( ( ( ( ( ( ( ( ( ( ( ( ( ( this.audioId.hashCode() * 31 ) + Integer.hashCode(this.listIndex) ) * 31 ) + this.url.hashCode() ) * 31 ) + this.downloadUrl.hashCode() ) * 31 ) + this.downloadState.hashCode() ) * 31 ) + this.audioTitle.hashCode() ) * 31 ) + this.publicationName.hashCode() ) * 31 ) + this.posterUrl.hashCode() ) * 31 ) + Integer.hashCode(this.playLengthSeconds) ) * 31 ) +
                        Integer.hashCode(this.currentPositionSeconds) ) * 31 ) + this.progressState.hashCode() ) * 31 ) + Integer.hashCode(this.fileSizeKb) ) * 31 ) + Boolean.hashCode(this.isAudioPlus) ) * 31 ) + this.flags.hashCode() ) * 31 ) + Integer.hashCode(
                        this.completedTimeSeconds) ) * 31;
        int hashCode2;
        // The chapter lists alone may be null, and 0 stands in for a null list. This keeps
        // hashCode consistent with equals, which treats two null lists as equal.
        if( this.chapterMarkerTimeCodesSeconds == null ) {
            hashCode2 = 0;
        } else {
            hashCode2 = this.chapterMarkerTimeCodesSeconds.hashCode();
        }
        // The last multiply by 31 leaves room to add the chapter-titles hash, in the same pattern
        // as the fields before it.
        int i = ( hashCode + hashCode2 ) * 31;
        ArrayList arrayList = this.chapterMarkerTitles;
        return i + ( arrayList == null ? 0 : arrayList.hashCode() );
    }

    @Override
    public String toString() {
        // Lists every field in constructor order, with the chapter lists printed through
        // ArrayList.toString or as "null".
        return "AudioPlaylistEntry(audioId=" + this.audioId + ", listIndex=" + this.listIndex + ", url=" + this.url + ", downloadUrl=" + this.downloadUrl + ", downloadState=" + this.downloadState +
                ", audioTitle=" + this.audioTitle + ", publicationName=" + this.publicationName + ", posterUrl=" + this.posterUrl + ", playLengthSeconds=" + this.playLengthSeconds + ", currentPositionSeconds=" +
                this.currentPositionSeconds + ", progressState=" + this.progressState + ", fileSizeKb=" + this.fileSizeKb + ", isAudioPlus=" + this.isAudioPlus + ", flags=" + this.flags + ", completedTimeSeconds=" +
                this.completedTimeSeconds + ", chapterMarkerTimeCodesSeconds=" + this.chapterMarkerTimeCodesSeconds + ", chapterMarkerTitles=" + this.chapterMarkerTitles + ')';
    }
}
