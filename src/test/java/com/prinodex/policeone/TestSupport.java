package com.prinodex.policeone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.prinodex.policeone.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;

/**
 * Starts the replacement server before any app class reads its settings, launches MainActivity as
 * the launcher does, and lets the main looper and the app's background loads run.
 */
public final class TestSupport {
    public static final ContentServer SERVER;

    static {
        try {
            SERVER = ContentServer.start();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestSupport() {
    }

    public static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.prinodex.policeone", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.app_content_layout).getVisibility() == View.VISIBLE
                && homeListShown(activity));
        return controller;
    }

    /** The list in the main container, once its rows have arrived. */
    public static ListView shownList(MainActivity activity) {
        View container = activity.findViewById(R.id.container);
        ListView list = container == null ? null : (ListView) container.findViewById(R.id.list);
        return list != null && list.getVisibility() == View.VISIBLE && list.getAdapter() != null ? list : null;
    }

    private static boolean homeListShown(MainActivity activity) {
        return shownList(activity) != null;
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
