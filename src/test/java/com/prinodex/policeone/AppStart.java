/*
 * Launches MainActivity and prints a text picture of the first screen: the app name and brand,
 * then each header child in layout order. Text views are printed by their text, image views by
 * their content description, and other children are skipped. Last comes one line per home-list
 * row, its type padded to eight columns, then its formatted title. It asserts nothing; the printed
 * output is its result.
 */
package com.prinodex.policeone;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinodex.policeone.activity.MainActivity;
import com.prinodex.policeone.data.Configuration;
import com.prinodex.policeone.data.block.FeedBlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches MainActivity as the launcher does, against the replacement
 * server, and prints what the screen shows once the home list has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends TestSupport {

    @Test
    public void start() {
        MainActivity activity = launch().get();
        StringBuilder screen = new StringBuilder("\n=== " + activity.getString(R.string.app_name)
                + " (brand " + Configuration.CURRENT_CONFIG + ") ===\nHeader:");
        // The header is taken as the logo button's parent, so every sibling of the logo gets
        // listed.
        ViewGroup header = (ViewGroup) activity.findViewById(R.id.app_logo_button).getParent();
        for (int i = 0; i < header.getChildCount(); i++) {
            View button = header.getChildAt(i);
            if (button instanceof TextView) {
                screen.append(" [").append(((TextView) button).getText()).append("]");
            } else if (button instanceof ImageView) {
                screen.append(" [").append(button.getContentDescription()).append("]");
            }
        }
        screen.append("\nHome list:\n");
        for (FeedBlock block : rows(shownList(activity))) {
            screen.append(String.format("  %-8s %s%n", block.getType(), block.getFormattedTitle()));
        }
        System.out.println(screen);
    }
}
