package de.tordevo.android.app.spon.audio

import android.app.Application
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The daily clean-up of Glide's disk cache. */
// a plain Application until the manifest's MainApplication is in the build
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CleanupGlideCacheWorkerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun glideCacheCleanupEmptiesTheDiskCache() {
        val cached = File(app.cacheDir, "image_manager_disk_cache/poster.0").apply { parentFile!!.mkdirs(); writeText("image") }

        val result = TestListenableWorkerBuilder.from(app, CleanupGlideCacheWorker::class.java).build().startWork().get()

        assertEquals(ListenableWorker.Result.success(), result)
        assertFalse(cached.exists())
    }
}
