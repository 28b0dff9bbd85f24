package com.renvinix.echeckit.login;

import com.renvinix.echeckit.models.ChangePassword;

/**
 * Host of the password-recovery steps: email request, code check, then the final password change.
 */
public interface RecoverStepListener {
    String getEmail();

    String getUserId_2();

    String getCode();

    void onEmailRequested(String email);

    void onCorrectCode(String code, String user_id);

    void onFinish(ChangePassword changePassword);

}
