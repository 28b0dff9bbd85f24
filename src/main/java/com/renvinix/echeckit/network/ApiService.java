package com.renvinix.echeckit.network;

import com.renvinix.echeckit.models.AccessToken;
import com.renvinix.echeckit.models.ChangePassword;
import com.renvinix.echeckit.models.Device;
import com.renvinix.echeckit.models.Login;
import com.renvinix.echeckit.models.RefreshToken;
import com.renvinix.echeckit.models.Report;
import com.renvinix.echeckit.models.RequestEmailReset;
import com.renvinix.echeckit.models.ServiceModel;
import com.renvinix.echeckit.models.User;

import org.json.JSONObject;

import moe.banana.jsonapi2.ArrayDocument;
import moe.banana.jsonapi2.ObjectDocument;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * REST API under the base URL. JSON:API types (documents and resources) go through
 * JsonApiConverterFactory as application/vnd.api+json; the other bodies are plain JSON by Gson.
 */
public interface ApiService {

    /** Logs in with email and password; answers an access_tokens resource whose "user" relationship's user is included, 401 when wrong. */
    @POST("auth/login")
    Call<AccessToken> login(@Body Login login);

    /** Trades a refresh token (grant_type refresh_token) for a new access_tokens resource; 401 when the refresh token is refused. */
    @POST("auth/refresh")
    Call<AccessToken> refreshToken(@Body RefreshToken refreshToken);

    /** Emails a password reset code to the given address. */
    @POST("auth/password/reset")
    Call<Void> resetPassword(@Body RequestEmailReset requestEmailReset);

    /** Checks an emailed reset code; answers the users resource of that email, 401 when the code is wrong. */
    @GET("auth/password/verify")
    Call<User> verifyRequestToken(@Query("email") String email, @Query("code") String code);

    /** Sets the user's new password with the reset code; answers a new access_tokens resource. */
    @PUT("users/{id}/password")
    Call<AccessToken> changePassword(@Path("id") String userId, @Body ChangePassword changePassword);

    /** The user's document with the related resources named by include (dotted paths, comma separated) in "included". */
    @GET("users/{id}")
    Call<ObjectDocument<User>> getUser(@Path("id") String id, @Query("include") String include);

    /** One page of reports assigned to or created by the user, newest first, with include in "included". */
    @GET("reports")
    Call<ArrayDocument<Report>> getReports(@Query("page[number]") int page, @Query("page[size]") int perPage,
                                           @Query("include") String include, @Query("filter[user_id]") String userId);

    /** One report (pdf_uploaded and pdf tell whether its PDF is ready), with include in "included". */
    @GET("reports/{id}")
    Call<Report> getReport(@Path("id") String id, @Query("include") String include);

    /** Creates a report from a reports resource; answers the stored report. */
    @POST("reports")
    Call<Report> createReport(@Body Report report);

    /** Updates a report from a reports resource; answers the stored report. */
    @PATCH("reports/{id}")
    Call<Report> updateReport(@Path("id") String id, @Body Report report);

    /** Registers the device's push endpoint (a devices resource); 422 when it is already registered. */
    @POST("devices")
    Call<Device> registerDevice(@Body Device device);

    /** Saves one row of a list data part (activity: JSON object of its values) of a report; answers message and success. */
    @FormUrlEncoded
    @POST("reports/{id}/activities")
    Call<ServiceModel> saveActivity(@Path("id") String reportId, @Field("datapart") String datapart,
                                    @Field("activity") JSONObject activity, @Field("type") String type);
}
