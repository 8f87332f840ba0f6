package de.tordevo.android.app.spon.push

import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import de.tordevo.android.app.spon.application.MainApplication
import org.robolectric.Shadows.shadowOf
import stubserver.PushRoutes
import stubserver.StubServer
import java.util.concurrent.Future

/** The push stand-in on the port of the app's push settings (assets/application.properties). */
fun startPushServer(): Pair<StubServer, PushRoutes> {
    val server = StubServer.startFor(MainApplication.getInstance().getProperty("push_api_url"))
    return server to PushRoutes.register(server)
}

/** A fresh WorkManager per test (its singleton outlives Robolectric's application). */
fun initTestWorkManager() {
    WorkManagerTestInitHelper.initializeTestWorkManager(
        MainApplication.getInstance(), Configuration.Builder().setExecutor(SynchronousExecutor()).build())
}

/** Waits for work running off the main thread while letting the main looper deliver (Volley answers there). */
fun <T> awaitWithMainLooper(future: Future<T>): T {
    val end = System.currentTimeMillis() + 20_000
    while (!future.isDone && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return future.get()
}

/** Polls a condition while letting the main looper deliver. */
fun awaitCondition(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
