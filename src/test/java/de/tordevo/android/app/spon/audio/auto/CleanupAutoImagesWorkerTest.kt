package de.tordevo.android.app.spon.audio.auto

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import app.preferences.AppPreferences
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The daily clean-up of the images cached for Android Auto. */
@RunWith(RobolectricTestRunner::class)
class CleanupAutoImagesWorkerTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun file(dir: File, name: String) = File(dir, name).apply { dir.mkdirs(); writeText(name) }

    private fun awaitDeleted(file: File) {
        val deadline = System.currentTimeMillis() + 5_000
        while (file.exists() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @Test
    fun dueAutoImageCleanupDeletesThePostersButKeepsThePlaceholders() {
        val dir = File(app.getExternalFilesDir(null), "android-auto")
        val poster = file(dir, "0cc175b9c0f1b6a831c399e269772661.jpg")
        val placeholder = file(dir, "auto_placeholder.png")
        AppPreferences.setAutoImagesDeleteAllTimestamp(System.currentTimeMillis() - 1000)

        val result = TestListenableWorkerBuilder.from(app, CleanupAutoImagesWorker::class.java).build().startWork().get()

        assertEquals(ListenableWorker.Result.success(), result)
        awaitDeleted(poster)
        assertFalse(poster.exists())
        assertTrue(placeholder.exists())
        // the next complete deletion is due in 14 days
        assertTrue(AppPreferences.getAutoImagesDeleteAllTimestamp() > System.currentTimeMillis() + 13 * 86_400_000L)
    }
}
