/*
 * Shows either a sign-in form or a signed-in welcome with a sign-out button, depending on whether
 * the UserInfo singleton holds a user name. Credentials go to UserInfo.processLogin with this
 * fragment as listener, and the result comes back through onUserLogin. On success it switches to
 * the welcome page, and on a null token it shows the error label. An optional outer LoginListener,
 * such as LoginDialogFragment, receives the token on success and null whenever the error label is
 * shown. Every view is looked up in mMainView on demand, so onCreateView must run before
 * onActivityCreated or any click handler.
 */
package com.prinodex.policeone.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinodex.policeone.R;
import com.prinodex.policeone.data.Configuration;
import com.prinodex.policeone.data.UIConfig;
import com.prinodex.policeone.data.UserInfo;

/**
 * LoginFragment is a fragment that displays the profile information for the user
 * and allow them to sign in and sign out
 */
public class LoginFragment extends Fragment implements UserInfo.LoginListener {

    private View                    mMainView;
    private Context                 mContext;
    /**
     * Null when the fragment stands alone. Otherwise it receives success tokens from onUserLogin
     * and null from showBadLoginNotif.
     */
    private UserInfo.LoginListener  mLoginListener;

    public void setLoginListener(UserInfo.LoginListener loginListener) {
        mLoginListener = loginListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_login, container, false);
        return mMainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        displayProfilePage();
    }

    /**
     * Swaps the button for the progress bar until onUserLogin restores it. The listener is set
     * before processLogin, so a result delivered during that call still reaches this fragment.
     */
    private void login(String username, String password) {
        ImageButton loginButton = mMainView.findViewById(R.id.login_button);
        ProgressBar  loginBar   = mMainView.findViewById(R.id.loginProgressBar);

        loginButton.setVisibility(View.INVISIBLE);
        loginBar.setVisibility(View.VISIBLE);

        CheckBox     rememberMeCheckbox      = mMainView.findViewById(R.id.login_checkbox);
        UserInfo uinfo = UserInfo.getInstance();
        uinfo.setLoginListener(this);
        uinfo.clear(mContext);
        // The remember-me checkbox state is read once, at the time of the attempt.
        uinfo.processLogin(mContext, username, password, rememberMeCheckbox.isChecked());
    }


    /**
     * Restores the button for both outcomes. A null token means failure.
     */
    @Override
    public void onUserLogin(String authToken) {
        ImageButton loginButton = mMainView.findViewById(R.id.login_button);
        ProgressBar  loginBar   = mMainView.findViewById(R.id.loginProgressBar);

        loginButton.setVisibility(View.VISIBLE);
        loginBar.setVisibility(View.GONE);

        // The outer listener is told only after the welcome page is shown, so a dialog dismissing
        // itself in response sees the updated view.
        if (authToken != null) {
            showLogoutPage();
            if (mLoginListener != null) {
                mLoginListener.onUserLogin(authToken);
            }
        } else {
            // This branch does not call the outer listener directly. showBadLoginNotif forwards
            // the null, so it is sent exactly once.
            showBadLoginNotif();
        }
    }

    @Override
    public boolean isLoginContextRunning() {
        // Standalone, with no outer listener, the fragment reports itself as always running.
        if (mLoginListener != null) {
            return mLoginListener.isLoginContextRunning();
        }
        return true;
    }

    @Override
    public void onLoginCancelled() {
        // this is never implemented.
    }

    private void displayProfilePage() {
        UserInfo uInfo = UserInfo.getInstance();

        // check if user is logged in, and display the appropriate button
        if (uInfo.getUserName() == null) {
            // A null user name is treated as signed out.
            showLoginPage();
        } else {
            showLogoutPage();
        }

        // Set up the password recovery link
        TextView forgotPassLabel = mMainView.findViewById(R.id.login_forgot_password_label);
        // Opens Configuration.FORGOTPASS_URL in whichever app handles ACTION_VIEW for it.
        forgotPassLabel.setOnClickListener((View v) ->{
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Configuration.FORGOTPASS_URL));
            mContext.startActivity(browserIntent);
        });
    }

    private void showLoginPage() {
        ImageButton loginButton = mMainView.findViewById(R.id.login_button);
        loginButton.setImageResource(R.drawable.signin_button_style);
        // The click handler is replaced each time a page is shown, so the same button signs in
        // here and signs out on the logout page.
        loginButton.setOnClickListener((View v) -> {
            EditText usernameText = mMainView.findViewById(R.id.username_edit_text);
            EditText passwordText = mMainView.findViewById(R.id.password_edit_text);
            String username = usernameText.getText().toString();
            String password = passwordText.getText().toString();
            // An empty field shows the error without calling UserInfo. Whitespace-only input is
            // not empty, so it still goes to login.
            if (username.isEmpty() || password.isEmpty()) {
                showBadLoginNotif();
            } else {
                login(username, password);
            }
        });
        TextView tv = mMainView.findViewById(R.id.login_label);

        View handcuffImage = mMainView.findViewById(R.id.handcuff_image);

        // These four AppType values hide the image and title with INVISIBLE, keeping their space.
        // Any other value, P1 for example, shows them.
        if (Configuration.CURRENT_CONFIG == Configuration.AppType.FR1 ||
                Configuration.CURRENT_CONFIG == Configuration.AppType.EMS1 ||
                Configuration.CURRENT_CONFIG == Configuration.AppType.C1 ||
                Configuration.CURRENT_CONFIG == Configuration.AppType.M1) {
            handcuffImage.setVisibility(View.INVISIBLE);
            tv.setVisibility(View.INVISIBLE);
        } else {
            handcuffImage.setVisibility(View.VISIBLE);
            tv.setVisibility(View.VISIBLE);
        }
        TextView label = mMainView.findViewById(R.id.login_forgot_password_label);
        label.setVisibility(View.VISIBLE);
        label.setTextColor(UIConfig.getLinkColor(mContext));
        tv.setText(R.string.login_title_string);
        tv.setTextColor(Color.BLACK);
        LinearLayout loginInputLayout = mMainView.findViewById(R.id.login_input_layout);
        loginInputLayout.setVisibility(View.VISIBLE);
    }

    private void showLogoutPage() {
        ImageButton loginButton = mMainView.findViewById(R.id.login_button);
        loginButton.setImageResource(R.drawable.signout_button_style);
        loginButton.setOnClickListener((View v) -> {
            // Signing out clears UserInfo and redraws the form without notifying the outer
            // listener.
            UserInfo.getInstance().clear(mContext);
            showLoginPage();
        });
        TextView tv = mMainView.findViewById(R.id.login_label);
        tv.setVisibility(View.VISIBLE);
        // Reads the name again from UserInfo, so after a successful login it reflects the newly
        // stored user.
        tv.setText("Welcome: " + UserInfo.getInstance().getUserName());
        tv.setTextColor(Color.BLACK);
        LinearLayout loginInputLayout = mMainView.findViewById(R.id.login_input_layout);
        loginInputLayout.setVisibility(View.GONE);

        View label = mMainView.findViewById(R.id.login_forgot_password_label);
        label.setVisibility(View.GONE);
        View handcuffImage = mMainView.findViewById(R.id.handcuff_image);
        handcuffImage.setVisibility(View.GONE);
    }

    /**
     * Used both by the empty-field check and after a failed login, so in either case the outer
     * listener, for example the dialog, gets null and reports failure.
     */
    private void showBadLoginNotif() {
        View handcuffImage = mMainView.findViewById(R.id.handcuff_image);
        handcuffImage.setVisibility(View.GONE);
        TextView tv  = mMainView.findViewById(R.id.login_label);
        tv.setVisibility(View.VISIBLE);
        tv.setText(R.string.login_incorrect_login_string);
        tv.setTextColor(Color.RED);
        if (mLoginListener != null) {
            mLoginListener.onUserLogin(null);
        }
    }

}
