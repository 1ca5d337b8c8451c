package com.prinodex.policeone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.prinodex.policeone.activity.MainActivity;
import com.prinodex.policeone.data.Configuration;
import com.prinodex.policeone.data.UserInfo;
import com.prinodex.policeone.data.block.FeedBlock;
import com.prinodex.policeone.fragment.NewsListFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;

/**
 * Starts the replacement server before any app class reads its settings, launches MainActivity as
 * the launcher does, and lets the main looper and the app's background loads run. Test classes
 * extend it, so the server is up before a test touches the app.
 */
public abstract class TestSupport {
    public static final ContentServer SERVER;

    static {
        try {
            SERVER = ContentServer.start();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    protected TestSupport() {
    }

    /** Each test starts signed out. */
    @Before
    public void startSignedOut() {
        UserInfo.getInstance().clear(RuntimeEnvironment.getApplication());
    }

    /** Each test leaves the server up and the brand P1. */
    @After
    public void restoreServerAndBrand() {
        SERVER.setOutage(false);
        Configuration.CURRENT_CONFIG = Configuration.AppType.P1;
    }

    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = launch(launcherIntent());
        waitFor(() -> shownList(controller.get()) != null);
        return controller;
    }

    /** The intent the launcher starts the app with. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.prinodex.policeone", MainActivity.class.getName());
    }

    /** Sends the app to the background and brings it back, as the home key and recents do. */
    public static void leaveAndReturn(ActivityController<?> controller) {
        controller.pause().stop();
        controller.restart().resume();
    }

    /** Starts MainActivity with this intent and waits until the launch sign-in has finished. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.app_content_layout).getVisibility() == View.VISIBLE);
        return controller;
    }

    /** The list in the main container, once its rows have arrived. */
    public static ListView shownList(MainActivity activity) {
        View container = activity.findViewById(R.id.container);
        ListView list = container == null ? null : (ListView) container.findViewById(R.id.list);
        return list != null && list.getVisibility() == View.VISIBLE && list.getAdapter() != null ? list : null;
    }

    /** Clicks a view and lets what it starts run, animations included. */
    public static void click(View view) {
        view.performClick();
        settle();
    }

    /** Runs the main looper for a second of its clock, and what background work posts to it. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep();
        }
    }

    public static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    public static Fragment sideFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.side_menu_container);
    }

    /** Opens the side menu, picks a row and waits for its list. */
    public static ListView openCategory(MainActivity activity, int menuItemId, FeedBlock.Type type) {
        click(activity.findViewById(R.id.side_panel_button));
        click(activity.findViewById(menuItemId));
        waitFor(() -> shownList(activity) != null && shownType(activity) == type);
        return shownList(activity);
    }

    public static FeedBlock.Type shownType(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment instanceof NewsListFragment ? ((NewsListFragment) fragment).getNewsType() : null;
    }

    /** The rows of a list, without its header and footer. */
    public static List<FeedBlock> rows(ListView list) {
        List<FeedBlock> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FeedBlock) {
                rows.add((FeedBlock) item);
            }
        }
        return rows;
    }

    /** Clicks the row that shows the block with this title and lets what it starts run. */
    public static void clickRow(ListView list, String title) {
        pressRow(list, title);
        settle();
    }

    /** Clicks the row that shows the block with this title. */
    public static void pressRow(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FeedBlock && title.equals(((FeedBlock) item).getTitle())) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("No row " + title);
    }

    /** Opens the settings panel, signs in there as this user, and closes it again. */
    public static void signInOnProfile(MainActivity activity, String user, String password) {
        click(activity.findViewById(R.id.settings_menu_button));
        if (UserInfo.getInstance().getUserName() != null) {
            click(activity.findViewById(R.id.login_button));
        }
        signIn(activity, user, password, false);
        click(activity.findViewById(R.id.settings_menu_button));
    }

    /** Signs in on the Profile tab and waits for the answer. */
    public static void signIn(MainActivity activity, String user, String password, boolean remember) {
        ((CheckBox) activity.findViewById(R.id.login_checkbox)).setChecked(remember);
        signIn(activity.findViewById(R.id.login_input_layout).getRootView(), user, password);
    }

    public static void signIn(View form, String user, String password) {
        ((EditText) form.findViewById(R.id.username_edit_text)).setText(user);
        ((EditText) form.findViewById(R.id.password_edit_text)).setText(password);
        View progress = form.findViewById(R.id.loginProgressBar);
        form.findViewById(R.id.login_button).performClick();
        waitFor(() -> progress.getVisibility() == View.GONE);
        settle();
    }

    /** Installs an app that takes shared text. */
    public static ComponentName installShareApp(Activity activity) {
        ComponentName app = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
        return app;
    }

    /** What the web view was last given to show. */
    public static String html(WebView web) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

    /** Picks the first app of the share dialog and returns what it was started with. */
    public static Intent chooseFirstApp(MainActivity activity) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.share_text_string), shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(0);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared;
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
