/*
 * Tests of RecoverPasswordActivity, whose pager steps from email (page 0) to code (1) to new
 * password (2). The first test starts from LoginActivity's forgot-password button and uses the
 * code the test server issued. It recreates the screen on the last step, returns the result to
 * login and checks that the new password logs in. The second test builds the screen alone and
 * jumps between steps with onEmailRequested and onCorrectCode, so it checks only local validation
 * and no reset request reaches the server.
 */
package com.renvinix.echeckit

import android.app.Activity
import android.support.design.widget.TextInputLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.EditText
import apiserver.ApiServer
import com.renvinix.echeckit.login.LoginActivity
import com.renvinix.echeckit.login.RecoverPasswordActivity
import com.renvinix.echeckit.models.Login
import com.renvinix.echeckit.network.RestAdapter
import com.renvinix.echeckit.utils.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class RecoverPasswordTest : Harness() {
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Returns null when the layout shows no error, which the assertNull checks rely on.
     */
    private fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()

    @Test
    fun emailCodeAndNewPasswordLogInAndTheNewPasswordWorks() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.forgot_password_button).performClick()
        // Recovery is started for a result; the request is kept so the result can be handed back
        // to login.
        val request = shadowOf(login).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(RecoverPasswordActivity::class.java, request.intent).setup()
        var recover = screen.get()
        val pager = recover.findViewById<ViewPager>(R.id.container)

        recover.type(R.id.emailEditText, ApiServer.EMAIL)
        recover.findViewById<View>(R.id.resetButton).performClick()
        waitUntil("the code step") { pager.currentItem == 1 }
        // The server records the code it issued for the email; !! fails the test if none was
        // issued.
        val code = server.resetCode(ApiServer.EMAIL)!!

        // A wrong code is refused by the server and the field is cleared for a new try.
        recover.type(R.id.codeEditText, if (code == "000000") "111111" else "000000")
        recover.findViewById<View>(R.id.confirmButton).performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "Código incorrecto" }
        assertEquals("", recover.findViewById<EditText>(R.id.codeEditText).text.toString())
        // A refused code keeps the pager on the code step.
        assertEquals(1, pager.currentItem)

        recover.type(R.id.codeEditText, code)
        recover.findViewById<View>(R.id.confirmButton).performClick()
        waitUntil("the password step") { pager.currentItem == 2 }
        // Turning the device recreates the screen; the password step keeps what the earlier steps gave.
        recover = screen.recreate().get()
        assertEquals(2, recover.findViewById<ViewPager>(R.id.container).currentItem)
        recover.type(R.id.passwordEditText, "nuevaClave1")
        recover.type(R.id.passwordConfirmationEditText, "nuevaClave1")
        recover.findViewById<View>(R.id.resetPasswordButton).performClick()
        // The screen finishing marks a successful reset.
        waitUntil("the recovery to finish") { recover.isFinishing }

        val result = shadowOf(recover)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // Handing the result back makes login sign in: MainActivity starts, the session holds the
        // user and the password field holds the new password.
        shadowOf(login).receiveResult(request.intent, result.resultCode, result.resultIntent)
        waitUntil("MainActivity") { shadowOf(login).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertEquals(ApiServer.EMAIL, result.resultIntent.getStringExtra("email"))
        assertEquals(ApiServer.EMAIL, Session.getInstance().user.email)
        assertEquals("nuevaClave1", login.findViewById<EditText>(R.id.password).text.toString())
        // A direct API login with the new password confirms that the server changed it.
        assertTrue(RestAdapter.getInstance().api.login(Login(ApiServer.EMAIL, "nuevaClave1")).execute().isSuccessful)
    }

    @Test
    fun emptyShortAndMismatchedEntriesAreRefusedBeforeAnyRequest() {
        // Built without a starting intent, so the screen starts on the email step.
        val recover = Robolectric.buildActivity(RecoverPasswordActivity::class.java).setup().get()
        recover.findViewById<View>(R.id.resetButton).performClick()
        assertEquals("Debes ingresar tu email", recover.error(R.id.emailInputLayout))

        recover.onEmailRequested(ApiServer.EMAIL)
        // The next step's views exist only once its page is created, so the test waits for the
        // button.
        waitUntil("the code step") { recover.findViewById<View>(R.id.confirmButton) != null }
        recover.findViewById<View>(R.id.confirmButton).performClick()
        assertEquals("Debes ingresar el código", recover.error(R.id.codeInputLayout))

        recover.onCorrectCode("123456", "1")
        waitUntil("the password step") { recover.findViewById<View>(R.id.resetPasswordButton) != null }
        val button = recover.findViewById<View>(R.id.resetPasswordButton)
        button.performClick()
        // With both fields empty, each gets its own error.
        assertEquals("El largo mínimo de la clave es de 8 caracteres", recover.error(R.id.passwordInputLayout))
        assertEquals("Debes confirmar tu clave", recover.error(R.id.passwordConfirmationInputLayout))

        recover.type(R.id.passwordEditText, "abc")
        recover.type(R.id.passwordConfirmationEditText, "abc")
        button.performClick()
        assertEquals("El largo mínimo de la clave es de 8 caracteres", recover.error(R.id.passwordInputLayout))
        // Matching but short entries keep the length error and clear the confirmation's error.
        assertNull(recover.error(R.id.passwordConfirmationInputLayout))

        recover.type(R.id.passwordEditText, "nuevaClave1")
        recover.type(R.id.passwordConfirmationEditText, "nuevaClave2")
        button.performClick()
        // A mismatch marks both fields and empties them.
        assertEquals("Clave y confirmación no son iguales", recover.error(R.id.passwordInputLayout))
        assertEquals("Clave y confirmación no son iguales", recover.error(R.id.passwordConfirmationInputLayout))
        assertEquals("", recover.findViewById<EditText>(R.id.passwordEditText).text.toString())
        assertEquals("", recover.findViewById<EditText>(R.id.passwordConfirmationEditText).text.toString())

        // No reset code means no reset request reached the server.
        assertNull(server.resetCode(ApiServer.EMAIL))
        assertFalse(recover.isFinishing)
    }
}
