/*
 * Keeps the signed-in user's session as one process-wide instance. It holds the credentials, the
 * bearer token and the profile fields read from the current-user endpoint, and persists them in
 * the app's SharedPreferences. processLogin starts a background task that re-checks any cached
 * token against the user endpoint; otherwise it requests a new token through login, which fetches
 * the profile with that token and stores everything through saveUserInfo and save. Results reach
 * the UI through the LoginListener given to setLoginListener, which login and cancelLoginTask call
 * directly, so it has to be set before a login runs. load restores a session only when the
 * keep-logged-in flag was stored.
 */
package com.prinodex.policeone.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import com.prinodex.policeone.gtm.ContainerHolderSingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    public static final String USERINFO_URL = Configuration.API_HOST + "users/current";
    private static final String USERAUTH_URL = Configuration.API_HOST + "oauth/token";
    public static final String NOTIFICATION_FIELD = "notificationStatus";
    private static final String NOTIFICATION_PREFS = Configuration.PREFERENCES_NAME+"_notif";
    /**
     * HTTP Basic header value, built once at class load from the Base64 of the client secret;
     * getUserCredentials falls back to it while no user token is held.
     */
    public static final String defaultAuthToken = "Basic "+getBase64Token(Configuration.CLIENT_SECRET);
    public static final String SENT_NOTIFICATION_TOKEN_TO_SERVER = "sentTokenToServer";

    private boolean keepLoggedInFlag;
    private int userId;
    private String email;
    private String userName;
    private String password;
    private String authToken;
    private int securityLevel;

    /**
     * The most recent task started by processLogin; cancelLoginTask acts on it only while it is
     * running.
     */
    private LoginAsyncTask mLoginAsyncTask;
    private LoginListener mListener;

    public interface LoginListener {
        void onUserLogin(String authToken);
        void onLoginCancelled();
        boolean isLoginContextRunning();
    }

    private UserInfo() {
    }

    public void setLoginListener(LoginListener listener) {
        mListener = listener;
    }

    private static class SingletonHolder {
        /**
         * Holder idiom: the instance is created lazily, exactly once, on the first getInstance
         * call, with no explicit locking.
         */
        public static final UserInfo instance = new UserInfo();
    }

    public static UserInfo getInstance() {
        return SingletonHolder.instance;
    }

    public boolean isKeepLoggedIn() {
        return keepLoggedInFlag;
    }

    public int getSecurityLevel() {
        return securityLevel;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getUserCredentials() {
        // Bearer header when both a user name and a token are held; otherwise the app-level Basic
        // header, so requests made before login still carry credentials.
        return (userName != null && authToken != null) ? "Bearer "+authToken : defaultAuthToken;
    }

    public boolean isLoggedIn() {
        // True once credentials are known, not once the token is proven valid; a kept session
        // restored by load counts even if its token has expired.
        return userName != null && password != null;
    }

    public void processLogin(Context context) {
        // Runs sign-in again with the stored credentials and keep flag, for example after load has
        // restored a kept session.
        processLogin(context, userName, password, keepLoggedInFlag);
    }

    public void processLogin(Context appContext, String username, String password, boolean keepLoggedInFlag) {
        // The password is stored on the instance before the task runs, so that save can persist it
        // after success; the user name is set later, from the server profile.
        this.password = password;
        mLoginAsyncTask = new LoginAsyncTask(appContext, username, password, keepLoggedInFlag);
        mLoginAsyncTask.execute();
    }

    public void cancelLoginTask() {
        // Cancelling a task that has finished or never started does nothing and sends no cancel
        // callback.
        if (mLoginAsyncTask != null && mLoginAsyncTask.isRunning()) {
            mLoginAsyncTask.cancel(true);
            mListener.onLoginCancelled();
        }
    }

    private class LoginAsyncTask extends AsyncTask<Integer, Integer, String> {

        private Context mContext;
        private String mUser;
        private String mPassword;
        private boolean mKeepLoginInFlag;

        public LoginAsyncTask(Context context, String user, String password, boolean keepLoginInFlag) {
            mContext = context;
            mUser = user;
            mPassword = password;
            mKeepLoginInFlag = keepLoginInFlag;
        }

        @Override
        protected String doInBackground(Integer... params) {
            // Check if there is a cached token and try to validate it.
            if (authToken != null) {
                String userJson = ContentLoader.getHttpContent(USERINFO_URL, getUserCredentials(), null);
                // A cached token counts as valid whenever the user endpoint returns any body; a
                // null result falls through to a fresh login.
                if (userJson != null) {
                    return authToken;
                }
            }
            // Returns null when the token or profile request fails, or when the listener reports
            // that its context is gone.
            return login(mContext, mUser, mPassword, mKeepLoginInFlag, false);
        }

        @Override
        protected void onPostExecute(String authToken) {
            // The callback is skipped when no listener is set or its screen is no longer running,
            // so a late result is dropped; a null token is still delivered and means failure.
            if (mListener != null && mListener.isLoginContextRunning()) {
                mListener.onUserLogin(authToken);
            }
        }

        public boolean isRunning() {
            return getStatus() == Status.RUNNING;
        }
    }

    public String login(Context context) {
        return login(context, userName, password, keepLoggedInFlag, false);
    }

    public String relogin(Context context) {
        // force skips the isLoginContextRunning check, so the session can be refreshed from
        // background work that has no screen attached.
        return login(context, userName, password, keepLoggedInFlag, true);
    }

    private String login(Context context, String userName, String password, boolean keepLoggedInFlag, boolean force) {
        String authToken = ApiClient.getUserAuthToken(USERAUTH_URL, userName, password);
        // Short-circuit: when the context is not running and force is false, no profile request is
        // made and null is returned.
        if ((mListener.isLoginContextRunning() || force) && saveUserInfo(context, authToken, keepLoggedInFlag)) {
            return authToken;
        }
        return null;
    }

    public static SharedPreferences getAppPreferences(Context context) {
        return context.getSharedPreferences(Configuration.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void save(Context context) {
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        // clear drops every key in the main preferences file, including the sent-token flag
        // written by storeRegistrationInfo, before the current fields are written back.
        editor.clear();
        editor.putInt("userId", userId);
        editor.putString("email", email);
        editor.putString("username", userName);
        // Only a kept session needs the password again, to sign in when its token has run out.
        editor.putString("password", keepLoggedInFlag ? password : null);
        editor.putString("authToken", authToken);
        editor.putInt("securityLevel", securityLevel);
        editor.putBoolean("keepLoggedIn", keepLoggedInFlag);
        // commit writes synchronously, so the data is stored before the method returns, unlike the
        // apply calls used for the flags below.
        editor.commit();
    }

    public void load(Context context) {
        SharedPreferences prefs = getAppPreferences(context);
        keepLoggedInFlag = prefs.getBoolean("keepLoggedIn", false);
        if (!keepLoggedInFlag) { // User information is only valid if keep sessions flag is set
            clearUserInfo(context);
        } else {
            userId = prefs.getInt("userId", 0);
            email = prefs.getString("email", null);
            userName = prefs.getString("username", null);
            password = prefs.getString("password", null);
            securityLevel = prefs.getInt("securityLevel", 0);
            // Uses setAuthToken rather than a plain assignment, so the status push also reports
            // the restored token.
            setAuthToken(context, prefs.getString("authToken", null));
        }
    }

    public static void storeNotificationStatus(Context context, boolean active) {
        // A separate preferences file, so the clear in save does not wipe this setting.
        SharedPreferences.Editor editor = context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(NOTIFICATION_FIELD, active);
        editor.apply();
    }

    public static boolean getNotificationStatus(Context context) {
        // Defaults to true, so notifications count as on until a value is stored.
        return context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE).getBoolean(NOTIFICATION_FIELD, true);
    }

    public static void storeRegistrationInfo(Context context, boolean regStatus){
        SharedPreferences.Editor editor = getAppPreferences(context).edit();
        editor.putBoolean(SENT_NOTIFICATION_TOKEN_TO_SERVER, regStatus);
        editor.apply();
    }

    public static Boolean isSentTokenToServer(Context context) {
        SharedPreferences pref = getAppPreferences(context);
        return pref.getBoolean(SENT_NOTIFICATION_TOKEN_TO_SERVER, false);
    }

    public void clear(Context context) {
        // Fields are reset first and then saved, so the stored values become empty with
        // keepLoggedIn false; the next load then clears again.
        clearUserInfo(context);
        save(context);
    }

    private void setAuthToken(Context context, String authToken) {
        this.authToken = authToken;
        // Pushes 1 when a token is present and 0 when it is cleared, every time the token changes.
        ContainerHolderSingleton.pushUserChangeStatus(context, (authToken == null) ? 0 : 1);
    }

    private void clearUserInfo(Context context) {
        userId = 0;
        email = null;
        userName = null;
        password = null;
        securityLevel = 0;
        keepLoggedInFlag = false;
        setAuthToken(context, null);
    }

    private boolean saveUserInfo(Context context, String authToken, boolean keepLoggedInFlag) {

        String authentication = "Bearer " + authToken;
        String jsonResult = ContentLoader.getHttpContent(USERINFO_URL, authentication, null);
        // A newly issued token is checked by fetching the current user with it; when that returns
        // null, nothing on the instance changes.
        if (jsonResult == null) {
            return false;
        }

        // The flag and token are set before parsing, so a JSON failure below leaves them set but
        // skips save.
        this.keepLoggedInFlag = keepLoggedInFlag;
        setAuthToken(context, authToken);

        try {
            JSONObject jObject = new JSONObject(jsonResult);
            // The opt getters give 0 or an empty string for missing keys instead of throwing, so
            // only malformed JSON reaches the catch; for example {"id":5} yields userId 5, email
            // "" and securityLevel 0.
            userId = jObject.optInt("id");
            email = jObject.optString("email");
            userName = jObject.optString("username");
            securityLevel = jObject.optInt("securityLevel");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        save(context);
        return true;
    }

    private static String getBase64Token(String str) {
        // NO_WRAP keeps the output on one line with no trailing newline, as a header value needs;
        // getBytes uses the platform default charset.
        return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
    }

}
