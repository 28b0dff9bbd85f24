/*
 * Registers this device for push notifications in two stages. The Firebase token becomes an Amazon
 * SNS platform endpoint, created asynchronously with Cognito credentials and tagged with the
 * signed-in user's full name. On success the endpoint ARN is posted to the app's backend. Once the
 * backend accepts it, "device_registered" is stored in default SharedPreferences, which stops both
 * stages from running again. Without a session user or a non-empty access token the flow stops
 * silently.
 */
package com.renvinix.echeckit.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSAsync;
import com.amazonaws.services.sns.AmazonSNSAsyncClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.renvinix.echeckit.models.AccessToken;
import com.renvinix.echeckit.models.Device;
import com.renvinix.echeckit.models.User;
import com.renvinix.echeckit.network.RestAdapter;
import com.renvinix.echeckit.utils.Session;
import com.google.firebase.iid.FirebaseInstanceId;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class FcmHelper {

    private static final String TAG = "FcmHelper";

    /**
     * Skips all work once the flag is true; otherwise it still depends on Firebase already having
     * a token.
     */
    public static void register(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean deviceRegistered = prefs.getBoolean("device_registered", false);
        if (!deviceRegistered) {
            FcmHelper.obtainToken(context);
        }
    }

    public static void obtainToken(final Context context, String token) {
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                "us-east-1:00000000-0000-0000-0000-000000000000",
                Regions.US_EAST_1
        );

        // With no session user nothing is created, since the endpoint's custom data is the user's
        // full name.
        User user = Session.getInstance().getUser();
        if (user == null) {
            return;
        }

        AmazonSNSAsync sns = new AmazonSNSAsyncClient(credentialsProvider);
        // Credentials come from the US_EAST_1 identity pool, while the SNS client targets
        // US_WEST_2, the region in the platform application ARN below.
        sns.setRegion(Region.getRegion(Regions.US_WEST_2));

        String platformApplicationArn = "arn:aws:sns:us-west-2:000000000000:app/GCM/YOUR_PLATFORM_APPLICATION";
        CreatePlatformEndpointRequest platformEndpointRequest = new CreatePlatformEndpointRequest()
                .withToken(token)
                .withPlatformApplicationArn(platformApplicationArn)
                .withCustomUserData(user.getFullName());
        sns.createPlatformEndpointAsync(platformEndpointRequest, new AsyncHandler<CreatePlatformEndpointRequest, CreatePlatformEndpointResult>() {
            @Override
            public void onError(Exception exception) {
                // Errors are only logged and no flag is set, so a later register call tries again.
                Timber.e(exception.getMessage());
            }

            @Override
            public void onSuccess(CreatePlatformEndpointRequest request, CreatePlatformEndpointResult createPlatformEndpointResult) {
                Timber.d(createPlatformEndpointResult.getEndpointArn());
                // The ARN goes to the backend and "arn_obtained" is stored even when that call
                // returns early without registering.
                sendRegistrationToServer(context, createPlatformEndpointResult.getEndpointArn());
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                prefs.edit().putBoolean("arn_obtained", true).apply();
            }
        });
    }

    public static void obtainToken(Context context) {
        // getToken returns null until Firebase has generated a token, and this call then does
        // nothing.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            FcmHelper.obtainToken(context, token);
        }
    }

    /**
     * Static synchronized locks the FcmHelper class, so concurrent callers run the checks and the
     * enqueue one at a time.
     */
    public static synchronized void sendRegistrationToServer(final Context context, String endpointArn) {
        AccessToken accessToken = Session.getInstance().getAccessToken();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Si aún no hemos logueado al usuario
        if (accessToken == null || accessToken.getAccessToken() == null || accessToken.getAccessToken().isEmpty()) {
            return;
        }

        // contains, not getBoolean: any stored value, even false, counts as already registered.
        if (prefs.contains("device_registered")) {
            return;
        }

        Device device = new Device()
                .withEndpointArn(endpointArn)
                .withName("android");

        RestAdapter.getInstance().getApi().registerDevice(device).enqueue(new Callback<Device>() {
            @Override
            public void onResponse(Call<Device> call, Response<Device> response) {
                // An HTTP 422 reply is recorded as registered just like a 2xx, so the device is
                // not sent again. Other statuses and network failures leave the flag unset.
                if (response.isSuccessful() || response.code() == 422) {
                    prefs.edit().putBoolean("device_registered", true).apply();
                } else {
                    Log.e(TAG, "Unsuccessful device registration");
                }
            }

            @Override
            public void onFailure(Call<Device> call, Throwable t) {
                Log.e(TAG, "Error registering device");
            }
        });
    }

}
