/*
 * Hosts the whole app in one screen: a main container holds a news list, and a side container
 * stacks the menu, settings, article details or comments on the back stack. Nothing is shown until
 * the Tag Manager container callback arrives. That callback checks Play Services, builds the list
 * cache and starts the session check in UserInfo. The session check ends in onUserLogin, which
 * places the home list, shows the ads and replays the launch intent. Boolean flags and
 * mCurrentBlock carry state between these asynchronous callbacks and across recreation, and
 * mCurrentBlock holds the block that was waiting for a login.
 */
package com.prinodex.policeone.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.google.gson.Gson;
import com.prinodex.policeone.R;
import com.prinodex.policeone.data.Configuration;
import com.prinodex.policeone.data.UIConfig;
import com.prinodex.policeone.data.UserInfo;
import com.prinodex.policeone.data.block.Article;
import com.prinodex.policeone.data.block.FeedBlock;
import com.prinodex.policeone.data.block.Product;
import com.prinodex.policeone.fragment.LoginDialogFragment;
import com.prinodex.policeone.fragment.NewsCommentsFragment;
import com.prinodex.policeone.fragment.NewsDetailsFragment;
import com.prinodex.policeone.fragment.NewsListFragment;
import com.prinodex.policeone.fragment.PreferencesFragment;
import com.prinodex.policeone.fragment.SideMenuFragment;
import com.prinodex.policeone.gtm.ContainerHolderSingleton;
import com.prinodex.policeone.interfaces.RefreshContent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implements every fragment listener plus UserInfo.LoginListener, so fragments and the login flow
 * report back here and this class does all container switching.
 */
