package com.renvinix.echeckit

import android.os.Looper
import apiserver.ApiServer
import com.evernote.android.job.JobManager
import com.renvinix.echeckit.network.RestAdapter
import com.renvinix.echeckit.utils.DaoHelper
import com.renvinix.echeckit.utils.Session
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URI

/**
 * Base of the job tests: the stub API server listens where surefire points the app
 * (echeckit.api_url), and the app's singletons are cleared after each test, so that the next test's
 * EcheckitApplication sets them up afresh on its own database and context (and no old screen
 * hears the next test's events).
 */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    lateinit var server: ApiServer

    @Before
    fun startServer() {
        server = ApiServer(URI(System.getProperty("echeckit.api_url")).port).start()
    }

    @After
    fun clearApp() {
        server.stop()
        Session.setInstance(null)
        for ((type, field) in listOf(DaoHelper::class.java to "instance", DaoHelper::class.java to "db",
                RestAdapter::class.java to "instance", JobManager::class.java to "instance",
                EventBus::class.java to "defaultInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper, where Retrofit delivers its answers, until [done] holds. */
    fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }
}
