/*
 * Exercises LoginActivity against the stub API server. It checks that the seed user's sign-in
 * fills the session and stores the menu items, that empty fields show errors without sending a
 * request, and that a wrong password shows a toast and clears only the password. It also follows
 * the path back from the forgot-password screen, where the user's data is loaded with a token
 * already held: the answer is dropped if the screen has closed, and a stopped server leaves the
 * form open with an error toast.
 */
package com.renvinix.echeckit

import android.app.Activity
import android.content.Intent
import android.support.design.widget.TextInputLayout
import android.view.View
import android.widget.EditText
import apiserver.ApiServer
import com.renvinix.echeckit.login.LoginActivity
import com.renvinix.echeckit.models.Login
import com.renvinix.echeckit.network.RestAdapter
import com.renvinix.echeckit.utils.DaoHelper
import com.renvinix.echeckit.utils.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LoginTest : Harness() {
    @Test
    fun seedUserLogsInAndMainScreenOpens() {
        assertEquals(MainActivity::class.java.name, logIn().component!!.className)
        assertEquals(ApiServer.EMAIL, Session.getInstance().user.email)
        // The stub server's seed user comes with two menu items, stored during login.
        assertEquals(2, DaoHelper.session.appMenuItemDao.count())
    }

    @Test
    fun emptyFieldsAndWrongPasswordAreRefused() {
        val empty = tapSignIn("", "")
        assertEquals("Debes ingresar tu email", empty.findViewById<TextInputLayout>(R.id.email_input_layout).error)
        assertEquals("Debes ingresar tu clave", empty.findViewById<TextInputLayout>(R.id.password_input_layout).error)
        // Login shows a progress dialog while a request runs, so no dialog means nothing was sent.
        assertNull("no request is sent", ShadowDialog.getLatestDialog())

        val wrong = tapSignIn(ApiServer.EMAIL, "otra-clave")
        waitUntil("the error toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Usuario o clave incorrectas", ShadowToast.getTextOfLatestToast())
        assertEquals("", wrong.findViewById<EditText>(R.id.password).text.toString())
        assertEquals(ApiServer.EMAIL, wrong.findViewById<EditText>(R.id.email).text.toString())
        assertTrue(shadowOf(wrong).nextStartedActivity == null)
    }

    @Test
    fun userDataArrivingLateOrFailingLeavesTheLoginScreen() {
        // After a password change the login screen loads the user with the token the change gave.
        val token = RestAdapter.getInstance().api.login(Login(ApiServer.EMAIL, ApiServer.PASSWORD)).execute().body()
        // Extras as the password-change screen returns them on success.
        val changed = Intent().putExtra("email", ApiServer.EMAIL).putExtra("password", ApiServer.PASSWORD)
        fun recovered(): ActivityController<LoginActivity> {
            // The form shows only while no token is held, so the token is cleared before building
            // the screen.
            Session.getInstance().accessToken = null // the form shows only while no token is held
            val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
            screen.get().findViewById<View>(R.id.forgot_password_button).performClick()
            // Set back before the result arrives, so the screen loads the user with this token.
            Session.getInstance().accessToken = token
            // Answers the forgot-password request that the tap started.
            shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).nextStartedActivityForResult.intent, Activity.RESULT_OK, changed)
            return screen
        }

        // The user leaves before the user's data arrives: the answer is let go.
        val left = recovered()
        left.pause().stop().destroy()
        // The progress dialog hides once the answer comes back, even though its screen is gone.
        waitUntil("the answer") { !ShadowDialog.getLatestDialog().isShowing }
        // The late answer is not written into the session.
        assertNull(Session.getInstance().user)

        // The request fails: the error toast, and the form stays.
        server.stop()
        val login = recovered().get()
        // With the server stopped the request fails, and the toast is the only error shown.
        waitUntil("the error toast") { ShadowToast.getTextOfLatestToast() == "Error de servidor" }
        assertFalse(login.isFinishing)
    }
}
