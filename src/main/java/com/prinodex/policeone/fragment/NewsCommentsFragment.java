/*
 * Shows the comments for one feed block in one of two modes, chosen by
 * Configuration.CURRENT_CONFIG. In M1 mode a background request fetches the user-info page with
 * the stored credentials, and when any text comes back a WebView loads the hosted comments page
 * for the block's id. In every other mode a ListView pages through comments ten at a time, with a
 * header for posting a comment and a footer kept while more pages may exist. showComments is the
 * entry point for both modes and resets paging; a text block without a body goes through
 * BlockDetailsLoader first, whose callback then starts the comment load. mBlock, currentPage and
 * isListLoading are shared by the scroll listener, the tasks and the submit path, and the host
 * activity must implement CommentsFragmentListener to receive load, submit and close events.
 */
package com.prinodex.policeone.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.gson.Gson;
import com.prinodex.policeone.R;
import com.prinodex.policeone.activity.ShareDialog;
import com.prinodex.policeone.adapter.CommentsListAdapter;
import com.prinodex.policeone.data.ApiClient;
import com.prinodex.policeone.data.BlockDetailsLoader;
import com.prinodex.policeone.data.CleanableSerialExecutor;
import com.prinodex.policeone.data.Configuration;
import com.prinodex.policeone.data.ContentLoader;
import com.prinodex.policeone.data.UIConfig;
import com.prinodex.policeone.data.UserInfo;
import com.prinodex.policeone.data.block.Comment;
import com.prinodex.policeone.data.block.FeedBlock;
import com.prinodex.policeone.data.block.TextBlock;
import com.prinodex.policeone.gtm.ContainerHolderSingleton;
import com.prinodex.policeone.interfaces.RefreshContent;
import com.prinodex.policeone.ui.BlockImageLoadingListener;

import java.util.List;
import java.util.Locale;

public class NewsCommentsFragment extends Fragment implements RefreshContent, BlockDetailsLoader.DetailsLoaderListener {
    /**
     * Name of the back stack entry that hidePage(true) pops, up to and including that entry, so
     * the details page closes along with this one.
     */
    public static final String BACKSTACK_STATE_FEED = "NEWS_LIST_FRAGMENT";
    private static final String SUBMIT_COMMENT_URL = Configuration.API_HOST + "%s/%d/comments";
    /**
     * Page size asked of ContentLoader; a page shorter than this also marks the end of the list.
     */
    private static final int COMMENT_LOAD_COUNT = 10;
    /**
     * Appended to the block type's string to name the screen for pushOpenScreen, and passed on its
     * own for ad clicks.
     */
    private static final String SCREEN_NAME = " Comments View";
    private static final String DISQUS_COMMENTS_URL = "https://www.comments-host.example/articles/disqusmobiletemplate?token=%s&id=%d";
    /**
     * Bundle keys: the block type id is saved next to the block's JSON so restoreBlockState can
     * read both back.
     */
    private static final String COMMENTS_BLOCK_TYPE_STATE = "commentsBlockTypeState";
    private static final String COMMENTS_BLOCK_STATE = "commentsBlockState";

    /**
     * One-based index of the last comment page requested; it goes back to 1 on each showComments
     * and after a failed load.
     */
    private int currentPage;
    private ListView mList;
    private FeedBlock mBlock;
    private View mFooterView;
    private ProgressBar mProgressBar;
    private BlockDetailsLoader mDetailsAsyncLoader;
    private LoadCommentsTask mCommentsAsyncLoader;
    private LoadDisqusCommentsTask mDisqusCommentsAsyncLoader;
    private WebView mWebView;

    /**
     * Gate for the scroll listener: true while a page is in flight and again once the last page
     * has arrived, so further scrolling asks for nothing.
     */
    private boolean isListLoading;
    private CommentsListAdapter listAdapter;
    private CommentsFragmentListener mListener;
    /**
     * Details, comment and M1 user-info tasks are all handed to this executor, and
     * cancelCommentsLoading cancels them as the fragment stops.
     */
    private CleanableSerialExecutor mCleanableSerialExecutor = new CleanableSerialExecutor();

    /**
     * Callbacks to the host activity; onAttach makes implementing them a requirement.
     */
    public interface CommentsFragmentListener {
        void onCommentsLoadError();

