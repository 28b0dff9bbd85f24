/*
 * Gate for the signed-in state: a stored access token skips this screen, otherwise the login
 * layout and its toolbar are shown.
 */
package com.renvinix.echeckit.login

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar

import com.renvinix.echeckit.MainActivity
import com.renvinix.echeckit.R
import com.renvinix.echeckit.utils.Session

/**
 * Actividad principal que contiene los fragmentos de Inicio de sesion, registro y recuperacion de contraseña
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Session.getInstance().accessToken != null) {
            val intent: Intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            // finish() removes this activity, so Back from MainActivity does not return to login.
            finish()
        } else {
            setContentView(R.layout.activity_login)
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        }
    }
}
