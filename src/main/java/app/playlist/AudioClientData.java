/*
 * Serializable bundle of public fields (headline, kicker, duration, chapter markers and titles) with no
 * behaviour.
 */
package app.playlist;

import java.io.Serializable;
import java.util.ArrayList;

public final class AudioClientData implements Serializable {
    public String headline;
    public String kicker;
    public int durationSeconds;
    public ArrayList<Integer> chapterMarkers;
    public ArrayList<String> chapterTitles;
}
