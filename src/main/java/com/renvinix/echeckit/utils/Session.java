/*
 * Holds the signed-in access token and user as a process-wide singleton and keeps them across
 * launches. The token is stored as JSON in the default shared preferences under access_token and
 * the user's id under user_id, while setUser writes the user row to the DAO. loadInstance rebuilds
 * the singleton from these entries the first time it runs, saveInstance writes them back, and
 * resetInstance clears them and leaves an empty session.
 */
package com.renvinix.echeckit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renvinix.echeckit.models.AccessToken;
import com.renvinix.echeckit.models.User;
import com.renvinix.echeckit.network.RestAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import timber.log.Timber;

public class Session {
    private static final String TAG = "Session";
    private static Session instance;
    private AccessToken accessToken;
    private User user;

    /**
     * Null until loadInstance, resetInstance or setInstance sets it, and still null after a failed
     * load.
     */
    public static Session getInstance() {
        return instance;
    }

    public static void setInstance(Session session) {
        instance = session;
    }

    private Session(AccessToken token) {
        accessToken = token;
    }

    public void setAccessToken(AccessToken token) {
        accessToken = token;
    }

    public void setUser(User user) {
        this.user = user;
        // Storing the user here lets loadInstance fetch it back by the id kept in preferences.
        DaoHelper.Companion.getSession().getUserDao().insertOrReplaceInTx(user);
    }

    public User getUser() {
        return user;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    private void save(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = RestAdapter.getGson();
        String accessTokenJson;
        // Any exception, such as getId on a null user, skips apply, so neither key is written and
        // the error is only logged.
        try {
            accessTokenJson = gson.toJson(accessToken, AccessToken.class);
            prefs.edit()
                    .putString("access_token", accessTokenJson)
                    .putString("user_id", user.getId())
                    .apply();
        } catch (Exception e) {
            Timber.d(e.getMessage());
        }
    }

    public static void saveInstance(Context context) {
        if (instance != null) {
            instance.save(context);
        }
    }

    public static void resetInstance(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // clear removes every key in the default preferences, not only the two session keys.
        prefs.edit().clear().apply();
        instance = new Session(null);
    }

    public static void loadInstance(Context context) {
        if (instance == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains("access_token")) {
                Gson gson = RestAdapter.getGson();
                try {
                    AccessToken token = gson.fromJson(prefs.getString("access_token", ""), AccessToken.class);
                    instance = new Session(token);
                    String userId = prefs.getString("user_id", null);
                    if (userId != null) {
                        instance.user = DaoHelper.Companion.getSession().getUserDao().load(userId);
                    }
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, "Tried loading invalid session");
                }
            } else {
                instance = new Session(null);
            }
        }
    }
}
