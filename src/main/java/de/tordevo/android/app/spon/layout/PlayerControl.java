/*
 * Two-method callback interface, onPlay and onPause3, left to implementers.
 */
package de.tordevo.android.app.spon.layout;

public interface PlayerControl {
    void onPlay();
    void onPause3();
}
