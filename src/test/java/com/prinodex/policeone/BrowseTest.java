/*
 * Robolectric tests of reading content in MainActivity: paging the home feed, the connection
 * error, the side menu and its categories, and brand-specific lists and banners. They also cover
 * refresh and the logo, product links, the details page with its recommended articles and back
 * navigation, sharing, and recreation with a page open. Each test starts from launch() and drives
 * the screen through TestSupport's helpers. waitFor is used wherever the result arrives from a
 * background load.
 */
package com.prinodex.policeone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinodex.policeone.activity.MainActivity;
import com.prinodex.policeone.data.Configuration;
import com.prinodex.policeone.data.block.FeedBlock;
import com.prinodex.policeone.fragment.NewsDetailsFragment;
import com.prinodex.policeone.fragment.SideMenuFragment;
import com.prinodex.policeone.ui.NewsDetailsWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends TestSupport {

    @Test
    public void homeFeedPagesUntilAnEmptyPageAndDropsTheFooter() {
        MainActivity activity = launch().get();
        ListView list = shownList(activity);
        List<FeedBlock> firstPage = rows(list);
        // The first page holds 12 rows, starting with breaking news and ending with a video.
        assertEquals(12, firstPage.size());
        assertEquals(FeedBlock.Type.BRNEWS, firstPage.get(0).getType());
        assertEquals(FeedBlock.Type.VIDEO, firstPage.get(11).getType());

        // Each pass selects the last item to ask for the next page, then waits until the count
        // grows or the footer goes. The cap of 10 passes ends the loop even if the footer never
        // drops.
        for (int pages = 0; list.getFooterViewsCount() > 0 && pages < 10; pages++) {
            int before = list.getAdapter().getCount();
            list.setSelection(before - 1);
            waitFor(() -> list.getAdapter().getCount() != before || list.getFooterViewsCount() == 0);
        }
        // 1 breaking news, 12 articles and 5 videos, one a page.
        List<FeedBlock> all = rows(list);
        assertEquals(18, all.size());
        assertEquals("Records system upgrade completed", all.get(13).getTitle());
        // Paging stops after an empty page, and the loading footer is then removed.
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void failedLoadShowsTheConnectionError() {
        MainActivity activity = launch().get();
        // With the server set to fail, a refresh ends in the connection-error alert.
        SERVER.setOutage(true);
        click(activity.findViewById(R.id.refresh_menu_button));
        waitFor(() -> latestAlertMessage() != null);
        assertEquals(activity.getString(R.string.connection_error_string), latestAlertMessage());
    }

    @Test
    public void sideMenuOpensACategoryAndGivesTheButtonBack() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ImageView menuButton = activity.findViewById(R.id.side_panel_button);

        // The menu icon shows its selected drawable while the side menu is open, even after a trip
        // to the background.
        click(menuButton);
        assertTrue(sideFragment(activity) instanceof SideMenuFragment);
        assertEquals(R.drawable.menu_button_selected, shadowOf(menuButton.getDrawable()).getCreatedFromResId());
        // Back from the background, the menu still shows and so does its button.
        leaveAndReturn(controller);
        assertEquals(R.drawable.menu_button_selected, shadowOf(menuButton.getDrawable()).getCreatedFromResId());

        click(activity.findViewById(R.id.menu_video_popular_item));
        // Choosing the popular-video row closes the menu, restores the icon, and loads the
        // POPVIDEO list with the bottom banner visible.
        waitFor(() -> shownType(activity) == FeedBlock.Type.POPVIDEO && shownList(activity) != null);
        assertNull(sideFragment(activity));
        assertEquals(R.drawable.menu_button_style, shadowOf(menuButton.getDrawable()).getCreatedFromResId());
        assertEquals("Training day highlights", rows(shownList(activity)).get(0).getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_bottom_layout).getVisibility());

        // Choosing the shown category again keeps the same list.
        ListView shown = shownList(activity);
        openCategory(activity, R.id.menu_video_popular_item, FeedBlock.Type.POPVIDEO);
        assertSame(shown, shownList(activity));

        // The menu button pressed again hides the menu.
        click(menuButton);
        click(menuButton);
        assertNull(sideFragment(activity));
    }

    /**
     * The products list shows the P1 header text in the P1 colour and hides the bottom banner. Its
     * first row's title is read through getStrongFormattedTitle.
     */
    @Test
    public void productsListHasTheBrandHeaderAndNoBanner() {
        MainActivity activity = launch().get();
        ListView list = openCategory(activity, R.id.menu_products_item, FeedBlock.Type.PRODUCT);

        TextView header = activity.findViewById(R.id.products_header);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(activity.getString(R.string.products_title_string_p1), header.getText().toString());
        assertEquals(activity.getColor(R.color.products_title_text_p1), header.getCurrentTextColor());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_bottom_layout).getVisibility());
        assertEquals("Patrol flashlight X2", rows(list).get(0).getStrongFormattedTitle());
    }

    @Test
    public void brandsShowTheirOwnMenuRows() {
        // Under FR1, the safety category holds 3 rows and shows its own banner layout in place of
        // the usual one. Under M1, the tips and safety rows are hidden.
        Configuration.CURRENT_CONFIG = Configuration.AppType.FR1;
        MainActivity activity = launch().get();
        ListView safety = openCategory(activity, R.id.menu_safety_item, FeedBlock.Type.SAFETY);
        assertEquals("Winter driving safety checklist", rows(safety).get(0).getTitle());
        assertEquals(3, rows(safety).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_bottom_layout_safety).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_bottom_layout).getVisibility());

        Configuration.CURRENT_CONFIG = Configuration.AppType.M1;
        activity = launch().get();
        click(activity.findViewById(R.id.side_panel_button));
        assertEquals(View.GONE, activity.findViewById(R.id.menu_tips_item).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_safety_item).getVisibility());
        // M1's home list has no breaking news.
        assertFalse(rows(shownList(activity)).get(0).getType() == FeedBlock.Type.BRNEWS);
    }

    @Test
    public void refreshReloadsAndTheLogoGoesHome() {
        MainActivity activity = launch().get();
        ListView tips = openCategory(activity, R.id.menu_tips_item, FeedBlock.Type.TIP);
        assertEquals(3, rows(tips).size());

        // performClick hides the list as INVISIBLE at once. It turns VISIBLE again with the same 3
        // rows when the reload ends.
        activity.findViewById(R.id.refresh_menu_button).performClick();
        assertEquals(View.INVISIBLE, tips.getVisibility());
        waitFor(() -> tips.getVisibility() == View.VISIBLE);
        assertEquals(3, rows(tips).size());

        // The logo returns to the HOME list. settle lets pending work finish before the banner is
        // checked.
        click(activity.findViewById(R.id.app_logo_button));
        waitFor(() -> shownType(activity) == FeedBlock.Type.HOME && shownList(activity) != null);
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_bottom_layout).getVisibility());
    }

    @Test
    public void productRowOpensItsPageOrTheLinkError() {
        MainActivity activity = launch().get();
        ListView list = openCategory(activity, R.id.menu_products_item, FeedBlock.Type.PRODUCT);

        // The first product row starts an activity for its vendor page.
        clickRow(list, "<b>Patrol flashlight X2</b>");
        assertEquals("https://www.vendor.example/flashlight-x2",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // With checkActivities on, Robolectric fails startActivity when no activity resolves the
        // intent, so the second product row gets the external-link error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickRow(list, "<b>Duty belt organizer</b>");
        assertEquals(activity.getString(R.string.external_link_error_string), latestAlertMessage());
    }

    @Test
    public void detailsPageShowsTheBlockAndWalksBackThroughRecommendedArticles() {
        MainActivity activity = launch().get();
        clickRow(shownList(activity), "New training standards announced");
        NewsDetailsWebView web = activity.findViewById(R.id.article_web_view);
        waitFor(() -> html(web).contains("Full story of article 1002"));
        String page = html(web);
        assertTrue(page.contains("New training standards announced"));
        assertTrue(page.contains("December 16 2026"));
        assertTrue(page.contains(" | Newsdesk staff"));
        assertTrue(page.contains("/images/article.png"));
        assertTrue(page.contains("WE RECOMMEND:"));
        assertTrue(page.contains("<a href = \"article://1004\">"));
        assertTrue(ShadowLog.getLogsForTag("DataLayer").stream()
                .anyMatch(log -> log.msg.contains("screenName=ARTICLE Details View")));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "article://1004");
        waitFor(() -> html(web).contains("Full story of article 1004"));

        // Refresh reloads the page that covers the list.
        activity.findViewById(R.id.refresh_menu_button).performClick();
        // Refresh hides the details web view, reloads the article in place and shows it again.
        assertEquals(View.INVISIBLE, web.getVisibility());
        waitFor(() -> web.getVisibility() == View.VISIBLE);
        assertTrue(html(web).contains("Full story of article 1004"));

        // The first back returns to article 1002. The second closes the page and shows the HOME
        // list.
        click(activity.findViewById(R.id.back_button));
        assertTrue(html(web).contains("Full story of article 1002"));
        click(activity.findViewById(R.id.back_button));
        waitFor(() -> sideFragment(activity) == null && shownList(activity) != null);
        assertEquals(FeedBlock.Type.HOME, shownType(activity));
    }

    @Test
    public void detailsLeftWhileLoadingLoadOnReturn() {
        ActivityController<MainActivity> controller = launch();
        // pressRow starts opening the article, and the activity leaves and returns before the
        // article loads. On return the page still loads and the progress bar ends GONE.
        pressRow(shownList(controller.get()), "Budget talks continue");
        leaveAndReturn(controller);
        NewsDetailsWebView web = controller.get().findViewById(R.id.article_web_view);
        waitFor(() -> web.getVisibility() == View.VISIBLE && html(web).contains("article 1007"));
        assertEquals(View.GONE, controller.get().findViewById(R.id.detailsProgressBar).getVisibility());
    }

    @Test
    public void breakingNewsAndExclusivesOpenTheirArticles() {
        // Both rows stand for an article, opened by its article id.
        MainActivity activity = launch().get();
        clickRow(shownList(activity), "BREAKING: Severe weather closes roads");
        NewsDetailsWebView breaking = activity.findViewById(R.id.article_web_view);
        waitFor(() -> html(breaking).contains("Full story of article 1009"));

        // The logo goes home first, so the exclusives category is opened from the menu.
        click(activity.findViewById(R.id.app_logo_button));
        ListView exclusives = openCategory(activity, R.id.menu_exclusive_item, FeedBlock.Type.EXCLUSIVE);
        clickRow(exclusives, "Leadership lessons from the field");
        NewsDetailsWebView exclusive = activity.findViewById(R.id.article_web_view);
        waitFor(() -> html(exclusive).contains("Full story of article 1008"));
    }

    @Test
    public void linksToOtherPagesOpenTheBrowserOrTheLinkError() {
        MainActivity activity = launch().get();
        clickRow(shownList(activity), "Budget talks continue");
        NewsDetailsWebView web = activity.findViewById(R.id.article_web_view);
        waitFor(() -> html(web).contains("Full story of article 1007"));

        // A web link outside the article scheme starts an activity for the URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.newsdesk.example/about");
        assertEquals("https://www.newsdesk.example/about", shadowOf(activity).getNextStartedActivity().getDataString());

        // With checkActivities on, nothing resolves the URL, so the same link gives the
        // external-link error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.newsdesk.example/about");
        assertEquals(activity.getString(R.string.external_link_error_string), latestAlertMessage());
    }

    @Test
    public void shareStartsTheChosenAppWithTitleAndLink() {
        MainActivity activity = launch().get();
        // installShareApp makes an app answer the share intent. chooseFirstApp picks the dialog's
        // first row and returns the intent it started.
        ComponentName mail = installShareApp(activity);

        // The share button of a row.
        ListView list = shownList(activity);
        // getView builds the row at position 2 directly, so its share button can be clicked
        // without scrolling. That row is article 1001.
        View row = list.getAdapter().getView(2, null, list);
        click(row.findViewById(R.id.share_button));
        Intent shared = chooseFirstApp(activity);
        assertEquals(mail, shared.getComponent());
        assertEquals("Departments expand body camera programs", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the title, a colon and a space, then the article's web address.
        assertEquals("Departments expand body camera programs: https://www.newsdesk.example/articles/1001",
                shared.getStringExtra(Intent.EXTRA_TEXT));

        // The share button of the details page.
        clickRow(list, "Budget talks continue");
        waitFor(() -> html(activity.findViewById(R.id.article_web_view)).contains("article 1007"));
        click(activity.findViewById(R.id.share_button));
        assertEquals("Budget talks continue: https://www.newsdesk.example/articles/1007",
                chooseFirstApp(activity).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recreationBringsBackTheOpenPageWithoutANewHomeList() {
        ActivityController<MainActivity> controller = launch();
        clickRow(shownList(controller.get()), "Budget talks continue");
        waitFor(() -> html(controller.get().findViewById(R.id.article_web_view)).contains("article 1007"));

        controller.recreate();
        MainActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.app_content_layout).getVisibility() == View.VISIBLE);
        NewsDetailsWebView web = activity.findViewById(R.id.article_web_view);
        waitFor(() -> web.getVisibility() == View.VISIBLE && html(web).contains("article 1007"));
        assertTrue(sideFragment(activity) instanceof NewsDetailsFragment);
        // The list stays on the back stack, out of the container, until the details page closes.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.container)).getChildCount());
        click(activity.findViewById(R.id.back_button));
        // Back closes the page, and the HOME list returns to the container.
        waitFor(() -> shownList(activity) != null);
        assertEquals(FeedBlock.Type.HOME, shownType(activity));
    }
}
