package de.tordevo.android.app.spon.audio.auto

import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Android Auto reads the stored poster images through the manifest's provider, by their file path. */
@RunWith(RobolectricTestRunner::class)
class AutoImageContentProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = File(app.getExternalFilesDir(null), "android-auto").apply { mkdirs() }

    private fun contentUri(file: File) = Uri.parse("content://de.android.elffreunde.autoimages" + file.path)

    // (opening the served file itself needs --add-opens java.base/java.io under Robolectric on JDK 17)
    @Test
    fun storedImagesAreOfferedWithTheirType() {
        val poster = File(dir, "poster.jpg").apply { writeText("jpg") }
        val placeholder = File(dir, "auto_placeholder.png").apply { writeText("png") }

        assertEquals("image/jpeg", app.contentResolver.getType(contentUri(poster)))
        assertEquals("image/png", app.contentResolver.getType(contentUri(placeholder)))
        assertNull(app.contentResolver.getType(contentUri(File(dir, "notes.txt"))))
    }

    @Test(expected = FileNotFoundException::class)
    fun otherFilesAreRefused() {
        val notAnImage = File(dir, "audio.mp3").apply { writeText("audio") }
        app.contentResolver.openFileDescriptor(contentUri(notAnImage), "r")
    }
}
