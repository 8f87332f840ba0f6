/*
 * Serializable bundle of public fields (title, url, index, playlist and history lists) with no
 * behaviour.
 */
package app.playlist;

import java.io.Serializable;
import java.util.ArrayList;

public final class AudioClientData implements Serializable {
    public String title;
    public String url;
    public int index;
    public ArrayList playlist;
    public ArrayList history;
}
