/*
 * Builds a dialog that lists every activity able to take a plain-text ACTION_SEND intent. Tapping
 * a row records the chosen package and the subject through ContainerHolderSingleton. It then
 * points the same intent at that activity, adds the subject and text as extras, and starts it. The
 * list is resolved once, in the constructor, and show() only displays the dialog built there.
 */
package com.prinodex.policeone.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.prinodex.policeone.R;
import com.prinodex.policeone.adapter.ShareIntentListAdapter;
import com.prinodex.policeone.gtm.ContainerHolderSingleton;

import java.util.List;

/**
 * Lists the apps that can share text and starts the chosen one with the subject and text.
 */
public class ShareDialog {

    private final AlertDialog mDialog;

    public ShareDialog(final Context context, String title, final String subject, final String text) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // The same list backs the adapter rows and the click handler, so the tapped position
        // 'which' indexes the matching ResolveInfo.
        final List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(shareIntent, 0);

        mDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(new ShareIntentListAdapter(context, R.layout.share_intent_item, apps.toArray()),
                        (dialog, which) -> {
                            ActivityInfo app = apps.get(which).activityInfo;
                            ContainerHolderSingleton.pushShareType(context, app.packageName, subject);
                            // Setting the class name makes the intent explicit, so the chosen app
                            // starts directly rather than through a system chooser.
                            shareIntent.setClassName(app.packageName, app.name);
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            context.startActivity(shareIntent);
                        })
                .create();
    }

    public void show() {
        mDialog.show();
    }
}
