/*
 * Hosts a three-tab panel for profile, settings and info, and reports its open, close and hide
 * phases to the host through SettingsListener. A tab click logs a screen, stores the tab in
 * mSettingsType, swaps the tab image and rebuilds the content area. To do that it calls a child
 * fragment's lifecycle methods directly and inserts the view it returns. While the panel is
 * visible, the window resizes for the keyboard. onStop and onStart undo and redo that together
 * with the open and close callbacks, and mStopped tells onStart whether to redo them. The panel
 * also listens for sign-in from the login tab, and isLoginContextRunning reports whether the
 * profile tab is active.
 */
package com.prinodex.policeone.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prinodex.policeone.R;
import com.prinodex.policeone.data.UIConfig;
import com.prinodex.policeone.data.UserInfo;
import com.prinodex.policeone.gtm.ContainerHolderSingleton;

public class PreferencesFragment extends Fragment implements UserInfo.LoginListener {
    private ViewGroup mContainer;
    private LayoutInflater mInflater;
    private FrameLayout mSettingsLayout;
    /**
     * Tab shown when the view is built. It starts at PROFILE and, as a field, lasts across view
     * recreation, so the last chosen tab comes back.
     */
    private SettingsType mSettingsType = SettingsType.PROFILE;
    /**
     * Child fragments are never added through a FragmentManager. They are created on first use and
     * then reused, and their onAttach, onCreateView and onActivityCreated are called by hand.
     */
    private SettingsFragment mSettingsFragment;
    private InfoFragment mInfoFragment;
    private SettingsListener mListener;
    private LoginFragment mLoginFragment;
    private boolean mLoginRunningFlag;
    /**
     * Set in onStop only when the fragment is not being removed, so that onStart knows to send
     * onSettingsOpen again.
     */
    private boolean mStopped;

