package com.renvinix.echeckit

import android.content.Intent
import android.widget.EditText
import apiserver.ApiServer
import com.renvinix.echeckit.login.LoginActivity
import com.renvinix.echeckit.utils.DaoHelper
import com.renvinix.echeckit.utils.Session
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : Harness() {
    @Test
    fun seedUserLogsInAndMainScreenOpens() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.email).setText(ApiServer.EMAIL)
        activity.findViewById<EditText>(R.id.password).setText(ApiServer.PASSWORD)
        activity.findViewById<android.view.View>(R.id.email_sign_in_button).performClick()
        var started: Intent? = null
        waitUntil("MainActivity") { started = shadowOf(activity).nextStartedActivity; started != null }
        assertEquals(MainActivity::class.java.name, started!!.component!!.className)
        assertEquals(ApiServer.EMAIL, Session.getInstance().user.email)
        println(DaoHelper.session.appMenuItemDao.loadAll().size)
    }
}
