package de.tordevo.android.app.spon.audio.auto

import android.app.Application
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Android Auto reads the stored poster images through the manifest's provider, by their file path. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AutoImageContentProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = File(app.getExternalFilesDir(null), "android-auto").apply { mkdirs() }

    private fun contentUri(file: File) = Uri.parse("content://de.android.elffreunde.autoimages" + file.path)

    @Test
    fun storedImageIsServedReadOnly() {
        val poster = File(dir, "poster.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, 1, 2, 3)) }

        assertEquals("image/jpeg", app.contentResolver.getType(contentUri(poster)))
        val bytes = app.contentResolver.openFileDescriptor(contentUri(poster), "r")!!.use {
            FileInputStream(it.fileDescriptor).readBytes()
        }
        assertArrayEquals(poster.readBytes(), bytes)
    }

    @Test(expected = FileNotFoundException::class)
    fun otherFilesAreRefused() {
        val notAnImage = File(dir, "audio.mp3").apply { writeText("audio") }
        app.contentResolver.openFileDescriptor(contentUri(notAnImage), "r")
    }
}
