/*
 * Robolectric tests of what LoginActivity does when it starts. With no stored token it stays open
 * on its form. After a login whose session is dropped from memory and read back from the
 * preferences, it finishes, starts MainActivity, and leaves the logged-in user in the session.
 */
package com.renvinix.echeckit

import android.view.View
import apiserver.ApiServer
import com.renvinix.echeckit.login.LoginActivity
import com.renvinix.echeckit.utils.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StartTest : Harness() {
    @Test
    fun loginFormShowsWhenNoTokenIsStored() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertFalse(activity.isFinishing)
        assertNotNull(activity.findViewById<View>(R.id.email_sign_in_button))
    }

    @Test
    fun storedSessionOpensMainScreen() {
        logIn()

        // The next start reads the session back from the preferences.
        Session.setInstance(null)
        Session.loadInstance(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(ApiServer.EMAIL, Session.getInstance().user.email)
    }
}
