/*
 * Drives the article comments flow of MainActivity under Robolectric. Each test opens an article's
 * details from the home list, signs in, and opens the comments through the details page's comment
 * button. The setup switches the brand to C1 before each test, and TestSupport's teardown puts it
 * back to P1, so the one test that needs M1 can set it inline. Requests go to the shared SERVER,
 * whose outage switch makes a post fail. The private helpers check that the comments fragment sits
 * in the side container and wait until its list holds a first page.
 */
package com.prinodex.policeone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prinodex.policeone.activity.MainActivity;
import com.prinodex.policeone.data.Configuration;
import com.prinodex.policeone.data.UserInfo;
import com.prinodex.policeone.data.block.Comment;
import com.prinodex.policeone.data.block.FeedBlock;
import com.prinodex.policeone.fragment.LoginDialogFragment;
import com.prinodex.policeone.fragment.NewsCommentsFragment;
import com.prinodex.policeone.fragment.NewsDetailsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends TestSupport {
    /**
     * Title of the home-list row every test opens. It must also appear in the details HTML, the
     * comments header and the shared text.
     */
    private static final String ARTICLE = "Departments expand body camera programs";

    @Before
    public void commentsBrand() {
        // Runs after TestSupport's sign-out. The tests below assert the native comments list under
        // C1, and m1OpensTheCommentsPageForTheUsersToken overrides this with M1.
        Configuration.CURRENT_CONFIG = Configuration.AppType.C1;
    }

    @Test
    public void commentButtonAsksForASignInThenListsThePagedComments() {
        // The controller is kept, not just the activity, so the lifecycle can be cycled later with
        // leaveAndReturn.
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = openDetails(controller);
        click(activity.findViewById(R.id.comment_button));
        // Signed out, the button shows a dialog tagged login_dialog instead of the comments.
        // signIn fills the dialog's own form and waits for its progress bar to go.
        LoginDialogFragment dialog = (LoginDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("login_dialog");
        signIn(dialog.getView(), "deputy", "star456");

        ListView list = comments(activity);
        View top = activity.findViewById(R.id.submit_comment_layout);
        assertEquals(ARTICLE, ((TextView) top.findViewById(R.id.block_title)).getText().toString());
        assertEquals(View.VISIBLE, top.findViewById(R.id.block_image_layout).getVisibility());
        // The adapter counts a header at position 0 (item 1 is the first comment) and a loading
        // footer besides the comments, so 12 items mean a first page of 10.
        assertEquals(10, list.getAdapter().getCount() - 2);
        View first = list.getAdapter().getView(1, null, list);
        View second = list.getAdapter().getView(2, null, list);
        Comment comment = (Comment) list.getAdapter().getItem(1);
        // The header line joins the user name and the formatted comment time with a bar.
        assertEquals(comment.getUserName() + " | December 16 2026 10:00 AM",
                ((TextView) first.findViewById(R.id.header_comment_text)).getText().toString());
        assertEquals(comment.getText(), ((TextView) first.findViewById(R.id.block_text)).getText().toString());
        // Row backgrounds alternate: the first comment is grey and the second is white.
        assertEquals(activity.getColor(R.color.comments_bkground_grey), background(first));
        assertEquals(activity.getColor(R.color.comments_bkground_white), background(second));

        // The second page is short, so paging ends there.
        list.setSelection(list.getAdapter().getCount() - 1);
        // Selecting the last position asks for the next page. Page two holds only 2 comments, so
        // the list drops its footer and keeps the header plus 12 comments, which is 13 items.
        waitFor(() -> list.getFooterViewsCount() == 0);
        assertEquals(12, list.getAdapter().getCount() - 1);

        // Signed in, the comment button opens the comments at once.
        click(activity.findViewById(R.id.comments_comment_button));
        // The comments screen's own comment button goes back to the details page.
        assertTrue(sideFragment(activity) instanceof NewsDetailsFragment);
        // No settle runs after this click, so the switch to the comments fragment must already be
        // in place when the click returns, with no sign-in step.
        activity.findViewById(R.id.comment_button).performClick();
        assertTrue(sideFragment(activity) instanceof NewsCommentsFragment);
        // Left while they load and opened again, the comments load again.
        leaveAndReturn(controller);
        // comments() waits again for a visible list with an adapter and times out if the reload
        // after resume never shows one.
        comments(activity);
    }

    @Test
    public void postingNeedsTheLevelAndText() {
        // Signing in through the settings panel first means the comment button opens the comments
        // directly.
        MainActivity activity = openDetails(launch());
        // The cadet account lacks the level to post, so submitting shows the denied alert instead
        // of sending.
        signInOnProfile(activity, "cadet", "cadet789");
        click(activity.findViewById(R.id.comment_button));
        ListView list = comments(activity);
        EditText field = activity.findViewById(R.id.comment_edit_text);
        View submit = activity.findViewById(R.id.comment_submit_button);

        field.setText("Too junior to post");
        click(submit);
        assertEquals(activity.getString(R.string.permission_comment_denied_string), latestAlertMessage());

        // A user name is already set, so signInOnProfile signs the cadet out before signing in as
        // deputy.
        signInOnProfile(activity, "deputy", "star456");
        field.setText("");
        // Empty text sends nothing, which the test sees as the submit button still being visible.
        submit.performClick();
        assertEquals(View.VISIBLE, submit.getVisibility());

        field.setText("Good work, everyone");
        submit.performClick();
        // A new post appears at position 1, just under the header, under the signed-in user's
        // name, and the field is then cleared.
        waitFor(() -> list.getAdapter().getCount() > 2
                && "Good work, everyone".equals(((Comment) list.getAdapter().getItem(1)).getText()));
        assertEquals("deputy", ((Comment) list.getAdapter().getItem(1)).getUserName());
        assertEquals("", field.getText().toString());

        // The device's own digits stay out of the address.
        Locale locale = Locale.getDefault();
        // The Arabic (Egypt) locale formats numbers with non-Latin digits. The post must still
        // arrive, so any numbers in the request address must not be locale-formatted. The finally
        // block restores the default so later tests are unaffected.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            field.setText("Thanks from Cairo");
            submit.performClick();
            waitFor(() -> "Thanks from Cairo".equals(((Comment) list.getAdapter().getItem(1)).getText()));
        } finally {
            Locale.setDefault(locale);
        }

        // A post the server does not take keeps the text and says so.
        ShadowAlertDialog.reset();
        // Resetting the alert shadow above makes the wait see this alert rather than the earlier
        // denial. With the outage on, the post fails, the connection error shows, and the field
        // keeps the text for a resend.
        SERVER.setOutage(true);
        field.setText("Lost in transit");
        submit.performClick();
        waitFor(() -> latestAlertMessage() != null);
        assertEquals(activity.getString(R.string.connection_error_string), latestAlertMessage());
        assertEquals("Lost in transit", field.getText().toString());

        // Leaving the page while a post is on its way.
        SERVER.setOutage(false);
        // The kept text is resent and back is pressed before the reply. settle lets the reply
        // arrive after the comments are gone, and the details page must still be shown.
        submit.performClick();
        activity.onBackPressed();
        settle();
        assertTrue(sideFragment(activity) instanceof NewsDetailsFragment);
    }

    @Test
    public void flagMailsTheEditorAboutTheComment() {
        MainActivity activity = openDetails(launch());
        signInOnProfile(activity, "deputy", "star456");
        click(activity.findViewById(R.id.comment_button));
        ListView list = comments(activity);

        // Index 2 is the second comment. The flag button on its row starts a chooser for a mail.
        Comment comment = (Comment) list.getAdapter().getItem(2);
        click(list.getAdapter().getView(2, null, list).findViewById(R.id.flag_button_layout));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the mail intent in EXTRA_INTENT, and the scheme-specific part of its
        // data is the recipient.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("editor@newsdesk.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Article Comment Complaint Submitted", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the comment text, then its id, then a fixed signature.
        assertEquals(comment.getText() + " Comment ID: " + comment.getId() + "\n\nSent from my Android device",
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void leavingTheCommentsGoesWhereEachButtonSays() {
        MainActivity activity = openDetails(launch());
        signInOnProfile(activity, "deputy", "star456");

        click(activity.findViewById(R.id.comment_button));
        comments(activity);
        // Without an installed app that takes text/plain, the share dialog would have no item for
        // chooseFirstApp to click.
        installShareApp(activity);
        click(activity.findViewById(R.id.comments_share_button));
        // The shared text is the article title, a colon, and the article's web address for id
        // 1001.
        assertEquals(ARTICLE + ": https://www.newsdesk.example/articles/1001",
                chooseFirstApp(activity).getStringExtra(Intent.EXTRA_TEXT));

        click(activity.findViewById(R.id.comments_back_button));
        // Back from the comments returns to the list, not to the details, and leaves the side
        // container empty.
        waitFor(() -> sideFragment(activity) == null && shownList(activity) != null);

        clickRow(shownList(activity), ARTICLE);
        click(activity.findViewById(R.id.comment_button));
        comments(activity);
        click(activity.findViewById(R.id.comments_comment_button));
        assertTrue(sideFragment(activity) instanceof NewsDetailsFragment);

        click(activity.findViewById(R.id.comment_button));
        comments(activity);
        // From the comments, the logo leads to the HOME list.
        click(activity.findViewById(R.id.app_logo_button));
        waitFor(() -> sideFragment(activity) == null && shownList(activity) != null);
        assertEquals(FeedBlock.Type.HOME, shownType(activity));
    }

    @Test
    public void m1OpensTheCommentsPageForTheUsersToken() {
        // Under M1 the comment button loads a web page instead of the native list. Its URL carries
        // the signed-in user's auth token and the article id 1001.
        Configuration.CURRENT_CONFIG = Configuration.AppType.M1;
        MainActivity activity = openDetails(launch());
        signInOnProfile(activity, "deputy", "star456");
        click(activity.findViewById(R.id.comment_button));

        WebView page = activity.findViewById(R.id.comments_webview_layout);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("https://www.comments-host.example/articles/disqusmobiletemplate?token="
                + UserInfo.getInstance().getAuthToken() + "&id=1001", shadowOf(page).getLastLoadedUrl());
    }

    /**
     * Opens ARTICLE's details from the home list and waits until the web view's HTML holds the
     * title. The comment button must be visible for the steps each test takes next.
     */
    private static MainActivity openDetails(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        clickRow(shownList(activity), ARTICLE);
        waitFor(() -> html(activity.findViewById(R.id.article_web_view)).contains(ARTICLE));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.comment_button).getVisibility());
        return activity;
    }

    /** The comments list, once its first page has arrived. */
    private static ListView comments(MainActivity activity) {
        assertTrue(sideFragment(activity) instanceof NewsCommentsFragment);
        ListView list = activity.findViewById(R.id.comments_list);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        return list;
    }

    /**
     * Reads the solid color set as the row's comment_layout background. The cast fails if the
     * background is not a ColorDrawable.
     */
    private static int background(View row) {
        return ((ColorDrawable) row.findViewById(R.id.comment_layout).getBackground()).getColor();
    }
}
