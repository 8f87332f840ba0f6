package de.tordevo.android.app.spon.audio.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.playlist.AudioClientData
import app.playlist.AudioPlayState
import de.android.elffreunde.R
import de.tordevo.android.app.spon.activities.MainContentActivity
import de.tordevo.android.app.spon.layout.MarkerSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The player sheet on the main screen: the audio the service reported (202), its chapters and the position. */
@RunWith(RobolectricTestRunner::class)
class AudioBottomSheetDialogTest {

    @Test
    fun showsTheAudioAndTheChapterOfThePosition() {
        Robolectric.buildActivity(MainContentActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val clientData = AudioClientData().apply {
                headline = "Headline"
                kicker = "Kicker"
                durationSeconds = 600
                chapterMarkers = arrayListOf(0, 95)
                chapterTitles = arrayListOf("Intro", "Interview")
            }
            val sheet = AudioBottomSheetDialog(activity, clientData)
            sheet.show(activity.supportFragmentManager, "audioBottomSheet")
            shadowOf(Looper.getMainLooper()).idle()
            val view = sheet.requireView()
            sheet.setAudioClientData(clientData)

            assertEquals("Headline", view.findViewById<TextView>(R.id.podcast_headline).text.toString())
            assertEquals("Kicker", view.findViewById<TextView>(R.id.podcast_kicker).text.toString())
            val seekBar = view.findViewById<MarkerSeekBar>(R.id.podcast_seekbar)
            assertEquals(600, seekBar.max)
            assertTrue(seekBar.hasMarkerBitmap())
            assertEquals("Intro", view.findViewById<TextView>(R.id.podcast_chapter_title).text.toString())

            sheet.setProgress(100)
            assertEquals("Interview", view.findViewById<TextView>(R.id.podcast_chapter_title).text.toString())
            assertEquals("1:40", view.findViewById<TextView>(R.id.podcast_current_time).text.toString())
            assertEquals("-8:20", view.findViewById<TextView>(R.id.podcast_remaining_time).text.toString())
            // previous / next only for playlist entries
            sheet.setAudioPlayState(AudioPlayState().apply { playingState = 1 })
            assertEquals(View.GONE, view.findViewById<View>(R.id.playlist_next_button).visibility)
            sheet.setAudioPlayState(AudioPlayState().apply { audioId = "a"; playingState = 1 })
            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.playlist_next_button).visibility)
        }
    }

    /** The sheet the screen restores after a recreation (e.g. a rotation) has no player to report to and closes itself. */
    @Test
    fun aRestoredSheetClosesItself() {
        Robolectric.buildActivity(MainContentActivity::class.java).setup().use { controller ->
            AudioBottomSheetDialog(controller.get(), AudioClientData()).show(controller.get().supportFragmentManager, "audioBottomSheet")
            shadowOf(Looper.getMainLooper()).idle()
            controller.recreate()
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(controller.get().supportFragmentManager.findFragmentByTag("audioBottomSheet"))
        }
    }
}