public class MainActivity extends AppCompatActivity implements
        SideMenuFragment.SideMenuListener,
        PreferencesFragment.SettingsListener,
        NewsListFragment.FeedListListener,
        NewsDetailsFragment.BlockDetailsListener,
        NewsCommentsFragment.CommentsFragmentListener,
        LoginDialogFragment.OnLoginDialogDismissListener,
        UserInfo.LoginListener {

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate: the first two hold
     * mCurrentBlock's type id and its Gson JSON, and the third holds whether login had finished.
     */
    private static final String EXTRA_CURRENT_BLOCK_TYPE_STATE = "activityBlockTypeState";
    private static final String EXTRA_CURRENT_BLOCK_STATE = "activityBlockState";
    private static final String EXTRA_ACTIVITY_RECREATED_FLAG = "activityRecreatedFlag";


    /**
     * One cached list per feed type, so switching categories reuses an instance. It is created in
     * startMainActivity, so it stays null until the container callback has succeeded.
     */
    private Map<FeedBlock.Type, NewsListFragment> newsFragmentMap;
    /**
     * These fragment references are created lazily on first use and then reused; after recreation
     * onUserLogin re-binds the one found in the side container.
     */
    private NewsDetailsFragment mNewsDetailsFragment;
    private NewsCommentsFragment mNewsCommentsFragment;
    private SideMenuFragment mSideMenuFragment;
    private PreferencesFragment mPreferencesFragment;
    private LoginDialogFragment mLoginDialogFragment;

    /**
     * Set when the logo is pressed while comments are open; onCommentHide then navigates home once
     * and clears it.
     */
    private boolean isCommentCloseFlag;
    /**
     * Reported to UserInfo through isLoginContextRunning; onDestroy sets it false and
     * startMainActivity sets it true again.
     */
    private boolean isRunningFlag = true;
    private boolean isActivityRecreatedFlag;
    /**
     * Set by onLoginCancelled and onDestroy. While set, notification handling, details and
     * back-stack clearing are skipped, and the next onStart clears it and restarts the session
     * check.
     */
    private boolean isLoginCancelled;
    /**
     * False until onUserLogin runs; until then a notification intent is only stored, not opened.
     */
    private boolean isLoginFinished;

    /**
     * The block a login dialog was opened for, replayed after a successful login and persisted
     * across recreation as JSON.
     */
    private FeedBlock mCurrentBlock;


// ====================================================================================
// LifeCycle methods
// ====================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Reset on every create; only a saved bundle whose flag is true marks this instance as
        // recreated.
        isActivityRecreatedFlag = false;

        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(EXTRA_ACTIVITY_RECREATED_FLAG)) {
                isActivityRecreatedFlag = true;
            }

            //retain block state
            mCurrentBlock = NewsDetailsFragment.restoreBlockState(savedInstanceState, EXTRA_CURRENT_BLOCK_TYPE_STATE, EXTRA_CURRENT_BLOCK_STATE);
        }

        //GTM setup
        setUpGoogleTagManager();
    }

    /**
     * Also called from onUserLogin with getIntent(), which is how the launch intent is handled
     * once login completes. Example: id 42 arrives before login, so the intent is stored.
     * onUserLogin then replays it, setIntent(null) runs, and Article 42 opens. A later replay
     * finds a null intent and returns early.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isFinishing() || isLoginCancelled || intent == null) return;

        //notification id extraction
        long notificationArticleId = intent.getLongExtra("id", 0);
        if (notificationArticleId != 0) Log.v("Notification Article", String.valueOf(notificationArticleId));

        if (notificationArticleId != 0) {

            // Clears any open side panel and stacked entries so the article opens over the base
            // list state.
            if (getSupportFragmentManager().findFragmentById(R.id.side_menu_container) != null) {
                restoreInitialFragmentContainerState();
            }

            if (isLoginFinished) {
                setIntent(null);
                onFeedBlockSelected(new Article(notificationArticleId));
            } else {
                setIntent(intent);
            }
        }

    }

    /**
     * A cancelled login, whether from the login flow or from onDestroy, is retried when the screen
     * becomes visible again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (isLoginCancelled) {
            isLoginCancelled = false;
            checkUserAuth();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a Play Services error dialog can reappear each time the screen
        // returns.
        checkPlayServices();
    }

    @Override
    protected void onDestroy() {
        isRunningFlag = false;
        // Marks login cancelled so late asynchronous callbacks, such as onUserLogin from the
        // delayed handler, return early on a destroyed instance.
        isLoginCancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Marks the next onCreate as a recreation, so onUserLogin reuses the fragments the
        // FragmentManager restores instead of replacing the container with a new home list.
        // Before the first login has finished there are none, and the next one starts afresh.
        outState.putBoolean(EXTRA_ACTIVITY_RECREATED_FLAG, isLoginFinished);
        super.onSaveInstanceState(outState);
        // Stops any login in progress; the recreated instance restarts authentication through its
        // own container callback.
        UserInfo.getInstance().cancelLoginTask();
        // The type id is stored beside the JSON because the JSON alone is written from the
        // FeedBlock reference; a null block writes neither key.
        if (mCurrentBlock != null) {
            Gson gson = new Gson();
            String blockState = gson.toJson(mCurrentBlock);
            outState.putInt(EXTRA_CURRENT_BLOCK_TYPE_STATE, mCurrentBlock.getType().getId());
            outState.putString(EXTRA_CURRENT_BLOCK_STATE, blockState);
        }
    }

// ====================================================================================
// LOGIN methods
// ====================================================================================

    @Override
    public void onUserLogin(String authToken) {
        // Drops results that arrive after the activity is finishing, destroyed or cancelled.
        if (isFinishing() || isLoginCancelled) return;

        isLoginFinished = true;
        // On recreation the FragmentManager has already restored the fragments, so only the field
        // references and the ad visibility are rebuilt; adding a new home list would duplicate
        // them.
        if (isActivityRecreatedFlag) {
            Fragment newsListFragment = getSupportFragmentManager().findFragmentById(R.id.container);
            Fragment sideFragment = getSupportFragmentManager().findFragmentById(R.id.side_menu_container);

            // With both containers filled, the side fragment is adopted into its matching field
            // and HOME ads are shown whatever the list type is.
            if (newsListFragment != null && sideFragment != null) {

                if (sideFragment instanceof NewsDetailsFragment) {
                    mNewsDetailsFragment = (NewsDetailsFragment) sideFragment;
                } else if (sideFragment instanceof SideMenuFragment) {
                    mSideMenuFragment = (SideMenuFragment) sideFragment;
                } else if (sideFragment instanceof PreferencesFragment) {
                    mPreferencesFragment = (PreferencesFragment) sideFragment;
                }
                showAdBlockByType(FeedBlock.Type.HOME);
            } else if ((newsListFragment != null && newsListFragment instanceof NewsListFragment)) {
                NewsListFragment nFragment = (NewsListFragment) newsListFragment;
                newsFragmentMap.put(nFragment.getNewsType(), nFragment);
                showAdBlockByType(nFragment.getNewsType());
            }
        } else {
            //init and cache home fragment
            NewsListFragment homeFragment = NewsListFragment.newInstance(FeedBlock.Type.HOME);
            newsFragmentMap.put(FeedBlock.Type.HOME, homeFragment);
            //show ads for feed list
            showAdBlockByType(FeedBlock.Type.HOME);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out,
                    android.R.animator.fade_in, android.R.animator.fade_out);
            transaction.replace(R.id.container, homeFragment, "NEWS_LIST");
            // State loss is allowed because this runs from an asynchronous callback, possibly
            // after the state was saved. The pending transaction is run at once so the container
            // is filled before the intent replay below.
            transaction.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }

        // Replays the launch or stored notification intent now that isLoginFinished is true.
        onNewIntent(getIntent());
        //show bottom ad block
        FrameLayout adBlock = findViewById(R.id.ad_bottom_layout);
        // The bottom banner is inserted on each login result, and insertAdBlock replaces any
        // previous view.
        insertAdBlock(Configuration.AD_320x50_ID, adBlock);

        ViewGroup mainWrapper = findViewById(R.id.app_content_layout);
        ViewGroup logoWrapper = findViewById(R.id.launch_logo_layout);
        // Ends the launch screen that checkUserAuth showed.
        logoWrapper.setVisibility(View.GONE);
        mainWrapper.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isLoginContextRunning() {


        // Lets UserInfo skip delivering results once this activity has been destroyed.
        return isRunningFlag;
    }


// ====================================================================================
// Callback methods
// ====================================================================================

    @Override
    public void onLoginCancelled() {
        isLoginCancelled = true;
    }

    @Override
    public void onMenuSelected(FeedBlock.Type category) {
        // Pops the menu's back-stack entry first; a null category only closes the menu.
        getSupportFragmentManager().popBackStack();
        if (category != null) {
            showNewsListFragment(category);
        }
    }


    // ====================================================================================
// OTHER methods
// ====================================================================================
    @Override
    public void onBackPressed() {
        // While the details fragment plays video full screen, back only leaves full screen instead
        // of popping the stack.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.side_menu_container);
        if (fragment != null && fragment.isVisible() && fragment instanceof NewsDetailsFragment) {
            NewsDetailsFragment nFragment = (NewsDetailsFragment) fragment;
            if (nFragment.isVideoFullScreenView()) {
                nFragment.closeFullScreenVideo();
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Shows the cached list for a type, creating and caching it on first request, and sets the ad
     * blocks for that type.
     */
    public void showNewsListFragment(FeedBlock.Type type) {
        Fragment currentNewsListFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        NewsListFragment targetNewsListFragment = newsFragmentMap.get(type);

        if (targetNewsListFragment == null) {
            targetNewsListFragment = NewsListFragment.newInstance(type);
            newsFragmentMap.put(type, targetNewsListFragment);
        }

        showAdBlockByType(type);

        Fragment sideFragment = getSupportFragmentManager().findFragmentById(R.id.side_menu_container);
        // If the main container holds something other than a list, such as after details removed
        // it, or the side panel is occupied, the whole back stack is popped first.
        if (!(currentNewsListFragment instanceof NewsListFragment) || sideFragment != null) {
            restoreInitialFragmentContainerState();
        }

        // Skips the replace when the target list is already on screen, so tapping the current
        // category does not rebuild it.
        if (!targetNewsListFragment.isVisible()) {
            transaction.replace(R.id.container, targetNewsListFragment, "NEWS_LIST");
            transaction.commit();
        }

    }

    @Override
    public void onMenuOpen() {
        ImageView panelButton = findViewById(R.id.side_panel_button);
        if (panelButton != null) {
            panelButton.setImageResource(R.drawable.menu_button_selected);
        }

    }

    @Override
    public void onMenuClose() {
        ImageView panelButton = findViewById(R.id.side_panel_button);
        if (panelButton != null) {
            panelButton.setImageResource(R.drawable.menu_button_style);
        }
    }

    /**
     * Removes the menu fragment and pops its back-stack entry, then runs both at once so the side
     * container is empty on return.
     */
    @Override
    public void onMenuHide() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(mSideMenuFragment);
        getSupportFragmentManager().popBackStack();
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Access rule: a block with level above 0 asks an anonymous user to log in, and a logged-in
     * user below the block's level is refused. Example: block level 2, anonymous user: login
     * dialog; user level 1: denied; user level 2: details. A null block falls through to
     * showNewsDetailsFragment, which ignores it.
     */
    @Override
    public void onFeedBlockSelected(FeedBlock block) {
        UserInfo userInfo = UserInfo.getInstance();
            if (block != null
                    && block.getSecurityLevel() > 0
                    && userInfo.getUserName() == null) {
                showLoginDialog("BLOCK", block);
                return;
            } else if (block != null
                    && userInfo.getUserName() != null
                    && userInfo.getSecurityLevel() < block.getSecurityLevel()) {
                showAccessDeniedDialog(getString(R.string.permission_read_denied_string));
                return;
            }
        //try show details
        showNewsDetailsFragment(block);
    }

    /**
     * Routes by block type: video opens the player activity, product opens the shared URL
     * externally, and every other type opens in the details fragment.
     */
    private void showNewsDetailsFragment(FeedBlock block) {
        if (isFinishing() || isLoginCancelled || block == null) return;

        if (mNewsDetailsFragment == null) mNewsDetailsFragment = new NewsDetailsFragment();

        if (block.getType() == FeedBlock.Type.VIDEO || block.getType() == FeedBlock.Type.POPVIDEO) {
            ContainerHolderSingleton.pushVideoPlay(this, block.getTitle());
            Intent videoIntent = new Intent(this, VideoPlayerActivity.class);
            // Only the block id is passed; the player activity receives nothing else.
            videoIntent.putExtra("VIDEO_BLOCK_ID", block.getId());
            startActivity(videoIntent);
        } else if (block.getType() == FeedBlock.Type.PRODUCT) {
            ContainerHolderSingleton.pushProductClick(this, block.getTitle(),
                    ((Product) block).getSponsorName());
            // A device with no app able to open the URL gets an error dialog instead of a crash.
            try {
                Intent browserintent = new Intent(Intent.ACTION_VIEW, Uri.parse(block.getSharedUrl()));
                startActivity(browserintent);
            } catch (ActivityNotFoundException e) {
                showAccessDeniedDialog(getString(R.string.external_link_error_string));
            }
        } else {
            // Clears the previous article so the reused fragment does not show old content while
            // the new block loads.
            mNewsDetailsFragment.clearBlockDetails();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
                    R.animator.slide_in_left, R.animator.slide_out_right);
            // The list is removed and details take the side container in one transaction; the
            // back-stack entry makes back restore the list.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment != null) {
                transaction.remove(fragment);
            }
            if (isFinishing()) return;
            transaction.replace(R.id.side_menu_container, mNewsDetailsFragment);
            transaction.addToBackStack("NEWS_LIST_FRAGMENT");
            transaction.commitAllowingStateLoss();
            // Runs the transaction at once so the fragment is attached before showBlockDetails is
            // called on it.
            getSupportFragmentManager().executePendingTransactions();
            mNewsDetailsFragment.showBlockDetails(block);
        }
    }

    @Override
    public void onCommentSelected(FeedBlock block) {
        UserInfo userInfo = UserInfo.getInstance();

        // The login check comes before the null check, so an anonymous user gets the dialog even
        // for a null block.
        if (userInfo.getUserName()== null) {
            showLoginDialog("COMMENTS", block);
            return;
        }

        if (block == null) return;
        if (mNewsCommentsFragment == null) mNewsCommentsFragment = new NewsCommentsFragment();
        isCommentCloseFlag = false;
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.side_menu_container);

        // Acts as a toggle: comments are added over the side container, or popped if they are
        // already on top.
        if (!(currentFragment instanceof NewsCommentsFragment)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.side_menu_container, mNewsCommentsFragment);
            transaction.addToBackStack(null);
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
            mNewsCommentsFragment.showComments(block);
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCommentHide() {
        // Only a close started by the logo button navigates home; other closes leave the view
        // alone.
        if (isCommentCloseFlag) {
            isCommentCloseFlag = false;
            showNewsListFragment(FeedBlock.Type.HOME);
        }
    }

    @Override
    public void onSettingsOpen() {
        ImageView settingsButton = findViewById(R.id.settings_menu_button);
        if (settingsButton != null) {
            settingsButton.setImageResource(R.drawable.settings_button_selected);

        }
    }

    @Override
    public void onSettingsHide() {
        // Hiding and closing settings both just reset the button image.
        onSettingsClose();
    }

    @Override
    public void onSettingsClose() {
        ImageView settingsButton = findViewById(R.id.settings_menu_button);
        if (settingsButton != null) {
            settingsButton.setImageResource(R.drawable.settings_button_style);
        }
    }

    @Override
    public void onBlockLoginDialogDismiss(boolean isSuccess) {
        // After a successful login the saved block is opened again through onFeedBlockSelected, so
        // the level check now runs for the logged-in user.
        if (isSuccess) {
            ContainerHolderSingleton.pushSignIn(this, UserInfo.getInstance().getUserId(), "secure");
            onFeedBlockSelected(mCurrentBlock);
        }
    }

    @Override
    public void onCommentsLoginDialogDismiss(boolean isSuccess) {
        // Replays the comment request that opened the dialog, now with a user name set.
        if (isSuccess) {
            ContainerHolderSingleton.pushSignIn(this, UserInfo.getInstance().getUserId(), "comment");

            onCommentSelected(mCurrentBlock);
        }
    }

    @Override
    public void onFeedListLoadError() {
        // All three load errors show the same connection error dialog.
        showAccessDeniedDialog(getString(R.string.connection_error_string));
    }

    @Override
    public void onBlockDetailsLoadError() {
        showAccessDeniedDialog(getString(R.string.connection_error_string));
    }

    @Override
    public void onCommentsLoadError() {
        showAccessDeniedDialog(getString(R.string.connection_error_string));
    }


    @Override
    public void onCommentSubmitError() {
        showAccessDeniedDialog(getString(R.string.permission_comment_denied_string));

    }

    /**
     * Static so callers with any Context can show a one-button message; OK just cancels the
     * dialog.
     */
    public static void showSimpleDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

