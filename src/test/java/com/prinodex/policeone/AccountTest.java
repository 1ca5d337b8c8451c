/*
 * Robolectric tests of MainActivity's account and settings flows, driven through TestSupport's
 * helpers against the server held in SERVER. They cover the settings side panel and its three
 * tabs, signing in and out on the Profile tab, and the login error. They also cover staying signed
 * in across launches, rows that need a given security level, signing in again after tokens expire,
 * the inverted notification switch and the brand's info page. Several tests change shared state
 * such as Configuration.CURRENT_CONFIG, the server's tokens or the UserInfo singleton.
 */
package com.prinodex.policeone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.prinodex.policeone.activity.MainActivity;
import com.prinodex.policeone.data.Configuration;
import com.prinodex.policeone.data.UserInfo;
import com.prinodex.policeone.fragment.LoginDialogFragment;
import com.prinodex.policeone.fragment.NewsDetailsFragment;
import com.prinodex.policeone.fragment.PreferencesFragment;
import com.prinodex.policeone.ui.NewsDetailsWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends TestSupport {

    /**
     * Opening settings pushes PreferencesFragment as one back-stack entry, selects the settings
     * icon and leaves the menu icon in its normal style, with the Profile tab first. Each tab
     * button swaps the tab image and shows that tab's view. Pressing the settings icon again
     * removes the side fragment and restores the icon's normal drawable.
     */
    @Test
    public void settingsPanelSwitchesTabsAndCloses() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ImageView settingsButton = activity.findViewById(R.id.settings_menu_button);
        click(activity.findViewById(R.id.side_panel_button));

        click(settingsButton);
        assertTrue(sideFragment(activity) instanceof PreferencesFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(R.drawable.settings_button_selected, shadowOf(settingsButton.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.menu_button_style,
                shadowOf(((ImageView) activity.findViewById(R.id.side_panel_button)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.settings_tab_profile, tabImage(activity));
        assertTrue(activity.findViewById(R.id.login_button).isShown());
        // Back from the background, settings still count as open and the keyboard still resizes.
        leaveAndReturn(controller);
        assertEquals(R.drawable.settings_button_selected, shadowOf(settingsButton.getDrawable()).getCreatedFromResId());
        // Masking with SOFT_INPUT_MASK_ADJUST compares only the adjust bits, so state bits kept in
        // the same field cannot fail the check.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);

        click(activity.findViewById(R.id.settings_button));
        assertEquals(R.drawable.settings_tab_settings, tabImage(activity));
        assertTrue(activity.findViewById(R.id.notifications_switch).isShown());

        click(activity.findViewById(R.id.info_button));
        assertEquals(R.drawable.settings_tab_info, tabImage(activity));
        assertTrue(activity.findViewById(R.id.info_web_view).isShown());

        click(settingsButton);
        assertNull(sideFragment(activity));
        assertEquals(R.drawable.settings_button_style, shadowOf(settingsButton.getDrawable()).getCreatedFromResId());
    }

    /**
     * Signs in with keep-signed-in off. The label then greets the user by name, the account
     * reports security level 3 and the input fields hide. The login button then signs out: it
     * clears the user name and shows the fields again. The forgot-password label starts an
     * activity whose data is Configuration.FORGOTPASS_URL.
     */
    @Test
    public void profileTabSignsInAndOut() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        click(activity.findViewById(R.id.settings_menu_button));

        // Back from the background, the Profile tab still signs in.
        leaveAndReturn(controller);
        signIn(activity, "officer", "badge123", false);
        assertEquals("Welcome: officer", ((TextView) activity.findViewById(R.id.login_label)).getText().toString());
        assertEquals(3, UserInfo.getInstance().getSecurityLevel());
        // Not kept signed in, the password is not stored.
        assertFalse(UserInfo.getAppPreferences(activity).contains("password"));
        assertEquals(View.GONE, activity.findViewById(R.id.login_input_layout).getVisibility());

        click(activity.findViewById(R.id.login_button));
        assertNull(UserInfo.getInstance().getUserName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_input_layout).getVisibility());

        click(activity.findViewById(R.id.login_forgot_password_label));
        assertEquals(Configuration.FORGOTPASS_URL, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void emptyFieldsAndWrongPasswordGiveTheLoginError() {
        MainActivity activity = launch().get();
        click(activity.findViewById(R.id.settings_menu_button));
        TextView label = activity.findViewById(R.id.login_label);

        // An empty field sends nothing: the button never gives way to the progress bar.
        ((EditText) activity.findViewById(R.id.username_edit_text)).setText("officer");
        // Only the user name is filled in, so the password is empty. The progress bar staying GONE
        // shows that no request was started, while the label still shows the error.
        activity.findViewById(R.id.login_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.loginProgressBar).getVisibility());
        assertEquals(activity.getString(R.string.login_incorrect_login_string), label.getText().toString());

        // A wrong password goes to the server and comes back with the same error text, and no user
        // is left signed in.
        signIn(activity, "officer", "wrong", false);
        assertEquals(activity.getString(R.string.login_incorrect_login_string), label.getText().toString());
        assertNull(UserInfo.getInstance().getUserName());
    }

    /**
     * Three launches. The first signs in with keep-signed-in on. The second finds the saved user
     * and signs in again, getting a new token because the first was expired. The third signs out
     * and signs in without keeping, so the launch after it has no user.
     */
    @Test
    public void rememberMeSignsInAgainOnTheNextLaunch() {
        MainActivity first = launch().get();
        click(first.findViewById(R.id.settings_menu_button));
        signIn(first, "deputy", "star456", true);
        String firstToken = UserInfo.getInstance().getAuthToken();

        // The saved token has run out by the next launch, so the saved user signs in again.
        SERVER.expireTokens();
        launch();
        assertEquals("deputy", UserInfo.getInstance().getUserName());
        assertNotEquals(firstToken, UserInfo.getInstance().getAuthToken());

        MainActivity third = launch().get();
        click(third.findViewById(R.id.settings_menu_button));
        click(third.findViewById(R.id.login_button));
        signIn(third, "deputy", "star456", false);
        launch();
        assertNull(UserInfo.getInstance().getUserName());
    }

    @Test
    public void secureRowAsksForASignInOfTheRightLevel() {
        MainActivity activity = launch().get();

        // A secure row opens the dialog tagged login_dialog, and closing it opens no page.
        clickRow(shownList(activity), "Tactical response briefing");
        LoginDialogFragment dialog = loginDialog(activity);
        click(dialog.getView().findViewById(R.id.close_button));
        assertFalse(dialog.isAdded());
        assertNull(sideFragment(activity));

        clickRow(shownList(activity), "Tactical response briefing");
        // This user's level is too low for the row, so the read-denied alert shows and no page
        // opens.
        signIn(loginDialog(activity).getView(), "cadet", "cadet789");
        assertEquals(activity.getString(R.string.permission_read_denied_string), latestAlertMessage());
        assertNull(sideFragment(activity));

        // UserInfo is cleared first, so the next sign-in starts without the previous user.
        UserInfo.getInstance().clear(activity);
        clickRow(shownList(activity), "Tactical response briefing");
        signIn(loginDialog(activity).getView(), "deputy", "star456");
        assertTrue(sideFragment(activity) instanceof NewsDetailsFragment);
        NewsDetailsWebView web = activity.findViewById(R.id.article_web_view);
        waitFor(() -> html(web).contains("Full story of article 1006"));
    }

    /**
     * After the server's tokens expire, a refresh still fills the list with 12 rows and raises no
     * alert. The user keeps the same name but holds a new token, so the refused request led to a
     * new sign-in and a retry.
     */
    @Test
    public void expiredTokenSignsInAgainAndRetriesOnce() {
        MainActivity activity = launch().get();
        signInOnProfile(activity, "officer", "badge123");
        String oldToken = UserInfo.getInstance().getAuthToken();

        SERVER.expireTokens();
        activity.findViewById(R.id.refresh_menu_button).performClick();
        waitFor(() -> shownList(activity) != null && shownList(activity).getVisibility() == View.VISIBLE);
        assertNull(latestAlertMessage());
        assertEquals(12, rows(shownList(activity)).size());
        assertNotEquals(oldToken, UserInfo.getInstance().getAuthToken());
        assertEquals("officer", UserInfo.getInstance().getUserName());
    }

    @Test
    public void settingsTabShowsTheNotificationStatusInverted() {
        MainActivity activity = launch().get();
        click(activity.findViewById(R.id.settings_menu_button));
        click(activity.findViewById(R.id.settings_button));
        Switch mute = activity.findViewById(R.id.notifications_switch);
        assertFalse(mute.isChecked());

        mute.setChecked(true);
        assertFalse(UserInfo.getNotificationStatus(activity));

        click(activity.findViewById(R.id.info_button));
        click(activity.findViewById(R.id.settings_button));
        assertTrue(((Switch) activity.findViewById(R.id.notifications_switch)).isChecked());
    }

    @Test
    public void infoTabShowsTheBrandsText() {
        // CURRENT_CONFIG is a non-final static, so setting it here chooses the brand for the
        // launch that follows.
        Configuration.CURRENT_CONFIG = Configuration.AppType.EMS1;
        MainActivity activity = launch().get();
        click(activity.findViewById(R.id.settings_menu_button));
        click(activity.findViewById(R.id.info_button));
        assertTrue(html((WebView) activity.findViewById(R.id.info_web_view)).contains("<h3>EMS1 News</h3>"));
    }

    /**
     * Reads the resource id the tab image's drawable was created from, so tabs are told apart by
     * their drawable rather than by which view is visible.
     */
    private static int tabImage(MainActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.tab_image)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Finds the dialog by its tag and asserts that it is showing, so a test fails here whenever a
     * tapped row did not ask for a sign-in.
     */
    private static LoginDialogFragment loginDialog(MainActivity activity) {
        LoginDialogFragment dialog = (LoginDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("login_dialog");
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }
}
