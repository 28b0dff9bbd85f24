/*
 * Holds the email, user id and code shared across recovery steps, plus the callbacks each step
 * reports through.
 */
package com.renvinix.echeckit.login

import com.renvinix.echeckit.models.ChangePassword

interface RecoverStepListener {
    var email: String?

    var userId: String?

    var code: String?

    fun onEmailRequested(email: String)

    fun onCorrectCode(code: String?, userId: String?)

    fun onFinish(changePassword: ChangePassword)

}
