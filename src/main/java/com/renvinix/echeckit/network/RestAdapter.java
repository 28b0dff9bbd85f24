/*
 * Builds a single Retrofit `ApiService` on top of an OkHttp client. Every request passes through
 * an interceptor that adds the bearer token stored in `Session`. A 401 response goes to an
 * authenticator, which calls `refreshToken` and retries the request once with the new token.
 * Bodies are converted by Moshi with JSON:API adapters first, then by Gson. `loadInstance` must
 * run before `getInstance` or `getGson`: until then `getInstance` returns null and `getGson`
 * throws.
 */
package com.renvinix.echeckit.network;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.renvinix.echeckit.MainActivity;
import com.renvinix.echeckit.models.AccessToken;
import com.renvinix.echeckit.models.AppMenuItem;
import com.renvinix.echeckit.models.Collection;
import com.renvinix.echeckit.models.CollectionItem;
import com.renvinix.echeckit.models.DataPart;
import com.renvinix.echeckit.models.Device;
import com.renvinix.echeckit.models.Image;
import com.renvinix.echeckit.models.Organization;
import com.renvinix.echeckit.models.RefreshToken;
import com.renvinix.echeckit.models.Report;
import com.renvinix.echeckit.models.ReportType;
import com.renvinix.echeckit.models.Role;
import com.renvinix.echeckit.models.Section;
import com.renvinix.echeckit.models.SectionDataPart;
import com.renvinix.echeckit.models.State;
import com.renvinix.echeckit.models.StateTransition;
import com.renvinix.echeckit.models.User;
import com.renvinix.echeckit.utils.Cache;
import com.renvinix.echeckit.utils.Session;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import moe.banana.jsonapi2.ResourceAdapterFactory;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Class for API calls and Authentication. Creates a singleton to be used throughout the lifecycle of the app.
 */

public class RestAdapter {

    private final OkHttpClient client;

    /**
     * Guarded by the `client` monitor. The refresh request goes through this same client, so a 401
     * on it calls the authenticator again on the same thread; the lock is reentrant, and this flag
     * makes that nested call return false instead of starting another refresh.
     */
    private boolean isRefreshing = false;

    private final ApiService apiService;

    private Gson gson;

    /**
     * REST API URL
     */
    private static final String PRODUCTION_API_URL = "https://203.0.113.10/productos/";

    /**
     * Set once by `loadInstance`; later calls keep the first instance and its `Context`.
     */
    private static RestAdapter instance;

    // private constructor
    private RestAdapter(final Context context) {
        // Gson reads and writes only fields marked `@Expose`, and dates use the ISO-like pattern
        // with milliseconds and a numeric zone offset.
        final GsonBuilder gsonBuilder = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        gson = gsonBuilder.create();

        // define OkHttp Interceptor to set Auth header
        Interceptor interceptor = new Interceptor() {
            @Override
            public okhttp3.Response intercept(@NonNull Chain chain) throws IOException {
                Request originalRequest = chain.request();

                Response response;

                AccessToken currentAccessToken = Session.getInstance().getAccessToken();

                // The header is added only for a non-empty token; otherwise the request goes out
                // unchanged, which is the case for unauthenticated calls.
                if (currentAccessToken != null &&
                        currentAccessToken.getAccessToken() != null &&
                        !currentAccessToken.getAccessToken().isEmpty()) {
                    String accessToken = currentAccessToken.getAccessToken();
                    Request.Builder builder = originalRequest.newBuilder().header("Authorization",
                            "Bearer " + accessToken);
                    Request newRequest = builder.build();
                    response = chain.proceed(newRequest);
                }
                else {
                    response = chain.proceed(originalRequest);
                }

                return response;
            }
        };

        Authenticator authenticator = new Authenticator() {
            @Override
            public Request authenticate(@NonNull Route route, @NonNull Response response) throws IOException {

                // A null `priorResponse` means the 401 came from the first attempt. If the retried
                // request also gets a 401, it has a prior response, so this returns null and
                // OkHttp hands the 401 to the caller.
                if (response.priorResponse() == null) {
                    AccessToken accessToken = Session.getInstance().getAccessToken();
                    if (accessToken != null && accessToken.getAccessToken() != null) {
                        // Passes the token that was current when the 401 arrived, so
                        // `refreshToken` can tell whether another thread has already replaced it.
                        if (refreshToken(context, accessToken)) {
                            AccessToken newAccessToken = Session.getInstance().getAccessToken();
                            if (newAccessToken != null && newAccessToken.getAccessToken() != null) {
                                return response.request().newBuilder()
                                        .header("Authorization", "Bearer " + newAccessToken.getAccessToken())
                                        .build();
                            }
                        }
                    }
                }

                return null;
            }
        };

        // Read and write time out after 20 seconds each; the connect timeout keeps OkHttp's
        // default.
        client = new OkHttpClient().newBuilder()
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .authenticator(authenticator)
                .build();

        // Each listed class is registered as a JSON:API resource type, so relationships between
        // these models can be resolved when a document is parsed.
        JsonAdapter.Factory jsonApiAdapterFactory = ResourceAdapterFactory.builder()
                .add(AccessToken.class,
                        Report.class,
                        Device.class,
                        User.class,
                        Role.class,
                        Organization.class,
                        ReportType.class,
                        State.class,
                        Section.class,
                        DataPart.class,
                        StateTransition.class,
                        Collection.class,
                        CollectionItem.class,
                        SectionDataPart.class,
                        Image.class,
                        AppMenuItem.class)
                .build();

        Moshi moshi = new Moshi.Builder()
                .add(jsonApiAdapterFactory)
                .add(Date.class, new DateAdapter(gson))
                .add(Image.class, new ImageAdapter())
                .build();

        // Retrofit asks converter factories in the order they were added and uses the first one
        // that returns a converter, so Gson handles only types the JSON:API factory declines.
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .addConverterFactory(JsonApiConverterFactory.create(moshi))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(System.getProperty("echeckit.api_url", PRODUCTION_API_URL))
                .build();

        apiService = retrofit.create(ApiService.class);
    }

