/*
 * Fetches one feed block by type and id on AsyncTask's background thread through
 * ContentLoader.getBlockDetails. When asked, it also looks up the Brightcove playback URL.
 * onPostExecute then hands the result to the listener on the main thread. isRunning and isFinished
 * read the task status, so an owner can tell a pending task from one in progress or done; an
 * AsyncTask instance can execute only once.
 */
package com.prinodex.policeone.data;

import android.content.Context;
import android.os.AsyncTask;

import com.prinodex.policeone.data.block.FeedBlock;
import com.prinodex.policeone.data.block.VideoBlock;

import org.json.JSONException;

/**
 * Loads one block's details from the content API. With loadVideoUrl set, a block whose video is
 * on Brightcove also gets its playback URL.
 */
public class BlockDetailsLoader extends AsyncTask<Void, Void, FeedBlock> {

    public interface DetailsLoaderListener {
        void onBlockDetailsLoadingCompleted(FeedBlock block);
    }

    private final Context mContext;
    private final FeedBlock.Type mType;
    private final long mId;
    private final boolean mLoadVideoUrl;
    private final DetailsLoaderListener mListener;

    public BlockDetailsLoader(Context context, FeedBlock.Type type, long id, boolean loadVideoUrl,
                              DetailsLoaderListener listener) {
        mContext = context;
        mType = type;
        mId = id;
        mLoadVideoUrl = loadVideoUrl;
        mListener = listener;
    }

    @Override
    protected FeedBlock doInBackground(Void... params) {
        FeedBlock block = ContentLoader.getBlockDetails(mContext, mType, mId);
        // The URL is looked up only when mLoadVideoUrl is set, the block is a VideoBlock and it
        // reports a Brightcove video. A JSONException from the lookup is logged, and the block is
        // still returned, without the URL.
        if (mLoadVideoUrl && block instanceof VideoBlock && ((VideoBlock) block).isBrightcoveVideo()) {
            try {
                block.setBrightcoveUrl(ContentLoader.getBrightcoveVideoById((VideoBlock) block));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return block;
    }

    @Override
    protected void onPostExecute(FeedBlock block) {
        mListener.onBlockDetailsLoadingCompleted(block);
    }

    public boolean isRunning() {
        return getStatus() == Status.RUNNING;
    }

    public boolean isFinished() {
        return getStatus() == Status.FINISHED;
    }
}