    /**
     * The host activity must implement SettingsListener, or attaching fails with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (SettingsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SettingsListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Pairs with onSettingsClose in onStop, so the host sees exactly one open and one close
        // per view cycle; a stop that leaves the panel in place is paired again in onStart.
        mListener.onSettingsOpen();
        // Kept so the tab methods can build child views later with the same inflater and parent.
        mInflater = inflater;
        mContainer = container;
        return inflater.inflate(R.layout.fragment_preferences, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Lets the keyboard resize the window while settings are open. onStop restores
        // ADJUST_NOTHING, and onStart resizes again.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mSettingsLayout = getView().findViewById(R.id.settings_container);

        showTabImageByType(mSettingsType);

        getView().findViewById(R.id.profile_button).setOnClickListener(view -> {
            ContainerHolderSingleton.pushOpenScreen(getActivity(), "Profile View");
            mSettingsType = SettingsType.PROFILE;
            showTabImageByType(mSettingsType);
            showProfileTab();
        });

        getView().findViewById(R.id.settings_button).setOnClickListener(view -> {
            ContainerHolderSingleton.pushOpenScreen(getActivity(), "Settings View");
            mSettingsType = SettingsType.SETTINGS;
            showTabImageByType(mSettingsType);
            showSettingsTab();
        });

        getView().findViewById(R.id.info_button).setOnClickListener(view -> {
            ContainerHolderSingleton.pushOpenScreen(getActivity(), "Info View");
            mSettingsType = SettingsType.INFO;
            showTabImageByType(mSettingsType);
            showInfoTab();
        });

        // Fills the content area for the remembered tab, matching the image set above.
        showTab(mSettingsType);
    }

    /**
     * Shown again after a stop that did not remove it, the panel gives back what onStop took.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mStopped) {
            mStopped = false;
            mListener.onSettingsOpen();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The login flag comes back only if the profile tab is current, as showProfileTab
            // would have set it.
            mLoginRunningFlag = mSettingsType == SettingsType.PROFILE;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // isRemoving is true when the fragment is being taken out, and then no reopen follows.
        mStopped = !isRemoving();
        mListener.onSettingsClose();
        mLoginRunningFlag = false;

        // Hides the keyboard before the soft input mode goes back to ADJUST_NOTHING.
        UIConfig.hideVirtualKeyboard(getActivity());

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Slides in from the right on enter and out to the right on exit. onSettingsHide is sent only
     * when the exit animation ends, after the panel has left the screen.
     */
    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        Animator animator;
        if (enter) {
            animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_in_right);
        } else {
            animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_out_right);
        }

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!enter) {
                    mListener.onSettingsHide();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        return animator;
    }

    @Override
    public void onUserLogin(String authToken) {
        // A null token is not reported as a sign-in, but the keyboard is hidden either way.
        if (authToken != null) {
            // Sign-in is logged with the user id from UserInfo and the fixed label "default".
            ContainerHolderSingleton.pushSignIn(getActivity(), UserInfo.getInstance().getUserId(), "default");
        }

        UIConfig.hideVirtualKeyboard(getActivity());
    }

    @Override
    public void onLoginCancelled() {
    }

    /**
     * Returns the flag that showProfileTab and onStart set and onStop clears.
     */
    @Override
    public boolean isLoginContextRunning() {
        return mLoginRunningFlag;
    }

    public interface SettingsListener {
        public void onSettingsOpen();

        public void onSettingsClose();

        public void onSettingsHide();
    }

    private enum SettingsType {
        PROFILE, SETTINGS, INFO
    }

    /**
     * Dispatches to the builder for the given tab; each builder replaces all views in the content
     * area.
     */
    private void showTab(SettingsType type) {
        switch (type) {
            case PROFILE:
                showProfileTab();
                break;
            case SETTINGS:
                showSettingsTab();
                break;
            case INFO:
                showInfoTab();
                break;
        }
    }

    private void showProfileTab() {
        if (mLoginFragment == null) {
            mLoginFragment = new LoginFragment();
        }

        // Reported through isLoginContextRunning while the profile tab has been shown. It is
        // cleared only in onStop, and onStart sets it again while the profile tab shows.
        mLoginRunningFlag = true;
        // Order matters: attach first, then add the child's view to the emptied frame, then
        // onActivityCreated once that view exists. The parent container is passed only for
        // inflation; the view goes into mSettingsLayout.
        mLoginFragment.onAttach(getActivity());
        mLoginFragment.setLoginListener(this);
        mSettingsLayout.removeAllViews();
        mSettingsLayout.addView(mLoginFragment.onCreateView(mInflater, mContainer, null));
        mLoginFragment.onActivityCreated(null);
    }

    private void showSettingsTab() {
        if (mSettingsFragment == null) {
            mSettingsFragment = new SettingsFragment();
        }

        // SettingsFragment finds its switch in the view made by onCreateView, so onActivityCreated
        // must come after that call.
        mSettingsFragment.onAttach(getActivity());
        mSettingsLayout.removeAllViews();
        mSettingsLayout.addView(mSettingsFragment.onCreateView(mInflater, mContainer, null));
        mSettingsFragment.onActivityCreated(null);
    }

    private void showInfoTab() {
        if (mInfoFragment == null) {
            mInfoFragment = new InfoFragment();
        }

        mInfoFragment.onAttach(getActivity());
        mSettingsLayout.removeAllViews();
        mSettingsLayout.addView(mInfoFragment.onCreateView(mInflater, mContainer, null));
        mInfoFragment.onActivityCreated(null);
    }

    /**
     * Sets the tab strip image that marks the selected tab.
     */
    private void showTabImageByType(SettingsType type) {
        ImageView tabImage = getView().findViewById(R.id.tab_image);
        switch (type) {
            case PROFILE:
                tabImage.setImageResource(R.drawable.settings_tab_profile);
                break;
            case SETTINGS:
                tabImage.setImageResource(R.drawable.settings_tab_settings);
                break;
            case INFO:
                tabImage.setImageResource(R.drawable.settings_tab_info);
                break;
        }
    }
}
