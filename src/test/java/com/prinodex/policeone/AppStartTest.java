/*
 * Checks that a launch hides the launch logo and shows the home list loaded from the server, laid
 * out with a real height and several child rows. It also checks that recreating the activity
 * before its startup callback has run leaves the old instance with its login context stopped.
 */
package com.prinodex.policeone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.prinodex.policeone.activity.MainActivity;
import com.prinodex.policeone.data.block.FeedBlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends TestSupport {

    @Test
    public void launchReachesHomeListFromServer() {
        MainActivity activity = launch().get();

        assertEquals(View.GONE, activity.findViewById(R.id.launch_logo_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_content_layout).getVisibility());
        ListView list = shownList(activity);
        // The adapter's item at position 1, not 0, holds the breaking-news headline.
        FeedBlock first = (FeedBlock) list.getAdapter().getItem(1);
        assertEquals("BREAKING: Severe weather closes roads", first.getTitle());
        assertTrue(list.getAdapter().getCount() > 10);
        // On screen: the list has a height above the banner and lays out rows.
        assertTrue(list.getHeight() > 0);
        assertTrue(list.getChildCount() > 1);
    }

    @Test
    public void screenRecreatedBeforeTheStartupCallbackLeavesTheOldInstanceStopped() {
        // Not made visible, so the container's callback has not run yet.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent())
                .create().start().resume();
        MainActivity destroyed = controller.get();
        // Recreating at this point destroys the first instance while its startup work may still be
        // pending.
        controller.recreate();
        MainActivity activity = controller.get();
        waitFor(() -> shownList(activity) != null);
        // Once the new instance shows its list, the destroyed one must no longer report a running
        // login context.
        assertFalse(destroyed.isLoginContextRunning());
    }
}
