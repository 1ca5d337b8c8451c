/*
 * Glide request listener that hides a given progress bar once an image request ends, whether it
 * loaded or failed.
 */
package com.prinodex.policeone.ui;

import android.view.View;
import android.widget.ProgressBar;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class BlockImageLoadingListener implements RequestListener<String, GlideDrawable> {

    private ProgressBar progressBar;

    public BlockImageLoadingListener(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
        progressBar.setVisibility(View.GONE);
        // Returning false lets Glide go on with its default handling, such as setting the error
        // drawable or the loaded image on the target.
        return false;
    }

    @Override
    public boolean onResourceReady(GlideDrawable resource, String model,
                                   Target<GlideDrawable> target, boolean isFromMemoryCache,
                                   boolean isFirstResource) {
        progressBar.setVisibility(View.GONE);
        return false;
    }
}
