package com.prinodex.policeone.activity;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.prinodex.policeone.R;
import com.prinodex.policeone.data.ContentLoader;
import com.prinodex.policeone.data.block.FeedBlock;
import com.prinodex.policeone.data.block.VideoBlock;

import org.json.JSONException;

/**
 * Activity for viewing Brightcove videos.
 *
 */
public class VideoPlayerActivity extends AppCompatActivity {

    /**
     * Held so onStop can cancel the load; stays null when no positive block id was passed.
     */
    private LoadVideoTask mVideoLoader;

    /**
     * Creates a new VideoPlayerActivity.
     * <p>
     * @param savedInstanceState The saved state bundle from the previous activity instance if the activity is being recreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayer);

        VideoView videoView = findViewById(R.id.video_view);
        ProgressBar progressBar = findViewById(R.id.detailsProgressBar);

        // The player stays hidden behind the progress bar until the URL has been fetched, and
        // showVideoDetails swaps the two.
        videoView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // kick off the pull of Brightcove link
        int videoBlockId = (int) getIntent().getLongExtra("VIDEO_BLOCK_ID", 0);
        // Only a positive id starts a load. A missing extra reads as 0, so no task runs and the
        // progress bar stays up.
        if (videoBlockId > 0) {
            mVideoLoader = new LoadVideoTask();
            mVideoLoader.execute(videoBlockId);
        }

    }

    /**
     * Starts again a video load that onStop cancelled.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mVideoLoader != null && mVideoLoader.isCancelled()) {
            mVideoLoader = new LoadVideoTask();
            mVideoLoader.execute((int) getIntent().getLongExtra("VIDEO_BLOCK_ID", 0));
        }
    }

    /**
     * Cancels any video loading still running when the activity stops.
     * <p>
     */
    @Override
    public void onStop() {
        super.onStop();
        cancelVideoLoading();
    }

    /**
     * Puts up the video player.
     * <p>
     * @param videoUrlString Video Url to play
     */
    private void showVideoDetails(String videoUrlString) {

        Uri videoUri = Uri.parse(videoUrlString);

        ProgressBar progressBar = findViewById(R.id.detailsProgressBar);
        progressBar.setVisibility(View.GONE);

        VideoView videoView = findViewById(R.id.video_view);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoURI(videoUri);

        //Setting MediaController and URI, then starting the videoView
        MediaController mediaController = new MediaController(this);
        mediaController.setMediaPlayer(videoView);
        videoView.setMediaController(mediaController);
        videoView.requestFocus();
        videoView.start();
    }

    /**
     * Puts up an error dialog.
     * <p>
     * @param errMsg error message to display
     */
    private void showVideoErrorDialog(String errMsg) {
        // Once finish() has been called there is no window to show a dialog on, so the message is
        // dropped.
        if (!isFinishing()) {
            // show error dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(errMsg).setPositiveButton("OK", (dialog, which) -> {
                        // Dismissing the error also closes the player, since there is nothing to
                        // play.
                        VideoPlayerActivity.this.finish();
                        dialog.cancel();
                    }
            );
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    private void cancelVideoLoading() {
        // Only a running task is cancelled; a finished one is left alone. After cancel, AsyncTask
        // skips onPostExecute, so neither playback nor the dialog appears while the activity is
        // stopped; onStart loads again.
        if (mVideoLoader != null && mVideoLoader.isRunning()) {
            mVideoLoader.cancel(true);
        }
    }

    /**
     * {@link AsyncTask} that loads video from the server.
     * <p>
     */
    private class LoadVideoTask extends AsyncTask<Integer, Integer, VideoBlock> {

        @Override
        protected VideoBlock doInBackground(Integer... params) {
            VideoBlock videoBlock = (VideoBlock) ContentLoader.getBlockDetails(VideoPlayerActivity.this, FeedBlock.Type.VIDEO, params[0]);
            // A URL is looked up only for Brightcove blocks; other blocks are returned as loaded.
            if ((videoBlock != null) && videoBlock.isBrightcoveVideo()) {
                String brightcoveVideoURL = null;

                try {
                    // A JSONException leaves the URL null, which onPostExecute reports as an
                    // error.
                    brightcoveVideoURL = ContentLoader.getBrightcoveVideoById(videoBlock);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                videoBlock.setBrightcoveUrl(brightcoveVideoURL);
            }
            return videoBlock;
        }

        /**
         * On successful completion of the load, start the playback of the video.
         * <p>
         * @param result The video block to be played if available.
         */
        @Override
        protected void onPostExecute(VideoBlock result) {
            // A missing block and a missing URL both end in the same error dialog.
            if ((result != null) && (result.getBrightcoveUrl() != null)) {
                showVideoDetails(result.getBrightcoveUrl());
            } else {
                showVideoErrorDialog(getString(R.string.video_error_string));
            }
        }

        public boolean isRunning() {
            return (getStatus() == Status.RUNNING);
        }
    }
}
