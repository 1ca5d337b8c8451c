package com.prinodex.policeone.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinodex.policeone.R;
import com.prinodex.policeone.activity.MainActivity;
import com.prinodex.policeone.activity.ShareDialog;
import com.prinodex.policeone.data.BlockDetailsLoader;
import com.prinodex.policeone.data.CleanableSerialExecutor;
import com.prinodex.policeone.data.Configuration;
import com.prinodex.policeone.data.ContentLoader;
import com.prinodex.policeone.data.UIConfig;
import com.prinodex.policeone.data.block.Article;
import com.prinodex.policeone.data.block.BreakingNews;
import com.prinodex.policeone.data.block.Exclusive;
import com.prinodex.policeone.data.block.FeedBlock;
import com.prinodex.policeone.data.block.TextBlock;
import com.prinodex.policeone.data.block.Tip;
import com.prinodex.policeone.gtm.ContainerHolderSingleton;
import com.prinodex.policeone.interfaces.RefreshContent;
import com.prinodex.policeone.ui.NewsDetailsWebView;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers itself as both the loader's listener and the web view's listener, so loading results
 * and web view events all come back into this fragment.
 */
public class NewsDetailsFragment extends Fragment implements RefreshContent,
        BlockDetailsLoader.DetailsLoaderListener,
        NewsDetailsWebView.DetailsWebViewListener
{
    /**
     * Appended to the block type's name when reporting an opened screen, and passed on its own as
     * the screen name for ad clicks.
     */
    private static final String SCREEN_NAME = " Details View";
    /**
     * Loaded to blank the page before each new load; the page-finished and scroll checks ignore
     * URLs that start with it.
     */
    private static final String URL_CLEAR_WEBVIEW = "about:blank";
    /**
     * Base URL for the generated HTML, so relative links in the body resolve against it and still
     * reach shouldOverrideUrlLoading.
     */
    private static final String URL_ARTICLE = "http://articleurl/";
    private static final String ARTICLE_SCHEME = "article";
    private static final String HTML_BOLD_FONT_NAME = "Helvetica-Bold";
    private static final String HTML_FONT_NAME = "HelveticaNeue";
    /**
     * Milliseconds that onPause waits before pausing the web view.
     */
    private static final int ANIMATION_DURATION = 300;
    /**
     * Shown in place of any embed that can't be played here.
     */
    private static final String VIDEO_ERROR_MESSAGE = "<div align='center'>The video in this article is not available on mobile.<br><br></div>";

    private BlockDetailsListener mListener;
    private BlockDetailsLoader mDetailsAsyncLoader;
    private FeedBlock mBlock;
    private NewsDetailsWebView mWebView;
    /**
     * Loaded blocks in viewing order; the last element is the one on screen. Back navigation pops
     * it, and a block whose id equals the last entry's id is not pushed again.
     */
    private LinkedList<FeedBlock> blockHistoryStack = new LinkedList<FeedBlock>();
    private ProgressBar mProgressBar;
    private static final String DETAILS_BLOCK_TYPE_STATE = "detailsBlockTypeState";
    private static final String DETAILS_BLOCK_STATE = "detailsBlockState";
    /**
     * Shared scratch matcher, reassigned by each regex step in link handling and embed parsing;
     * nothing reads it between calls.
     */
    private Matcher mMatcher;
    /**
     * Set once the end-of-article event has been sent for the current block, so the event is
     * reported only once per block.
     */
    private boolean endTopicFlag;

    /**
     * Non-null only while a video is shown full screen; isVideoFullScreenView reads it.
     */
    private View mCustomView;

    /**
     * Callback received along with the full-screen view; it must be told when that view is hidden.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private CustomWebChromeClient mWebChromeClient = null;


   /**
    * Rebuilt on each embed parse and not read between calls.
    */
   private Pattern mPlayerIdPattern;
   private Pattern mVideoIdPattern;
   private Pattern mPlayerKeyPattern;
   private CleanableSerialExecutor mCleanableSerialExecutor = new CleanableSerialExecutor();

    /**
     * Implemented by the host activity; onAttach enforces this.
     */
    public interface BlockDetailsListener{
        public void onCommentSelected(FeedBlock block);
        public void onBlockDetailsLoadError();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time if the activity can't receive these callbacks, instead of
            // failing later on a comment tap or a load error.
            mListener = (BlockDetailsListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement BlockDetailsListener");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        return inflater.inflate(R.layout.fragment_news_details, container,
                    false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here rather than in onCreateView, so every method that uses mWebView
        // or mProgressBar needs this to have run first.
        mProgressBar = getView().findViewById(R.id.detailsProgressBar);
        mWebView=getView().findViewById(R.id.article_web_view);
        mWebView.setListener(this);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebChromeClient = new CustomWebChromeClient();
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(new DetailsWebViewClient());
        // After recreation the saved block is loaded again from scratch. The history stack is not
        // saved, so it starts over with this block.
        if (savedInstanceState != null) {
            mBlock = restoreBlockState(savedInstanceState, DETAILS_BLOCK_TYPE_STATE, DETAILS_BLOCK_STATE);
            if (mBlock != null) {
                this.showBlockDetails(mBlock);
            }
        }
        getView().findViewById(R.id.back_button)
                .setOnClickListener(v -> {
                    // With more than one entry, the previous block is redrawn from its stored
                    // result without a new load; for example, stack [A, B] becomes [A] and A is
                    // shown. With one entry or none, the activity handles back.
                    if(blockHistoryStack.size()>1){
                        blockHistoryStack.removeLast();
                        mBlock=blockHistoryStack.getLast();
                        // Reset so that reaching the end of the re-shown article is reported
                        // again.
                        endTopicFlag = false;
                        showTextBlockDetails((TextBlock) mBlock);
                    }else{
                        getActivity().onBackPressed();
                    }

                });
        getView().findViewById(R.id.share_button)
                .setOnClickListener(v -> {
                    if (mBlock != null) {
                        // The shared text is the title and the block's shared URL, joined as
                        // "title: url".
                        ShareDialog dialog=new ShareDialog(getActivity(),getResources().getText(R.string.share_text_string).toString(),mBlock.getTitle(),mBlock.getTitle() + ": " + mBlock.getSharedUrl());
                        dialog.show();
                    }
                });
        View commentButton = getView().findViewById(R.id.comment_button);
        // Comments are offered only for the C1 and M1 app types; every other configuration hides
        // the button.
        if (Configuration.CURRENT_CONFIG == Configuration.AppType.C1 ||
                Configuration.CURRENT_CONFIG == Configuration.AppType.M1) {
            commentButton.setVisibility(View.VISIBLE);
            commentButton.setOnClickListener(v -> {
                mListener.onCommentSelected(mBlock);
            });
        }else{
            commentButton.setVisibility(View.GONE);
        }
        insertAdBlock();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Resumes the web view that onPause's delayed task may have paused.
        pauseWebViewThread(mWebView, false);
        if(mDetailsAsyncLoader!=null)
        {
            // A load that finished while the fragment was away still needs its progress bar
            // hidden.
            if (mDetailsAsyncLoader.isFinished()) {

                this.mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Handler handler = new Handler();
        // Skipped when the fragment has been resumed again within the delay.
        final Runnable pausePlayer = () -> {
                if (!isResumed()) pauseWebViewThread(mWebView, true);
        };
        // Because of the ANIMATION_DURATION delay, a quick pause followed by a resume never pauses
        // the web view.
        handler.postDelayed(pausePlayer, ANIMATION_DURATION);
        // Puts the activity's normal content back if a video was full screen when the fragment
        // paused.
        if (isVideoFullScreenView()) {
            closeFullScreenVideo();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // A load that onStop cancelled starts again.
        if (mDetailsAsyncLoader != null && mDetailsAsyncLoader.isCancelled()) {
            refresh();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a running load is cancelled; onStart looks for the cancelled state to start it
        // again.
        cancelDetailsLoading();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Type id and JSON are stored together, because restoreBlockState needs both to rebuild
        // the right subclass.
        if (mBlock != null) {
            final Gson gson = new Gson();
            outState.putInt(DETAILS_BLOCK_TYPE_STATE, mBlock.getType().getId());
            outState.putString(DETAILS_BLOCK_STATE, gson.toJson(mBlock));
        }
    }

    /**
     * Rebuilds a block saved by onSaveInstanceState: the type id picks the concrete class for
     * Gson, and the JSON fills it in. Returns null when the type id maps to no type or the JSON is
     * missing.
     */
    public static FeedBlock restoreBlockState(Bundle dataHolder,
                                              String typeKey, String contentKey)
    {
        final int typeId = dataHolder.getInt(typeKey);
        final FeedBlock.Type type = FeedBlock.Type.getTypeById(typeId);
        final String json = dataHolder.getString(contentKey, null);
        if (type != null && json != null) {
            final Gson gson = new Gson();
            Type objType = null;
            // Only ARTICLE, TIP, EXCLUSIVE and BRNEWS are mapped to a concrete class here.
            switch (type) {
            case ARTICLE:
                objType = new TypeToken<Article>(){}.getType();
                break;
            case TIP:
                objType = new TypeToken<Tip>(){}.getType();
                break;
            case EXCLUSIVE:
                objType = new TypeToken<Exclusive>(){}.getType();
                break;
            case BRNEWS:
                objType = new TypeToken<BreakingNews>(){}.getType();
                break;
            }
            try {
                return gson.fromJson(json, objType);
            } catch (NullPointerException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Starts loading a block's full details, and the result arrives in
     * onBlockDetailsLoadingCompleted. Each call replaces mDetailsAsyncLoader with a new loader.
     * The block passed in needs only a type and an id, as with the Article built from a bare id in
     * link handling.
     */
    public void showBlockDetails(final FeedBlock block) {
        mBlock = block;
        ContainerHolderSingleton.pushOpenScreen(getActivity(), mBlock.getType().toString()+SCREEN_NAME);

        //reset end topic check
        endTopicFlag = false;

        // The page stays hidden behind the progress bar until the load completes, and blanking the
        // web view first keeps the previous article from showing.
        mWebView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mWebView.loadUrl(URL_CLEAR_WEBVIEW);
        mDetailsAsyncLoader = new BlockDetailsLoader(getActivity(),
                mBlock.getDetailsType(), mBlock.getId(), true, this);
        // Runs on this fragment's own executor instance rather than a shared one.
        mDetailsAsyncLoader.executeOnExecutor(mCleanableSerialExecutor);
    }

    /**
     * Forgets the current block and the whole back history; after this, refresh does nothing until
     * a new block is shown.
     */
    public void clearBlockDetails() {
        mBlock = null;
        blockHistoryStack.clear();
    }

    @Override
    public void refresh() {
        // With no current block there is nothing to reload.
        if (mBlock != null) {
            this.showBlockDetails(mBlock);
        }
    }

    @Override
    public void onBlockDetailsLoadingCompleted(FeedBlock result) {
    	
    	// If activity was destroyed before this call back was triggered
        // then don't try to do anything
    	if (getActivity() != null) {
            if (result != null) {
                mBlock = result;

                // don't push the same block twice in a row
                if (blockHistoryStack.isEmpty() || blockHistoryStack.getLast().getId() != result.getId()) {
                    // Back navigation depends on this stack, and reloading the same article leaves
                    // it unchanged.
                    blockHistoryStack.add(result);
                }
                // Every loaded result is cast to TextBlock, so the loader must deliver text
                // blocks.
                showTextBlockDetails((TextBlock)result);

                mProgressBar.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
                // A null result means the load failed, and the activity decides what to show.
                mListener.onBlockDetailsLoadError();
            }
        }
    }

    /**
     * Reports reaching the end of the article once per shown block, and only when the block has a
     * title. DetailsWebViewClient's scroll check calls it, and endTopicFlag is cleared by
     * showBlockDetails and by back navigation.
     */
    public void onEndArticleReached() {
        if (!endTopicFlag) {
            if( mBlock.getTitle()!=null ) {
                Log.v("END reached", String.valueOf(mBlock.getTitle()));
                endTopicFlag = true;
                // push scroll event to google tag manager
                ContainerHolderSingleton.pushArticleScrolled(getActivity(),mBlock.getTitle());
            }
        }
    }

    public boolean isVideoFullScreenView() {
        return mCustomView != null;
    }

    /**
     * Delegates to the chrome client, which returns at once when no video is full screen.
     */
    public void closeFullScreenVideo() {
        mWebChromeClient.onHideCustomView();
    }
    
    /**
     * Calls WebView.onPause or WebView.onResume by reflection, depending on pause. Any exception
     * is printed and otherwise ignored.
     */
    public static void pauseWebViewThread(WebView webView, boolean pause) {
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod(pause ? "onPause" : "onResume", (Class[]) null)
                    .invoke(webView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelDetailsLoading() {
        if (mDetailsAsyncLoader != null && mDetailsAsyncLoader.isRunning()) {
            mDetailsAsyncLoader.cancel(true);
        }
    }
    /**
     * Draws a loaded block as one HTML document: a style head, then header media, title, a date
     * and source line, the body, and recommended-article links. Null fields are left out, and the
     * page loads with URL_ARTICLE as its base.
     */
    private void showTextBlockDetails(final TextBlock textBlock) {

        // In this format string %% is a literal percent sign; the only %s is the link colour taken
        // from UIConfig.
        final String styling = String.format
            (
                "<head>" +
                    "<style>" +
                    "a:link {color:%s;} " +
                    "input[type=\"image\"], img {width:auto !important; height:auto !important; max-width:100%%;} " +
                    "table {width:auto !important; height:auto !important; max-width:100%%;} " +
                    "table img {width:auto !important; height:auto !important; max-width:none;} " +
                    ".recommend-section {display:block; float:left; clear:both; width:100%%} " +
                    ".header-image {width:100%% !important;} " +
                    ".embed-video * {max-width:100%%;} " +
                    "iframe{width:100%%;} " +
                    "</style> " +
                "</head>",
                UIConfig.getLinkColorString(getActivity())
            );


        final StringBuilder sb = new StringBuilder();
        sb.append(String.format("<body><font face=\"%s\">", HTML_FONT_NAME));

        // Insert related video or image
        if (textBlock.getRelatedVideo() != null) {

            // Brightcove videos
            if (textBlock.getBrightcoveUrl() != null) {
                Log.v("VIDEO TYPE", "BRIGHTCOVE");
                sb.append(String.format("<video width=\"100%%\" height=\"40%%\" src=\"%s\" webkitallowfullscreen mozallowfullscreen allowfullscreen controls></video>",
                    textBlock.getBrightcoveUrl()));

            // Embed code videos
            } else if (textBlock.getRelatedVideo().getEmbedCode() != null) {
                Log.v("VIDEO TYPE", "EMBED");
                sb.append("<div class=\"embed-video\">");
                sb.append(getFormattedEmbedCode(textBlock.getRelatedVideo().getEmbedCode()));
                sb.append("</div>");
            }
        } else if (textBlock.getImageUrl() != null) {
            sb.append(String.format("<div align = \"center\"><img class=\"header-image\" src=\"%s\"></img></div>", textBlock.getImageUrl()));
        }

        // Insert title
        if (textBlock.getTitle() != null) {
            sb.append(String.format("<font face = \"%s\" size = \"5\">%s</font><br>",
                HTML_FONT_NAME, textBlock.getTitle()));
        }

        // Insert post date and source if available
        final Date postDate = textBlock.getPostDate();
        if (postDate != null) {
            sb.append("<hr width=\"100%\" size = \"1\", color = \"#CACACA\">");
            // Full month name, day without padding and four-digit year, in US English whatever the
            // device locale.
            final SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM d yyyy", Locale.US);
            sb.append(String.format("<font color = \"#444444\">%s</font>",
                dateFormatter.format(postDate)));
        }

        // The source follows the date on the same line after a bar; without a source, only a line
        // break ends the line.
        if (textBlock.getSource() != null) {
            sb.append(String.format("<font color = \"#444444\"> | %s<br> </font>",
                textBlock.getSource()));
        } else {
            sb.append("<br>");
        }
        sb.append("<hr width=\"100%\" size = \"1\", color = \"#CACACA\">");

        // Insert body text
        if (textBlock.getBody() != null) {
            sb.append(String.format("<div style=\"line-height:2.0\"><font face = \"%s\" size=\"4\">%s</font></div>",
                    HTML_FONT_NAME, textBlock.getBody()));
        }

        // Insert recommended articles
        if (textBlock.getRecommendedArticles() != null &&
                textBlock.getRecommendedArticles().size() > 0)
        {
            sb.append(String.format("\n<div class=\"recommend-section\"><br><font face = \"%s\" size = \"5\">%s</font>",
                HTML_BOLD_FONT_NAME, "WE RECOMMEND:"));
            sb.append("<hr width=\"100%\" size = \"1\", color = \"#CACACA\">");
            for (final Article recommendedArticle : textBlock.getRecommendedArticles()) {
                sb.append(String.format("<a href = \"%s\">" +
                                "<font face = \"%s\" size = \"4\">%s</font></a><br><br>",
                        String.format(Locale.US, "%s://%d", ARTICLE_SCHEME, recommendedArticle.getId()),
                        HTML_FONT_NAME,
                        recommendedArticle.getTitle()));
            }
            sb.append("</div>");
        }

        sb.append("</font>").append("</body>");

        // The base URL gives relative links something to resolve against; the history URL is left
        // null.
        mWebView.loadDataWithBaseURL( URL_ARTICLE, styling + sb.toString(), "text/html", "UTF-8", null);
    }
    /**
     * Swaps the activity's content for a black full-screen container holding the player's view,
     * and later puts the original content back. mCustomView and mCustomViewCallback live in the
     * fragment so that lifecycle code can check for full-screen video and close it.
     */
    private class CustomWebChromeClient extends WebChromeClient{
        private FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        private FrameLayout mContentView;
        private FrameLayout mCustomViewContainer;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // Only one full-screen view is allowed at a time, so a second request is dismissed at
            // once through its callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The activity's root layout is hidden and kept, so that onHideCustomView can set it
            // back as the content view.
            mContentView = getActivity().findViewById(R.id.root);
            mContentView.setVisibility(View.GONE);
            mCustomViewContainer = new FrameLayout(getActivity());
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(LayoutParameters);
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            // Full-screen video follows the device's rotation, and hiding it locks the screen to
            // portrait again.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            getActivity().setContentView(mCustomViewContainer);
        }

        @Override
        public void onHideCustomView() {
            // Returns at once when no video is full screen.
            if (mCustomView == null) {
                return;
            }
            else
            {
                mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                // The player is told its view is gone before the original content returns.
                mCustomViewCallback.onCustomViewHidden();
                mContentView.setVisibility(View.VISIBLE);
                getActivity().setContentView(mContentView);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }
    /**
     * Handles page completion and every link tap in the generated article.
     */
    private class DetailsWebViewClient extends WebViewClient {

        /**
         * If the page can't scroll any further down, the reader already sees the end, for example
         * a short article that fits the screen, so the end event is sent.
         */
        public void calculateScrollStatus(WebView newsDetailsWebView, String url) {
            if (!newsDetailsWebView.canScrollVertically(1)
                    && !url.startsWith(URL_CLEAR_WEBVIEW)) {
                onEndArticleReached();
            }
        }

        public void onPageFinished(WebView newsDetailsWebView, String url) {
            // Don't do anything when clearing a web view
            if (url.startsWith(URL_CLEAR_WEBVIEW)) {
                return;
            }

            // Waits 200 ms after the page finishes before checking whether it can scroll.
            Handler handler=new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    calculateScrollStatus(newsDetailsWebView, url);
                }
            };

            handler.postDelayed(r, 200);
        }

        /**
         * Always returns true, so the web view never navigates by itself: article links load in
         * place and every other link goes to an external app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            int lastNumberInt;

            if (url.startsWith(ARTICLE_SCHEME)) {
                final Pattern pattern = Pattern.compile("^[^0-9]+([0-9]+)$");
                mMatcher = pattern.matcher(url);
                if (mMatcher.find()) {
                    lastNumberInt = Integer.parseInt(mMatcher.group(1));
                    Log.v("lastNumberInt", String.valueOf(lastNumberInt));
                    final Article documentBlock = new Article(lastNumberInt);
                    showBlockDetails(documentBlock);
                }
            } else {
                try {
                    // Other links go to whichever app handles ACTION_VIEW; if none can, a dialog
                    // shows the external-link error string.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    MainActivity.showSimpleDialog(
                            getActivity(),
                            getActivity().getString(R.string.external_link_error_string));
                }
            }
            return true;
        }
    }

    /**
     * Adds a banner ad to the details ad layout and reports each time the ad is opened. It needs
     * the fragment's view, so it runs from onActivityCreated.
     */
    private void insertAdBlock(){
        FrameLayout adLayout=getView().findViewById(R.id.details_ad_layout);
        PublisherAdView adView = new PublisherAdView(getActivity());
        // Set the ad unit ID and set the ad sizes.
        adView.setAdUnitId("/NETWORK_CODE/" + Configuration.AD_ARTICLE_ID);
        adView.setAdSizes(AdSize.BANNER);
        PublisherAdRequest adRequest =new PublisherAdRequest.Builder().build();
        adView.loadAd(adRequest);
        adLayout.addView(adView);
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdOpened(){
                super.onAdOpened();
                //push ad click event to google tag manager
                ContainerHolderSingleton.pushAdClick(getActivity(), SCREEN_NAME);
            }
        });

    }

    /**
     * Turns raw embed HTML into something this web view can show, or into the error message.
     * Embeds containing anv_mcp are refused. Embeds mentioning x-shockwave-flash become an iframe
     * if they contain youtube, fill a player template if they contain brightcove, and are refused
     * otherwise. Any other embed passes through unchanged.
     */
    private String getFormattedEmbedCode(String embedCode){

        if(embedCode.contains("anv_mcp")){
            Log.v("VIDEO_TYPE", "SCRIPT");
            return VIDEO_ERROR_MESSAGE;
        }

        // Handle Flash videos
        if(embedCode.contains("x-shockwave-flash")){

            // Handles Youtube videos
            if(embedCode.contains("youtube")){
                Log.v("VIDEO_TYPE", "YOUTUBE");
                mPlayerIdPattern=Pattern.compile("(?i)src(?-i)=\"(.+?)\"");
                mMatcher=mPlayerIdPattern.matcher(embedCode);

                if(mMatcher.find()){
                    return String.format(
                                    "<iframe class=\"youtube-player\" type=\"text/html\" src=\"%s\" width=\"100%%\" height=\"40%%\" frameborder=\"0\"></iframe>",
                                    mMatcher.group(1).replaceAll("youtube.com/v","youtube.com/embed")
                    );
                }else{
                    return VIDEO_ERROR_MESSAGE;
                }

            }else if(embedCode.contains("brightcove")){
                Log.v("VIDEO_TYPE", "brightcove flash");

                // Player id, player key and video id must all be found; if any one is missing, the
                // result is the error message. Here playerId="123 gives 123.
                mPlayerIdPattern=Pattern.compile("(?i)playerId(?-i)=\"?(\\d+)");
                mMatcher=mPlayerIdPattern.matcher(embedCode);
                String playerId;
                if(mMatcher.find()){
                    playerId = mMatcher.group(1);
                }else{
                    return VIDEO_ERROR_MESSAGE;
                }

                // The key is the shortest run up to the first &, whitespace or * character, so
                // playerKey=abc&x=1 gives abc.
                mPlayerKeyPattern=Pattern.compile("(?i)playerKey(?-i)=\"?(.+?)[&\\s*]");
                mMatcher=mPlayerKeyPattern.matcher(embedCode);
                String playerKey;
                if(mMatcher.find()){
                    playerKey = mMatcher.group(1);
                }else{
                    return VIDEO_ERROR_MESSAGE;
                }

                mVideoIdPattern=Pattern.compile("(?i)videoId(?-i)=\"?(\\d+)");
                mMatcher=mVideoIdPattern.matcher(embedCode);
                String videoId;
                if(mMatcher.find()){
                    videoId = mMatcher.group(1);
                }else{
                    return VIDEO_ERROR_MESSAGE;
                }

                String videoPlayer;
                try {
                    // The asset is used as a format string and filled with player id, player key
                    // and video id in that order. An asset that can't be read falls back to the
                    // error message.
                    videoPlayer = ContentLoader.convertInputStreamToString(getActivity().getAssets().open("brightcove_player.html"));

                    return String.format(videoPlayer,playerId, playerKey, videoId);
                } catch (IOException e) {
                    return VIDEO_ERROR_MESSAGE;
                }

            }else{
                Log.v("VIDEO_TYPE", "FLASH");
                return VIDEO_ERROR_MESSAGE;
            }

        }else{
            // Embeds that don't mention flash are inserted as given.
            return embedCode;
        }
    }
}
