package com.renvinix.echeckit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the login request, sent by Gson as email and password.
 */
public class Login {
    @Expose
    @SerializedName(value = "email")
    private String email;
    @Expose
    @SerializedName(value = "password")
    private String password;

    public Login(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
