/*
 * Wraps a LoginFragment in a dialog and reports the login outcome to the host activity. The inner
 * fragment is not added through a fragment manager. Instead its view is placed inside this
 * dialog's layout, and this class calls its onAttach, onCreateView and onActivityCreated by hand.
 * This dialog registers itself as the inner fragment's LoginListener, so results arrive in
 * onUserLogin. They are then routed to one of two activity callbacks, chosen by the
 * "DIALOG_CONTEXT" argument. A flag set between onStart and onStop tells the login code whether
 * this dialog is still showing.
 */
package com.prinodex.policeone.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prinodex.policeone.R;
import com.prinodex.policeone.data.UserInfo;

/**
 * LoginDialogFragment is a fragment that blocks user until user performs a valid login or cancels.
 */
public class LoginDialogFragment extends DialogFragment implements UserInfo.LoginListener {

    /**
     * Only one of the two methods is called per notification, picked by whether DIALOG_CONTEXT is
     * "BLOCK" or "COMMENTS".
     */
    public interface OnLoginDialogDismissListener {
        void onCommentsLoginDialogDismiss(boolean loginSuccess);
        void onBlockLoginDialogDismiss(boolean loginSuccess);
    }

    /**
     * Created together with the dialog and driven only through the lifecycle calls forwarded
     * below.
     */
    private LoginFragment                  mLoginFragment = new LoginFragment();
    private OnLoginDialogDismissListener   mListener;
    /**
     * True from onStart until onStop. LoginFragment reads it through isLoginContextRunning.
     */
    private boolean                        mLoginRunningFlag;

    /**
     * Activity containing this dialog fragment must implement OnLoginDialogDismissListener
     * @param activity the activity containing this dialog fragment. Must implement OnLoginDialogDismissListener
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Forwarded so the inner fragment has its Context before its view code touches assets or
        // starts activities.
        mLoginFragment.onAttach(activity);

        try {
            // On a failed cast, a new exception is thrown whose message names the activity, so
            // attaching to a non-implementing host fails at once.
            mListener = (OnLoginDialogDismissListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLoginDialogDismissListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_dialog, container, false);

        // Registered before the inner view is built, so success tokens and the null sent on a bad
        // login both reach onUserLogin here.
        mLoginFragment.setLoginListener(this);
        FrameLayout loginContainer = view.findViewById(R.id.login_container);
        // The inner layout is inflated against the dialog's container but added as a child of
        // login_container.
        loginContainer.addView(mLoginFragment.onCreateView(inflater, container, savedInstanceState));

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Done here because requestFeature has to run before the window's content is set, and
        // DialogFragment sets the content later.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs the inner fragment's displayProfilePage on the view embedded above. The lines below
        // then override parts of its layout.
        mLoginFragment.onActivityCreated(savedInstanceState);
        // The activity window stays in resize mode until onStop sets it to ADJUST_NOTHING; onStart
        // sets it again.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Closing by hand counts as a failed login for the listener.
        getView().findViewById(R.id.close_button).setOnClickListener((View view) ->
        {
            dismiss();
            notifyDialogListener(false);
        });
        // Hides the image and empties the label that the inner fragment may have made visible. The
        // label turns red and gets a fixed height, so a later error message from showBadLoginNotif
        // fits without resizing the dialog.
        getView().findViewById(R.id.handcuff_image).setVisibility(View.GONE);
        TextView label = getView().findViewById(R.id.login_label);
        label.setText("");
        label.setTextColor(Color.RED);
        ViewGroup.LayoutParams params = label.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(R.dimen.login_label_vertical_paddding);
        label.setLayoutParams(params);
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() is null when the fragment is used as an embedded view rather than a dialog.
        // In that case neither the size nor the running flag is set.
        if (getDialog() == null) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        // The width is 90% of the screen, truncated: for 1080 px wide this is 972 px. The height
        // wraps the content.
        getDialog().getWindow().setLayout((int)(screenWidth * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
        mLoginRunningFlag = true;
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Switches the activity window back to ADJUST_NOTHING once the dialog is no longer
        // visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        mLoginRunningFlag = false;
    }

    @Override
    public void onUserLogin(String authToken) {
        // A null token means the login failed. The dialog stays open for a retry and the listener
        // is told false each time.
        if (authToken != null) {
            dismiss();
            notifyDialogListener(true);
        } else {
            notifyDialogListener(false);
        }
    }

    @Override
    public void onLoginCancelled() {

    }

    @Override
    public boolean isLoginContextRunning() {
        return mLoginRunningFlag;
    }

    private void notifyDialogListener(boolean loginSuccess) {
        // Requires arguments carrying DIALOG_CONTEXT. Any value other than "BLOCK" or "COMMENTS"
        // notifies no one.
        String context = getArguments().getString("DIALOG_CONTEXT");
        if ("BLOCK".equals(context)) {
            mListener.onBlockLoginDialogDismiss(loginSuccess);
        } else if ("COMMENTS".equals(context)) {
            mListener.onCommentsLoginDialogDismiss(loginSuccess);
        }
    }
}
