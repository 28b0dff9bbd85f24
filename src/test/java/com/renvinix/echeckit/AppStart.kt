/*
 * Walks the app's activities in order. Each pass builds the activity class named by the current
 * intent, sets it up, saves and prints it, and optionally fills in the login form. The intent of
 * the next activity that one started becomes the next pass's input, so the run ends when an
 * activity starts no other. The stub server and waitUntil come from Harness.
 */
package com.renvinix.echeckit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not one of the tests): starts the stub API server and opens the app's
 * launcher activity in Robolectric as the system would, then follows each activity that the app
 * starts. Each screen is saved as target/screens/N-Activity.png and its texts are printed. With
 * -Demail=... -Dpassword=... it types them into the login form and taps the sign-in button.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : Harness() {
    @Test
    fun start() {
        println("API server at ${server.baseUrl()} (seed user ${apiserver.ApiServer.EMAIL} / ${apiserver.ApiServer.PASSWORD})")
        val context = RuntimeEnvironment.getApplication()
        var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        var screen = 0
        while (intent?.component != null) {
            // asSubclass fails with ClassCastException if the named class is not an Activity.
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            waitUntil("the screen to settle") { true }
            show(activity, ++screen)
            val email = System.getProperty("email")
            // The login step runs only when -Demail is set and this screen has the sign-in button;
            // if the password property is missing, an empty password is typed.
            if (email != null && activity.findViewById<View?>(R.id.email_sign_in_button) != null) {
                activity.findViewById<EditText>(R.id.email).setText(email)
                activity.findViewById<EditText>(R.id.password).setText(System.getProperty("password", ""))
                activity.findViewById<View>(R.id.email_sign_in_button).performClick()
                println("Tapped the sign-in button as $email")
                // peek leaves the started intent in place, so the assignment below still gets it;
                // a finishing activity also ends the wait.
                waitUntil("an answer") { shadowOf(activity).peekNextStartedActivity() != null || activity.isFinishing }
                show(activity, ++screen)
            }
            // Taking the next started intent consumes it. It is null when none was started, which
            // ends the loop.
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    private fun show(activity: Activity, screen: Int) {
        val root = activity.window.decorView
        // Width and height are raised to at least 1, since a bitmap of zero size cannot be
        // created, as happens before layout gives the view a size.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$screen-${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen $screen: ${activity.javaClass.simpleName} (${file.path})")
        texts(root).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // Checked before TextView because an EditText is also a TextView. An empty field prints
        // its hint in brackets; for example, a field with hint Email and no text prints [Email].
        view is EditText -> listOf("[${view.text.ifEmpty { view.hint ?: "" }}]")
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
