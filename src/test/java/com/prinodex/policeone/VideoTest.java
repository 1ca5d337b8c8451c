/*
 * Covers video playback and the video embedded in article pages. Video rows start
 * VideoPlayerActivity, which the tests build from the captured intent. The player shows a progress
 * bar while its source loads, then plays the source in a VideoView or, when none can be had, shows
 * an error dialog that finishes it. Article details are read from their web view HTML to check the
 * markup each kind of related video produces. Media addresses are derived from
 * Configuration.API_HOST by replacing its /api/ segment with a /media/ path.
 */
package com.prinodex.policeone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.prinodex.policeone.activity.MainActivity;
import com.prinodex.policeone.activity.VideoPlayerActivity;
import com.prinodex.policeone.data.Configuration;
import com.prinodex.policeone.data.block.FeedBlock;
import com.prinodex.policeone.ui.NewsDetailsWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import android.app.AlertDialog;
import android.content.DialogInterface;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends TestSupport {

    @Test
    public void videoRowPlaysTheSourceFromThePlaybackApi() {
        MainActivity main = launch().get();
        VideoPlayerActivity player = openVideo(main, "Body cameras in daily patrol");
        // Right after creation the source is still loading, so the progress bar shows.
        assertEquals(View.VISIBLE, player.findViewById(R.id.detailsProgressBar).getVisibility());

        VideoView video = player.findViewById(R.id.video_view);
        waitFor(() -> video.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, player.findViewById(R.id.detailsProgressBar).getVisibility());
        // The source is API_HOST with /api/ replaced by /media/5001.mp4, and playback has been
        // started.
        assertEquals(Configuration.API_HOST.replace("/api/", "/media/5001.mp4"), shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void playerLeftWhileTheAddressLoadsLoadsItOnReturn() {
        MainActivity main = launch().get();
        clickRow(shownList(main), "Body cameras in daily patrol");
        // The player is created, started and resumed step by step so it can be paused and stopped
        // while its address is still loading.
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(main).getNextStartedActivity()).create().start().resume();
        leaveAndReturn(player);
        VideoView video = player.get().findViewById(R.id.video_view);
        waitFor(() -> video.getVisibility() == View.VISIBLE);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void videoThatCannotBeHadEndsInTheErrorDialog() {
        MainActivity main = launch().get();
        openCategory(main, R.id.menu_video_item, FeedBlock.Type.VIDEO);
        // Neither VIDEO row yields a playable source. Each must end in the error dialog, whose
        // positive button finishes the player, and the reset clears the dialog so the next wait
        // sees a fresh one.
        for (String title : new String[] {"Archived briefing", "Grant announcement"}) {
            VideoPlayerActivity player = openVideo(main, title);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(player.getString(R.string.video_error_string), shadowOf(dialog).getMessage().toString());
            click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            assertTrue(player.isFinishing());
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void articlesShowTheirRelatedVideos() {
        MainActivity main = launch().get();
        // Each row's related video renders differently: a direct media file as a src, an embedded
        // player iframe, an object with its params, or a notice that it is not available on
        // mobile.
        assertTrue(details(main, "Departments expand body camera programs").contains(
                "src=\"" + Configuration.API_HOST.replace("/api/", "/media/5001.mp4") + "\""));
        assertTrue(details(main, "Community policing grants awarded").contains(
                "<iframe class=\"youtube-player\" type=\"text/html\" src=\"http://www.youtube.com/embed/Ab12Cd34\""));
        String flash = details(main, "Firearms qualification changes");
        assertTrue(flash.contains("value=\"1234567\"") && flash.contains("value=\"AQ~~,AAAAxyz\"")
                && flash.contains("value=\"5003\"") && flash.contains("width=\"100%\""));
        assertTrue(details(main, "Regional task force formed").contains("not available on mobile"));

        // Tips open their details the same way, and this tip's page embeds media 5002.
        ListView tips = openCategory(main, R.id.menu_tips_item, FeedBlock.Type.TIP);
        clickRow(tips, "Tip: Night patrol checklist");
        NewsDetailsWebView web = main.findViewById(R.id.article_web_view);
        waitFor(() -> html(web).contains("/media/5002.mp4"));
    }

    private static VideoPlayerActivity openVideo(MainActivity main, String title) {
        clickRow(shownList(main), title);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the player's whole lifecycle up to visible, so its source load begins.
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    /** Opens a row's details from the home list, returns the page and goes back to the list. */
    private static String details(MainActivity main, String title) {
        clickRow(shownList(main), title);
        NewsDetailsWebView web = main.findViewById(R.id.article_web_view);
        waitFor(() -> web.getVisibility() == View.VISIBLE && html(web).contains(title));
        String page = html(web);
        // Going back and waiting for the list lets the next call click another row.
        click(main.findViewById(R.id.back_button));
        waitFor(() -> shownList(main) != null);
        return page;
    }
}
