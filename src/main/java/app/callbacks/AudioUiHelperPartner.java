/*
 * Single accessor through which a caller obtains an AudioController from its implementer.
 */
package app.callbacks;

import app.playlist.AudioController;

public interface AudioUiHelperPartner {
    AudioController getAudioController();
}
