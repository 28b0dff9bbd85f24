/*
 * Gson request body for setting a new password with a reset token, under the snake_case keys named
 * in the annotations.
 */
package com.renvinix.echeckit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChangePassword {
    @Expose
    @SerializedName(value = "password")
    private String password;
    @Expose
    @SerializedName(value = "password_confirmation")
    private String passwordConfirmation;
    @Expose
    @SerializedName(value = "reset_password_token")
    private String resetPasswordToken;

    public ChangePassword(String password, String passwordConfirmation, String resetPasswordToken) {
        this.password = password;
        this.passwordConfirmation = passwordConfirmation;
        this.resetPasswordToken = resetPasswordToken;
    }

    /**
     * Returns the password and nulls all three fields, so the object then holds none of them;
     * serialized again, Gson omits null fields by default.
     */
    public String returnAndClearPassword() {
        String tmp = password;
        password = null;
        passwordConfirmation = null;
        resetPasswordToken = null;
        return tmp;
    }
}
