/*
 * Request body for an OAuth refresh-token grant, serialized by Gson: grant_type is always
 * "refresh_token", and the no-argument constructor leaves refresh_token null.
 */
package com.renvinix.echeckit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RefreshToken {
    @SerializedName("grant_type")
    @Expose
    private final String grantType = "refresh_token";

    @SerializedName("refresh_token")
    @Expose
    private String refreshToken;

    public RefreshToken(){
        super();
    }

    public RefreshToken(String refreshToken){
        super();
        this.refreshToken = refreshToken;
    }
}
