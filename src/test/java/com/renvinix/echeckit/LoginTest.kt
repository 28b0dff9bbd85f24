package com.renvinix.echeckit

import android.support.design.widget.TextInputLayout
import android.widget.EditText
import apiserver.ApiServer
import com.renvinix.echeckit.utils.DaoHelper
import com.renvinix.echeckit.utils.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LoginTest : Harness() {
    @Test
    fun seedUserLogsInAndMainScreenOpens() {
        assertEquals(MainActivity::class.java.name, logIn().component!!.className)
        assertEquals(ApiServer.EMAIL, Session.getInstance().user.email)
        assertEquals(2, DaoHelper.session.appMenuItemDao.count())
    }

    @Test
    fun emptyFieldsAndWrongPasswordAreRefused() {
        val empty = tapSignIn("", "")
        assertEquals("Debes ingresar tu email", empty.findViewById<TextInputLayout>(R.id.email_input_layout).error)
        assertEquals("Debes ingresar tu clave", empty.findViewById<TextInputLayout>(R.id.password_input_layout).error)
        assertNull("no request is sent", ShadowDialog.getLatestDialog())

        val wrong = tapSignIn(ApiServer.EMAIL, "otra-clave")
        waitUntil("the error toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Usuario o clave incorrectas", ShadowToast.getTextOfLatestToast())
        assertEquals("", wrong.findViewById<EditText>(R.id.password).text.toString())
        assertEquals(ApiServer.EMAIL, wrong.findViewById<EditText>(R.id.email).text.toString())
        assertTrue(shadowOf(wrong).nextStartedActivity == null)
    }
}
