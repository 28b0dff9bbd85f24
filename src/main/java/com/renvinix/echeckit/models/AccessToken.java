/*
 * Holds a token response under the JSON:API type "access_tokens". Each field carries both Gson and
 * Moshi name annotations, so either library maps the same snake_case keys.
 */
package com.renvinix.echeckit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.squareup.moshi.Json;

import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "access_tokens")
public class AccessToken extends Resource {

    @Expose
    @SerializedName(value = "access_token")
    @Json(name = "access_token")
    String accessToken;

    @Expose
    @SerializedName(value = "token_type")
    @Json(name = "token_type")
    String tokenType;

    @Expose
    @SerializedName(value = "refresh_token")
    @Json(name = "refresh_token")
    String refreshToken;

    @Expose
    @SerializedName(value = "expires_in")
    @Json(name = "expires_in")
    int expiresIn;

    @Expose
    @SerializedName(value = "scope")
    @Json(name = "scope")
    String scope;

    private HasOne<User> user;

    /**
     * Needs the user relationship to be present and resolvable in the parsed document, or the
     * chained calls fail.
     */
    public String getUserId() {
        return user.get().getId();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