    public ApiService getApi() {
        return apiService;
    }

    /**
     * Needs `loadInstance` to have run; otherwise `instance` is null and this throws
     * `NullPointerException`.
     */
    public static Gson getGson() {
        return instance.gson;
    }

    private boolean refreshToken(Context context, AccessToken accessToken) {
        // Locking on `client` makes refreshes from different threads run one at a time.
        synchronized (client) {
            if (isRefreshing) {
                return false;
            }

            isRefreshing = true;

            AccessToken currentAccessToken = Session.getInstance().getAccessToken();
            // If the session token no longer matches the one that failed, it was already replaced.
            // For example, requests A and B both get a 401 with token T, and A refreshes it to T2.
            // B then finds T2, skips the network call, and is retried with T2.
            if(currentAccessToken == null || currentAccessToken.getAccessToken() == null ||
                    !currentAccessToken.getAccessToken().equals(accessToken.getAccessToken())) {
                isRefreshing = false;
                // access_token was already refreshed
                return Session.getInstance().getAccessToken() != null;
            }

            // A synchronous call made inside the lock. It passes through the interceptor, so it
            // carries the old token's bearer header.
            RefreshToken refreshToken = new RefreshToken(accessToken.getRefreshToken());
            retrofit2.Response<AccessToken> response = null;
            try {
                response = getApi().refreshToken(refreshToken).execute();

                if (!response.isSuccessful() || response.body() == null) {
                    isRefreshing = false;
                    // A 401 on the refresh itself means the refresh token is no longer accepted.
                    // The session and cache are wiped, and `MainActivity` is restarted with the
                    // exit extra. `FLAG_ACTIVITY_NEW_TASK` lets this start from a non-Activity
                    // context.
                    if (response.code() == 401) {
                        // the refresh_token has expired, user must sign in again
                        Session.resetInstance(context);
                        Cache.INSTANCE.deleteCache(context);
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(MainActivity.Companion.getEXTRA_EXIT(), true);
                        context.startActivity(intent);
                    }
                    return false;
                }

                // The new token is stored and saved before returning true, because the
                // authenticator reads it back from `Session` to build the retry.
                Session.getInstance().setAccessToken(response.body());
                Session.saveInstance(context);

                isRefreshing = false;

                return true;
            } catch (IOException e) {
                // On a network failure the flag is cleared and false is returned, so the
                // authenticator gives up and the original 401 reaches the caller.
                isRefreshing = false;
                return false;
            }
        }
    }

    public static RestAdapter getInstance() {
        return instance;
    }

    /**
     * Create an instance of RestAdapter
     */
    public static void loadInstance(Context context) {
        // Not synchronized; only the first call creates the adapter, and later contexts are
        // ignored.
        if (instance == null) {
            instance = new RestAdapter(context);
        }
    }
}
