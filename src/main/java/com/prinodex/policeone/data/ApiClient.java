package com.prinodex.policeone.data;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content API calls that send data: sign-in, comments and push subscriptions. Each call
 * blocks, so callers run it off the main thread.
 */
public class ApiClient {

    /**
     * Asks for a token with the password grant, the app identifying itself with its client
     * secret. Returns null when the server refuses or cannot be reached.
     */
    public static String getUserAuthToken(String url, String userName, String password) {
        RequestBody body = new FormBody.Builder()
                .add("grant_type", "password")
                .add("username", userName)
                .add("password", password)
                .build();
        String response = post(url, UserInfo.defaultAuthToken, body);
        if (response == null)
            return null;
        try {
            return new JSONObject(response).getString("access_token");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts a comment as the signed-in user. Returns whether the server took it.
     */
    public static boolean postUserComment(String url, String text) {
        RequestBody body = new FormBody.Builder().add("text", text).build();
        return post(url, UserInfo.getInstance().getUserCredentials(), body) != null;
    }

    /**
     * Subscribes the device's push token. Throws when the server does not take it, so the caller
     * keeps the token marked as unsent.
     */
    public static void postNotificationSubscribe(String url, String token) {
        RequestBody body = new FormBody.Builder().add("token", token).build();
        if (post(url, UserInfo.getInstance().getUserCredentials(), body) == null)
            throw new IllegalStateException("Subscription refused: " + url);
    }

    private static String post(String url, String credentials, RequestBody body) {
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", credentials)
                .post(body)
                .build();
        try (Response response = HttpClient.getInstance().newCall(request).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
