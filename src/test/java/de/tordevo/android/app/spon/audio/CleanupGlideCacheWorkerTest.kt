package de.tordevo.android.app.spon.audio

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.bumptech.glide.Glide
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The daily clean-up of Glide's disk cache. */
@RunWith(RobolectricTestRunner::class)
class CleanupGlideCacheWorkerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun glideCacheCleanupEmptiesTheDiskCache() {
        // Glide keeps the cache folder of the first test's app: this test's app gets its own Glide
        Glide.tearDown()
        val cached = File(app.cacheDir, "image_manager_disk_cache/poster.0").apply { parentFile!!.mkdirs(); writeText("image") }

        val result = TestListenableWorkerBuilder.from(app, CleanupGlideCacheWorker::class.java).build().startWork().get()

        assertEquals(ListenableWorker.Result.success(), result)
        assertFalse(cached.exists())
    }
}
