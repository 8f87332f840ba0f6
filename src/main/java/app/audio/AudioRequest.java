package app.audio;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One audio to play: handed from the web page, the playlist or Android Auto to the audio service
 * (intent extra / message data "audioRequest"). The callers name the same fields in several ways;
 * each alias below reads and writes the one field of its meaning.
 */
public class AudioRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    // playlist entry id; empty for a stand-alone audio
    private String audioId = "";
    private String url = "";
    // headline
    private String title = "";
    // kicker / publication name
    private String subtitle = "";
    // poster
    private String imageUrl = "";
    // played from the downloaded file
    private boolean offline = false;
    private ArrayList<Integer> chapterTimes = null;
    private ArrayList<String> chapterTitles = null;
    private String type = "";
    private boolean tts = false;

    public String getAudioId() { return audioId; }
    public void setAudioId(String audioId) { this.audioId = audioId == null ? "" : audioId; }
    public String getId() { return getAudioId(); }
    public void setId(String id) { setAudioId(id); }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url == null ? "" : url; }
    public String getAudioUrl() { return getUrl(); }
    public void setAudioUrl(String audioUrl) { setUrl(audioUrl); }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title == null ? "" : title; }
    public String getHeadline() { return getTitle(); }
    public void setHeadline(String headline) { setTitle(headline); }
    public String getAudioTitle() { return getTitle(); }
    public void setAudioTitle(String audioTitle) { setTitle(audioTitle); }

    public String getSubtitle() { return subtitle; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle == null ? "" : subtitle; }
    public String getKicker() { return getSubtitle(); }
    public void setKicker(String kicker) { setSubtitle(kicker); }
    public String getPublicationName() { return getSubtitle(); }
    public void setPublicationName(String publicationName) { setSubtitle(publicationName); }
    public String getArtist() { return getSubtitle(); }
    public String getPublicationId() { return getSubtitle(); }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl == null ? "" : imageUrl; }
    public String getPosterUrl() { return getImageUrl(); }
    public void setPosterUrl(String posterUrl) { setImageUrl(posterUrl); }
    public String getFilePath() { return getImageUrl(); }
    public void setFilePath(String filePath) { setImageUrl(filePath); }
    public void setArtUri(String artUri) { setImageUrl(artUri); }

    public boolean isOffline() { return offline; }
    public void setOffline(boolean offline) { this.offline = offline; }
    public boolean isLocal() { return isOffline(); }
    public boolean isCompleted() { return isOffline(); }
    public void setCompleted(boolean completed) { setOffline(completed); }
    public boolean getDownloaded() { return isOffline(); }
    public void setDownloaded(boolean downloaded) { setOffline(downloaded); }
    public void setAvailable(boolean available) { setOffline(available); }

    public ArrayList<Integer> getChapterTimes() { return chapterTimes; }
    public void setChapterTimes(ArrayList<Integer> chapterTimes) { this.chapterTimes = chapterTimes; }
    public ArrayList<Integer> getChapterMarkerTimeCodesSeconds() { return getChapterTimes(); }
    public void setChapterMarkerTimeCodesSeconds(ArrayList<Integer> times) { setChapterTimes(times); }
    public ArrayList<Integer> getChapters() { return getChapterTimes(); }
    public void setChapters(ArrayList<Integer> chapters) { setChapterTimes(chapters); }

    public ArrayList<String> getChapterTitles() { return chapterTitles; }
    public void setChapterTitles(ArrayList<String> chapterTitles) { this.chapterTitles = chapterTitles; }
    public ArrayList<String> getChapterMarkerTitles() { return getChapterTitles(); }
    public void setChapterMarkerTitles(ArrayList<String> titles) { setChapterTitles(titles); }
    public ArrayList<String> getBookmarks() { return getChapterTitles(); }
    public void setBookmarks(ArrayList<String> bookmarks) { setChapterTitles(bookmarks); }

    public String getType() { return type; }
    public void setType(String type) { this.type = type == null ? "" : type; }

    public boolean isTts() { return tts; }
    public void setTts(boolean tts) { this.tts = tts; }
}