// ====================================================================================
// UI util methods
// ====================================================================================

    private void startMainActivity() {
        // Called only from the container callback after a successful load, so every view and
        // listener is set up once the container is ready.
        findViewById(R.id.root).setVisibility(View.VISIBLE);
        isRunningFlag = true;
        //set launcher background color
        findViewById(R.id.launch_logo_layout).setBackgroundColor(UIConfig.getLauncherBackgroundColor(this));
        // Without usable Play Services it stops here: no list cache, no session check and no
        // button listeners, and the launch screen stays up.
        boolean isPlayServicesState = checkPlayServices();
        if (!isPlayServicesState) {
            showAccessDeniedDialog(getString(R.string.error_googleplayservices_string));
            return;
        }
        //init news fragment store
        newsFragmentMap = new HashMap<>();
        //show logo and check the user session
        checkUserAuth();
        //ui elements action init
        findViewById(R.id.app_logo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With comments open the logo closes them and sets the flag so onCommentHide goes
                // home; otherwise it shows the home list directly.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.side_menu_container);
                if (fragment != null && fragment instanceof NewsCommentsFragment) {
                    isCommentCloseFlag = true;
                    NewsCommentsFragment sideFragment = (NewsCommentsFragment) fragment;
                    sideFragment.hidePage(true);
                } else {
                    showNewsListFragment(FeedBlock.Type.HOME);
                }
            }
        });

        findViewById(R.id.refresh_menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshes the main list when the side panel is empty or hidden, and otherwise
                // the side fragment, if it supports refreshing.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                Fragment sideFragment = getSupportFragmentManager().findFragmentById(R.id.side_menu_container);

                if (fragment instanceof RefreshContent && (sideFragment == null || !sideFragment.isVisible())) {
                    RefreshContent refreshFragment = (RefreshContent) fragment;
                    refreshFragment.refresh();
                } else if (sideFragment instanceof RefreshContent) {
                    RefreshContent refreshContent = (RefreshContent) sideFragment;
                    refreshContent.refresh();
                }
            }
        });

        ImageView preferencesButton = findViewById(R.id.settings_menu_button);
        preferencesButton.setOnClickListener(v -> {
            // Settings button toggle: an open menu is popped first, so menu and settings never
            // stack on each other, and a second press pops settings.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.side_menu_container);
            if (mPreferencesFragment == null) mPreferencesFragment = new PreferencesFragment();

            if (!(fragment instanceof PreferencesFragment)) {
                if (fragment instanceof SideMenuFragment) {
                    getSupportFragmentManager().popBackStack();
                }

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.side_menu_container, mPreferencesFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                getSupportFragmentManager().executePendingTransactions();
            } else {
                getSupportFragmentManager().popBackStack();
            }

        });

        ImageView menuButton = findViewById(R.id.side_panel_button);
        menuButton.setOnClickListener(v -> {
            // Menu button toggle, the mirror of the settings button; a second press asks the menu
            // to hide itself, which ends in onMenuHide.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.side_menu_container);
            if (mSideMenuFragment == null) mSideMenuFragment = new SideMenuFragment();

            if (!(fragment instanceof SideMenuFragment)) {
                if (fragment instanceof PreferencesFragment) {
                    getSupportFragmentManager().popBackStack();
                }

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.side_menu_container, mSideMenuFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                getSupportFragmentManager().executePendingTransactions();
            } else {
                mSideMenuFragment.hideMenu();
            }
        });
    }

    /**
     * Remembers the block for the replay after login and records which flow asked, "BLOCK" or
     * "COMMENTS", in the reused dialog's arguments.
     */
    private void showLoginDialog(String dialogType, FeedBlock block) {
        if (mLoginDialogFragment == null) mLoginDialogFragment = new LoginDialogFragment();
        mCurrentBlock = block;
        // The dialog instance is reused, so existing arguments are updated in place rather than
        // set again.
        if (mLoginDialogFragment.getArguments() == null) {
            Bundle args = new Bundle();
            args.putString("DIALOG_CONTEXT", dialogType);
            mLoginDialogFragment.setArguments(args);
        } else {
            mLoginDialogFragment.getArguments().putString("DIALOG_CONTEXT", dialogType);
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Any dialog already shown under the tag is removed in the same transaction, so only one
        // login dialog is ever on screen.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("login_dialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        // The dialog joins the back stack, so popping the stack also dismisses it.
        fragmentTransaction.addToBackStack(null);
        mLoginDialogFragment.show(fragmentTransaction, "login_dialog");
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Every error and refusal message goes through here; nothing is shown while the activity is
     * finishing.
     */
    private void showAccessDeniedDialog(String errorMessage) {
        if (isFinishing()) return;
        showSimpleDialog(this, errorMessage);
    }

    /**
     * Hides the content and shows the launch logo until onUserLogin swaps them back. A saved
     * profile starts a server login whose result arrives through the listener.
     */
    private void checkUserAuth() {
        ViewGroup mainWrapper = findViewById(R.id.app_content_layout);
        ViewGroup logoWrapper = findViewById(R.id.launch_logo_layout);
        mainWrapper.setVisibility(View.INVISIBLE);
        logoWrapper.setVisibility(View.VISIBLE);
        UserInfo userInfo = UserInfo.getInstance();
        userInfo.load(this);
        if (userInfo.isLoggedIn()) {
            userInfo.setLoginListener(this);
            userInfo.processLogin(this);
        } else {
            //no cached user profile: continue without login
            Handler handler = new Handler();
            // With no saved session the same onUserLogin path runs with a null token after 800 ms,
            // and the logo stays visible until then.
            handler.postDelayed(() -> onUserLogin(null), 800);
        }
    }

    /**
     * Returns true only on SUCCESS. A resolvable error shows the platform's fix dialog; any other
     * error closes the activity.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleServiceAvailability = GoogleApiAvailability.getInstance();
        int status = googleServiceAvailability.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (googleServiceAvailability.isUserResolvableError(status)) {
                googleServiceAvailability.getErrorDialog(this, status, 9000).show();
            } else {
                Log.i("GCM Error", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Loads the Tag Manager container, preferring a saved or network copy over the bundled
     * default, and waits up to 2 seconds for the result. The callback is the only entry point to
     * startMainActivity.
     */
    private void setUpGoogleTagManager() {
        TagManager tagManager = TagManager.getInstance(this);

        PendingResult<ContainerHolder> pending = tagManager.loadContainerPreferNonDefault(Configuration.GOOGLETAG_ID,
                R.raw.gtm_default_container);

        pending.setResultCallback(containerHolder -> {
            // An instance destroyed meanwhile (for example rotated away) is left alone; its
            // successor loads the container again.
            if (isDestroyed()) return;
            // Handle the result.
            ContainerHolderSingleton.setContainerHolder(containerHolder);
            // The holder is stored even when loading failed; on failure an error dialog is shown
            // and the main UI is never started.
            if (!containerHolder.getStatus().isSuccess()) {
                Log.e("GTM", "failure loading container");
                showAccessDeniedDialog(getString(R.string.connection_error_string));
                return;
            }
            startMainActivity();
        }, 2, TimeUnit.SECONDS);
    }

    /**
     * Pops every back-stack entry synchronously, leaving only the main container's list; after a
     * cancelled login it does nothing.
     */
    private void restoreInitialFragmentContainerState() {
        if (!isLoginCancelled) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Each call builds a new banner view and loads a request before attaching it. removeAllViews
     * makes the new view replace any earlier banner in the layout.
     */
    private void insertAdBlock(String blockId, FrameLayout blockLayout) {
        //show ad block
        PublisherAdView publisherAdView = new PublisherAdView(this);
        publisherAdView.setAdUnitId("/AD_NETWORK_CODE/" + blockId);
        publisherAdView.setAdSizes(AdSize.BANNER);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                .build();
        publisherAdView.loadAd(adRequest);
        blockLayout.removeAllViews();
        blockLayout.addView(publisherAdView);
        publisherAdView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                // An opened ad is recorded only while a list is in the main container, labelled
                // with the list type's string plus " List View".
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment instanceof NewsListFragment) {
                    //ad click event
                    try {
                        NewsListFragment newsListFragment = (NewsListFragment) fragment;
                        String label = newsListFragment.getNewsType().toString() + " List View";
                        ContainerHolderSingleton.pushAdClick(MainActivity.this, label);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                super.onAdOpened();
            }
        });
    }

    /**
     * PRODUCT shows no ad, SAFETY shows only the safety banner, and every other type shows only
     * the bottom banner.
     */
    private void showAdBlockByType(FeedBlock.Type blockType) {
        if (blockType == FeedBlock.Type.PRODUCT) {
            setAdBlockVisibility(false);
            setSafetyAdBlockVisibility(false);
        } else if (blockType == FeedBlock.Type.SAFETY) {
            setAdBlockVisibility(false);
            setSafetyAdBlockVisibility(true);
        } else {
            setAdBlockVisibility(true);
            setSafetyAdBlockVisibility(false);
        }
    }

    private void setAdBlockVisibility(boolean isVisible) {
        FrameLayout bottomAd = findViewById(R.id.ad_bottom_layout);
        // GONE rather than INVISIBLE, so a hidden banner takes no layout space.
        bottomAd.setVisibility((isVisible) ? View.VISIBLE : View.GONE);
    }

    private void setSafetyAdBlockVisibility(boolean isVisible) {
        //safety ad block exists only in the FR1 configuration
        if (Configuration.CURRENT_CONFIG == Configuration.AppType.FR1) {
            FrameLayout bottomSafetyAd = findViewById(R.id.ad_bottom_layout_safety);
            // The safety banner is inserted only the first time, when the layout is still empty,
            // and is only shown or hidden afterwards.
            if (bottomSafetyAd.getChildCount() == 0) {
                insertAdBlock(Configuration.AD_ARTICLE_ID, bottomSafetyAd);
            }
            bottomSafetyAd.setVisibility((isVisible) ? View.VISIBLE : View.GONE);
        }
    }
}