        void onCommentHide();

        void onCommentSubmitError();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (CommentsFragmentListener) activity;
        } catch (ClassCastException e) {
            // The rethrown exception names the activity, so the missing interface shows plainly in
            // the crash.
            throw new ClassCastException(activity.toString() + " must implement CommentsFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_comments, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        showStartAnimation();

        mProgressBar = getView().findViewById(R.id.commentsProgressBar);

        // M1 hides the list layout and uses the WebView instead; mList, mFooterView and the submit
        // header are then never set, so the list paths run only in other modes.
        if (Configuration.CURRENT_CONFIG == Configuration.AppType.M1) {
            getView().findViewById(R.id.comments_list_layout).setVisibility(View.GONE);
            mWebView = getView().findViewById(R.id.comments_webview_layout);
            // JavaScript is on for the comments page, and LOAD_NO_CACHE makes each load go to the
            // network.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.setVisibility(View.VISIBLE);
        } else {
            mList = getView().findViewById(R.id.comments_list);
            View submitCommentBlock = LayoutInflater.from(getActivity()).inflate(R.layout.submit_comment_block, null, false);
            // Header row that holds the post form; updateSubmitCommentBlockData later fills in its
            // title and image.
            mList.addHeaderView(submitCommentBlock);
            showSubmitCommentBlock(submitCommentBlock);

            mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.load_news_footer, null, false);
            mList.addFooterView(mFooterView);

            // isListLoading starts true, so scroll events that fire before the first page arrives
            // request nothing.
            currentPage = 1;
            isListLoading = true;
            mList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Load the next page once the end of the list is reached
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        // totalItemCount includes the header and footer: with a header, 10
                        // comments and the footer there are 12 items, so a first visible item of 5
                        // plus 7 visible equals 12 and page 2 is requested. onScroll fires again
                        // and again, and the flag set next keeps this to one request until that
                        // page lands.
                        if (!isListLoading) {
                            isListLoading = true;
                            currentPage += 1;
                            mCommentsAsyncLoader = new LoadCommentsTask();
                            mCommentsAsyncLoader.executeOnExecutor(mCleanableSerialExecutor, currentPage);
                        }
                    }
                }
            });
        }

        // After recreation the saved block is rebuilt and shown again; without saved state nothing
        // loads until a caller invokes showComments.
        if (null != savedInstanceState) {
            FeedBlock block = NewsDetailsFragment.restoreBlockState(savedInstanceState, COMMENTS_BLOCK_TYPE_STATE, COMMENTS_BLOCK_STATE);
            mBlock = block;

            if (block != null) {
                showComments(block);
            }
        }

        // The back button closes both this page and the details page beneath it, while the comment
        // button only leaves this page.
        getView().findViewById(R.id.comments_back_button).setOnClickListener(v -> hidePage(true));

        getView().findViewById(R.id.comments_share_button).setOnClickListener(v -> {
            // Sharing does nothing until a block is known; the shared text is the title, then ":
            // ", then the shared URL.
            if (null != mBlock) {
                new ShareDialog(getActivity(),
                        getResources().getText(R.string.share_text_string).toString(),
                        mBlock.getTitle(),
                        mBlock.getTitle() + ": " + mBlock.getSharedUrl()).show();
            }
        });

        getView().findViewById(R.id.comments_comment_button).setOnClickListener(v -> hidePage(false));

        insertAdBlock();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The progress bar is hidden on every resume; a list load that finishes later hides it
        // again anyway.
        mProgressBar.setVisibility(View.GONE);
        if (Configuration.CURRENT_CONFIG == Configuration.AppType.M1)
            NewsDetailsFragment.pauseWebViewThread(mWebView, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Configuration.CURRENT_CONFIG == Configuration.AppType.M1)
            NewsDetailsFragment.pauseWebViewThread(mWebView, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load that onStop cancelled starts again from page 1.
        if ((mCommentsAsyncLoader != null && mCommentsAsyncLoader.isCancelled())
                || (mDisqusCommentsAsyncLoader != null && mDisqusCommentsAsyncLoader.isCancelled())) {
            refresh();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // cancel(true) makes a task skip onPostExecute and report isCancelled, which onStart
        // checks to reload.
        cancelCommentsLoading();
        UIConfig.hideVirtualKeyboard(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved before a block has been shown, so a fragment recreated at that point
        // starts empty.
        if (null != mBlock) {
            Gson gson = new Gson();
            outState.putInt(COMMENTS_BLOCK_TYPE_STATE, mBlock.getType().getId());
            outState.putString(COMMENTS_BLOCK_STATE, gson.toJson(mBlock));
        }
    }

    public void showComments(FeedBlock block) {
        // The screen is pushed on every call, refreshes included.
        ContainerHolderSingleton.pushOpenScreen(getActivity(), block.getType().toString() + SCREEN_NAME);

        if (Configuration.CURRENT_CONFIG == Configuration.AppType.M1) {
            // In M1 a null block is ignored; mBlock is set first because LoadDisqusCommentsTask
            // reads its id when it finishes.
            if (block != null) {
                mBlock = block;
                mDisqusCommentsAsyncLoader = new LoadDisqusCommentsTask();
                mDisqusCommentsAsyncLoader.executeOnExecutor(mCleanableSerialExecutor);
            }

        } else {
            // The list stays hidden behind the progress bar until LoadCommentsTask gets the first
            // page back.
            mList.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            currentPage = 1;
            // As in onActivityCreated, no next page is asked for before page 1 arrives.
            isListLoading = true;
            // A fresh adapter drops comments from earlier loads; loadCommentsForBlock attaches it.
            listAdapter = new CommentsListAdapter(getActivity());
            // Removing and then re-adding the footer leaves exactly one footer, whether or not an
            // earlier short page had already removed it.
            mList.removeFooterView(mFooterView);
            mList.addFooterView(mFooterView);
            mList.setSelection(0);

            // A text block without a body has its details loaded first;
            // onBlockDetailsLoadingCompleted then goes on to loadCommentsForBlock with the loaded
            // block.
            if (block instanceof TextBlock && ((TextBlock) block).getBody() == null) {
                mDetailsAsyncLoader = new BlockDetailsLoader(getActivity(), block.getType(), block.getId(), false, this);
                mDetailsAsyncLoader.executeOnExecutor(mCleanableSerialExecutor);
            } else {
                loadCommentsForBlock(block);
            }
        }
    }

    @Override
    public void refresh() {
        // Reloads from page 1 for the current block and does nothing before a block is known; a
        // successful post and onStart also call it.
        if (null != mBlock) {
            showComments(mBlock);
        }
    }

    @Override
    public void onBlockDetailsLoadingCompleted(FeedBlock block) {
        // A result that arrives after detaching, or a details load that returned no block, leaves
        // the list hidden and requests no comments.
        if (getActivity() == null || block == null) {
            return;
        }
        loadCommentsForBlock(block);
    }

    /**
     * true pops the back stack through the feed entry and tells the host; false takes a single
     * back step.
     */
    public void hidePage(final boolean closeDetailsPage) {
        View hideView = getView().findViewById(R.id.comments_hide_view);
        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

        View commentsContent = getView().findViewById(R.id.comments_content_layout);
        Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.comments_out);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Navigation waits for the slide-out to end, so the animation runs on views that
                // are still attached.
                if (closeDetailsPage) {
                    getActivity().getSupportFragmentManager().popBackStackImmediate(BACKSTACK_STATE_FEED, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    mListener.onCommentHide();
                } else {
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        hideView.startAnimation(fadeOut);
        commentsContent.startAnimation(slideOut);
    }

    /**
     * Checks the details task, then the list task, then the M1 task, and cancels the first one
     * found running.
     */
    private void cancelCommentsLoading() {
        if (mDetailsAsyncLoader != null && mDetailsAsyncLoader.isRunning()) {
            mDetailsAsyncLoader.cancel(true);
        } else if (mCommentsAsyncLoader != null && mCommentsAsyncLoader.isRunning()) {
            mCommentsAsyncLoader.cancel(true);
        } else if (mDisqusCommentsAsyncLoader != null && mDisqusCommentsAsyncLoader.isRunning()) {
            mDisqusCommentsAsyncLoader.cancel(true);
        }
    }

    private void loadCommentsForBlock(FeedBlock block) {
        // mBlock becomes the given block, which after a details load carries its body.
        mBlock = block;
        updateSubmitCommentBlockData(block);

        // The adapter is attached only once the block is known; the request uses currentPage,
        // which showComments has just reset to 1.
        mList.setAdapter(listAdapter);
        mCommentsAsyncLoader = new LoadCommentsTask();
        mCommentsAsyncLoader.executeOnExecutor(mCleanableSerialExecutor, currentPage);
    }

    private void showSubmitCommentBlock(final View commentsBlock) {
        ImageButton submitButton = commentsBlock.findViewById(R.id.comment_submit_button);
        submitButton.setOnClickListener(v -> {
            UIConfig.hideVirtualKeyboard(getActivity());

            String commentText = ((EditText)commentsBlock.findViewById(R.id.comment_edit_text)).getText().toString();
            // The level is checked first, so a user below the required level gets the error even
            // with an empty field; with enough level, empty text is ignored without a message.
            if (UserInfo.getInstance().getSecurityLevel() < getRequiredLevel()) {
                mListener.onCommentSubmitError();
            } else if (!commentText.isEmpty()) {
                ContainerHolderSingleton.pushAddComment(getActivity(), UserInfo.getInstance().getUserId(), mBlock.getTitle());
                postComment(commentsBlock, commentText);
            }
        });

        ((TextView)commentsBlock.findViewById(R.id.comments_title)).setTextColor(UIConfig.getCommentFlagColor(getActivity()));
    }

    // Minimum user security level needed to post a comment
    private static int getRequiredLevel() {
        // For example, a level-2 user can post in other modes but gets onCommentSubmitError in P1.
        return (Configuration.CURRENT_CONFIG == Configuration.AppType.P1) ? 3 : 2;
    }

    private void updateSubmitCommentBlockData(FeedBlock block) {
        View commentsBlock = getView().findViewById(R.id.submit_comment_layout);
        ((TextView) commentsBlock.findViewById(R.id.block_title)).setText(block.getTitle());

        FrameLayout imageLayout = commentsBlock.findViewById(R.id.block_image_layout);
        // With no image URL the whole frame is hidden, so no empty box shows; otherwise its
        // spinner is shown and handed to BlockImageLoadingListener.
        if(block.getImageUrl() != null) {
            imageLayout.setVisibility(View.VISIBLE);
            ImageView imageView = commentsBlock.findViewById(R.id.block_image);
            ProgressBar pb = commentsBlock.findViewById(R.id.imageProgressBar);
            pb.setVisibility(View.VISIBLE);
            Glide.with(getView().getContext())
                    .load(block.getImageUrl())
                    .listener(new BlockImageLoadingListener(pb))
                    .into(imageView);
        } else {
            imageLayout.setVisibility(View.GONE);
        }
    }

    private void postComment(final View view, final String commentText) {
        final ImageButton submitButton = view.findViewById(R.id.comment_submit_button);
        final ProgressBar submitProgressBar = view.findViewById(R.id.commentSubmitProgressBar);

        final EditText editText = view.findViewById(R.id.comment_edit_text);
        editText.clearFocus();

        // Runs through execute() rather than mCleanableSerialExecutor, so cancelCommentsLoading
        // never stops it.
        AsyncTask<Integer, Integer, Boolean> submitCommentTask = new AsyncTask<Integer, Integer, Boolean>() {

            @Override
            protected void onPreExecute() {
                // The send button is swapped for a spinner while posting, so the same text cannot
                // be sent twice; both outcomes put the button back.
                submitButton.setVisibility(View.INVISIBLE);
                submitProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Boolean doInBackground(Integer... params) {
                // Builds API_HOST + "<urlText>/<id>/comments". For example, url text "news" and id
                // 42 give API_HOST + "news/42/comments". Locale.US keeps the id in ASCII digits.
                // Only a post the server took clears the text and reloads from page 1.
                return ApiClient.postUserComment(
                        String.format(Locale.US, SUBMIT_COMMENT_URL,
                                mBlock.getDetailsType().getUrlText(),
                                mBlock.getId()), commentText);
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                // A page left meanwhile has no view to update.
                if (getView() == null) return;
                if (isSuccess) {
                    editText.setText("");
                    refresh();
                } else {
                    // A failed post is reported through onCommentsLoadError, and the typed text
                    // stays in the field for another try.
                    mListener.onCommentsLoadError();
                }
                submitButton.setVisibility(View.VISIBLE);
                submitProgressBar.setVisibility(View.GONE);
            }
        };
        submitCommentTask.execute();
    }

    /**
     * A banner ad goes into comments_ad_layout, and each time it opens a click is pushed under
     * SCREEN_NAME.
     */
    private void insertAdBlock() {
        FrameLayout periodicAdLayout = getView().findViewById(R.id.comments_ad_layout);

        PublisherAdView periodicPublisherAdView = new PublisherAdView(this.getActivity());
        periodicPublisherAdView.setAdUnitId("/YOUR_AD_NETWORK_ID/" + Configuration.AD_ARTICLE_ID);
        periodicPublisherAdView.setAdSizes(AdSize.BANNER);

        PublisherAdRequest request = new PublisherAdRequest.Builder().build();
        periodicPublisherAdView.loadAd(request);
        periodicAdLayout.addView(periodicPublisherAdView);

        periodicPublisherAdView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                ContainerHolderSingleton.pushAdClick(getActivity(), SCREEN_NAME);
            }
        });
    }

    /**
     * The backdrop fades in while the content slides in; hidePage plays the reverse pair.
     */
    private void showStartAnimation() {
        View hideView = getView().findViewById(R.id.comments_hide_view);
        Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

        View commentsContent = getView().findViewById(R.id.comments_content_layout);
        Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.comments_in);

        hideView.startAnimation(fadeIn);
        commentsContent.startAnimation(slideIn);
    }

    /**
     * Fetches one page of comments for mBlock; the page number is the task's only parameter.
     */
    private class LoadCommentsTask extends AsyncTask<Integer, Integer, List<Comment>> {

        @Override
        protected List<Comment> doInBackground(Integer... params) {
            // mBlock is read when the task runs, so it must be set before execution, as
            // loadCommentsForBlock and the scroll path ensure.
            return ContentLoader.getBlockComments(getActivity(), mBlock, params[0], COMMENT_LOAD_COUNT);
        }

        @Override
        protected void onPostExecute(List<Comment> comments) {
            // null means failure: the page goes back to 1 and isListLoading stays true, so
            // scrolling requests nothing until showComments starts over.
            if (comments == null) {
                mProgressBar.setVisibility(View.GONE);
                currentPage = 1;
                mListener.onCommentsLoadError();
                return;
            }

            // A non-empty page turns scroll paging back on.
            if (!comments.isEmpty()) {
                listAdapter.addComments(comments);
                listAdapter.notifyDataSetChanged();

                isListLoading = false;
                Log.v("currentPage", String.valueOf(currentPage));
            }
            // A short page ends paging. For example, 7 comments are added, then the flag goes back
            // to true and the footer is removed; exactly 10 keeps the footer, so the next scroll
            // to the end asks for the following page.
            if (comments.isEmpty() || comments.size() < COMMENT_LOAD_COUNT) {
                isListLoading = true;
                mList.removeFooterView(mFooterView);
            }

            mProgressBar.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
        }

        /**
         * Status is RUNNING from the moment the task is executed, including time spent queued on
         * the executor, until it finishes.
         */
        public boolean isRunning() {
            return this.getStatus() == AsyncTask.Status.RUNNING;
        }
    }

    /**
     * M1 task: the fetched user-info text is only tested for null before the comments page is
     * loaded.
     */
    private class LoadDisqusCommentsTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            return ContentLoader.getHttpContent(UserInfo.USERINFO_URL, UserInfo.getInstance().getUserCredentials(), getActivity());
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                // The page URL carries the user's auth token and the block id; on a null result
                // the WebView is left as it was and no error is reported.
                mWebView.loadUrl(String.format(Locale.US, DISQUS_COMMENTS_URL, UserInfo.getInstance().getAuthToken(), mBlock.getId()));
            }
        }

        public boolean isRunning() {
            return this.getStatus() == AsyncTask.Status.RUNNING;
        }
    }
}
