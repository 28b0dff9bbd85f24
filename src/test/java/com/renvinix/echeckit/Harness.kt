package com.renvinix.echeckit

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import apiserver.ApiServer
import com.evernote.android.job.JobManager
import com.renvinix.echeckit.login.LoginActivity
import com.renvinix.echeckit.network.RestAdapter
import com.renvinix.echeckit.utils.DaoHelper
import com.renvinix.echeckit.utils.Session
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URI

/**
 * Base of the tests: the stub API server listens where surefire points the app
 * (echeckit.api_url), and the app's singletons are cleared after each test, so that the next test's
 * EcheckitApplication sets them up afresh on its own database and context (and no old screen
 * hears the next test's events). Tests log in and open the main screen through it as a user does.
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

    /** Opens LoginActivity, types [email] and [password] into its form and taps the sign-in button. */
    fun tapSignIn(email: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.email).setText(email)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<View>(R.id.email_sign_in_button).performClick()
        return login
    }

    /** Signs in through LoginActivity's form and returns the MainActivity intent that it starts. */
    fun logIn(email: String = ApiServer.EMAIL, password: String = ApiServer.PASSWORD): Intent {
        val login = tapSignIn(email, password)
        var started: Intent? = null
        waitUntil("MainActivity") { started = shadowOf(login).nextStartedActivity; started != null }
        return started!!
    }

    /** Opens the main screen from [intent] and waits for its report list's first load. */
    fun openMain(intent: Intent): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitUntil("the report list") { main.findViewById<View>(R.id.reportListLoading).visibility == View.GONE }
        shadowOf(main).clearNextStartedActivities()
        return main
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
