/*
 * Holds one email address; Gson writes it under the JSON key "email".
 */
package com.renvinix.echeckit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RequestEmailReset {

    @SerializedName("email")
    @Expose
    private String email;

    public RequestEmailReset(String email) {
        this.email = email;
    }
}
