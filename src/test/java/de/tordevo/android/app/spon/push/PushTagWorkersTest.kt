package de.tordevo.android.app.spon.push

import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import app.preferences.AppPreferences
import app.push.PushTagParser
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.push.fcm.PushNotificationService
import de.tordevo.android.app.spon.push.fcm.PushTagManager
import de.tordevo.android.app.spon.push.fcm.RefreshPushTagsWorker
import de.tordevo.android.app.spon.push.fcm.RegisterDefaultPushTagsWorker
import de.tordevo.android.app.spon.push.fcm.RegisterRelativePushTagsWorker
import de.tordevo.android.app.spon.push.fcm.RelocatePushTagsWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.PushRoutes
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class PushTagWorkersTest {

    private val app = MainApplication.getInstance()
    private lateinit var server: StubServer
    private lateinit var routes: PushRoutes

    @Before
    fun setUp() {
        initTestWorkManager()
        startPushServer().let { (s, r) -> server = s; routes = r }
    }

    @After
    fun tearDown() = server.stop()

    private fun awaitDeliveryWork(): List<WorkInfo> {
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("mutually_exclusive_push_delivery_work").get() }
        awaitCondition { work().isNotEmpty() && work().all { it.state.isFinished } }
        return work()
    }

    private inline fun <reified W : ListenableWorker> run(vararg data: Pair<String, Any?>): ListenableWorker.Result =
        awaitWithMainLooper(TestListenableWorkerBuilder<W>(app, workDataOf(*data)).build().startWork())

    @Test
    fun defaultTagsAreRegisteredAtTheServerAndStored() {
        val result = run<RegisterDefaultPushTagsWorker>("fcm_device_token" to "device-1")

        assertEquals(ListenableWorker.Result.success(), result)
        // the topics marked default in the server's editorial list
        assertEquals(setOf("elf_11freunde_issue", "elf_eilmeldung"), routes.tags("device-1"))
        assertEquals(setOf("elf_11freunde_issue", "elf_eilmeldung"), AppPreferences.getSubscribedTags().toSet())
        assertTrue(AppPreferences.isC2dmEnabled())
    }

    @Test
    fun failedListKeepsTheStoredTags() {
        AppPreferences.setSubscribedTags("elf_liveticker#")
        routes.fail("list", 503)

        val result = run<RefreshPushTagsWorker>("fcm_device_token" to "device-1")

        assertEquals(ListenableWorker.Result.failure(), result)
        assertEquals(listOf("elf_liveticker"), AppPreferences.getSubscribedTags())
    }

    @Test
    fun relocationMovesTheTagsToTheNewToken() {
        routes.setTags("old-token", setOf("elf_liveticker", "te_bvb"))

        val result = run<RelocatePushTagsWorker>("fcm_device_token" to "new-token", "previous_token" to "old-token")

        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(setOf("elf_liveticker", "te_bvb"), routes.tags("new-token"))
        assertTrue(routes.tags("old-token").isEmpty())
    }

    @Test
    fun testTagIsRegisteredRelatively() {
        routes.setTags("device-1", setOf("elf_eilmeldung"))

        val result = run<RegisterRelativePushTagsWorker>(
            "fcm_device_token" to "device-1", "tag_source_ids" to arrayOf("test_tag"), "operation" to "REG")

        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(setOf("elf_eilmeldung", "test_tag"), routes.tags("device-1"))
        assertTrue(AppPreferences.isSubscribeEthinkingTest())
    }

    @Test
    fun onboardingChoicesAreSentWithTheNewDefaults() {
        AppPreferences.setNewC2dmToken("device-1")

        PushTagManager.INSTANCE.updatePushTags(PushTagParser.instance.parseTags(
            """[{"tag":"elf_liveticker","isSubscribed":true},{"tag":"elf_eilmeldung","isSubscribed":false}]""") as List<Pair<String, Boolean>>)

        awaitDeliveryWork()
        // the chosen topic, the default not chosen against, and not the declined default
        assertEquals(setOf("elf_11freunde_issue", "elf_liveticker"), routes.tags("device-1"))
    }

    @Test
    fun newTokenIsStoredAndItsServerTagsFetched() {
        routes.setTags("token-a", setOf("elf_eilmeldung"))

        Robolectric.buildService(PushNotificationService::class.java).create().get().onNewToken("token-a")

        assertEquals("token-a", AppPreferences.getNewC2dmToken())
        assertEquals(WorkInfo.State.SUCCEEDED, awaitDeliveryWork().single().state)
        assertEquals(listOf("elf_eilmeldung"), AppPreferences.getSubscribedTags())
    }
}
