/*
 * Two no-argument callbacks that open the offline library and the audio playlist.
 */
package app.callbacks;

public interface LibraryHost {
    void openOfflineLibrary();
    void openAudioPlaylist();
}
