/*
 * Plain holder of mutable state shared by the audio UI: drag and expansion flags, a bind flag, the
 * floating player's resting x position, animators, a velocity tracker, two dialogs, a sleep timer,
 * and the service connection with two messengers and the client data. It has no logic, so callers
 * must keep these fields consistent themselves.
 */
package app.playlist;

import android.animation.ValueAnimator;
import android.os.Messenger;
import android.view.VelocityTracker;

import de.tordevo.android.app.spon.audio.ui.AudioBottomSheetDialog;
import de.tordevo.android.app.spon.audio.ui.AudioPlaylistBottomSheetDialog;

import java.util.Timer;

public final class AudioController {


    // Flags, and the resting x position of the floating player
    public boolean expanded = false;
    public boolean dragging = false;
    public boolean bound = false;
    public int restingX = 0;

    // Animators
    public ValueAnimator fadeAnimator;
    public ValueAnimator slideAnimator;
    public ValueAnimator collapseAnimator;

    public VelocityTracker velocityTracker;

    // Objects and components
    public AudioBottomSheetDialog bottomSheetDialog;
    public AudioPlaylistBottomSheetDialog playlistDialog;
    public Timer sleepTimer;
    /**
     * AudioServiceConnection gives the service messenger to its partner object. This class does
     * not itself fill serviceMessenger.
     */
    public AudioServiceConnection serviceConnection;
    public Messenger serviceMessenger;
    public Messenger replyMessenger;
    public AudioClientData clientData;

}
