/*
 * Shows a paged list of feed blocks of one type and appends the next page when the user scrolls to
 * the end. newInstance stores the type as an int id in the arguments, and onActivityCreated reads
 * it back, builds the list and starts the first load through refresh. Each page is fetched by a
 * LoadJsonDataTask on the shared mCleanableSerialExecutor and merged into listAdapter on the UI
 * thread. isListLoading and currentPage are shared between the scroll listener and the task, so
 * the two decide together when the next page may be requested. Item clicks and load failures go to
 * the host activity through FeedListListener.
 */
package com.prinodex.policeone.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinodex.policeone.R;
import com.prinodex.policeone.adapter.NewsListAdapter;
import com.prinodex.policeone.data.CleanableSerialExecutor;
import com.prinodex.policeone.data.ContentLoader;
import com.prinodex.policeone.data.UIConfig;
import com.prinodex.policeone.data.block.FeedBlock;
import com.prinodex.policeone.gtm.ContainerHolderSingleton;
import com.prinodex.policeone.interfaces.RefreshContent;

import java.util.List;

public class NewsListFragment extends Fragment implements RefreshContent {

    public static final String EXTRA_FEEDBLOCK = "com.prinodex.policeone.FEEDBLOCK";
    private static final String FEED_TYPE = "feedType";
    private static final String SCREEN_NAME = " List View";


    /**
     * True while a page is loading, after a failed load and once the feed has ended; the scroll
     * listener asks for a new page only while it is false.
     */
    private boolean isListLoading;
    /**
     * Page number of the latest request. refresh resets it to 1, and onPostExecute clears the
     * adapter only when it is 1, so a first page replaces the old rows.
     */
    private int currentPage;

    private FeedListListener mListener;
    private FeedBlock.Type currNewsType;
    private CleanableSerialExecutor mCleanableSerialExecutor = new CleanableSerialExecutor();
    private NewsListAdapter listAdapter;
    private ListView mList;
    private View mFooterView;
    private ProgressBar mNewsProgressBar;


    /**
     * Arguments hold only the type's id, which onActivityCreated maps back with getTypeById.
     */
    public static NewsListFragment newInstance(FeedBlock.Type newsType) {
        NewsListFragment fragment = new NewsListFragment();
        Bundle args = new Bundle();
        args.putInt(FEED_TYPE, newsType.getId());
        fragment.setArguments(args);
        return fragment;
    }

    public NewsListFragment() {
        // Required empty public constructor
    }


    /**
     * The host activity must implement FeedListListener, or attaching fails with a
     * ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (FeedListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FeedListListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_news_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mNewsProgressBar = getView().findViewById(R.id.newsProgressBar);

        // A missing argument falls back to id 0.
        currNewsType = FeedBlock.Type.getTypeById(getArguments().getInt(FEED_TYPE, 0));

        TextView productsHeader = getView().findViewById(R.id.products_header);
        // Only the product feed shows the header, with its colours and text taken from UIConfig.
        if (currNewsType == FeedBlock.Type.PRODUCT) {
            productsHeader.setBackgroundColor(UIConfig.getProductHeaderColor(getActivity()));
            productsHeader.setTextColor(UIConfig.getProductHeaderTextColor(getActivity()));
            productsHeader.setText(UIConfig.getProductHeaderText(getActivity()));
            productsHeader.setVisibility(View.VISIBLE);
        } else {
            productsHeader.setVisibility(View.GONE);
        }

        mList = getView().findViewById(R.id.list);
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.newslist_header, null, false);
        mList.removeHeaderView(headerView);
        mList.addHeaderView(headerView);


        mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.load_news_footer, null, false);
        mList.removeFooterView(mFooterView);
        mList.addFooterView(mFooterView);
        // Blocks scroll-triggered paging until the first page has arrived.
        isListLoading = true;

        mList.setOnItemClickListener((parent, view, position, id) -> {
            // parent.getAdapter() also counts the header and footer rows, so position is used as
            // given, with no header offset subtracted.
            FeedBlock selectedFeedBlock = ((FeedBlock) parent.getAdapter().getItem(position));
            mListener.onFeedBlockSelected(selectedFeedBlock);
        });


        mList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Popular feeds have a single page, so the first scroll callback drops the footer
                // and leaves isListLoading true, and no further page is requested.
                if (currNewsType == FeedBlock.Type.POPARTICLE || currNewsType == FeedBlock.Type.POPVIDEO) {
                    finishLoading();
                } else {
                    // True when the last row, footer included, is on screen. For example, with
                    // first 0, visible 8 and total 8, and no load running, page 2 is requested.
                    if (((firstVisibleItem + visibleItemCount) == totalItemCount) && !isListLoading) {
                        currentPage += 1;
                        new LoadJsonDataTask().executeOnExecutor(mCleanableSerialExecutor, currentPage);
                    }
                }
            }
        });

        // When the view is recreated, an adapter that still holds rows is reattached instead of
        // being reloaded, so the pages already loaded and currentPage are kept.
        if (listAdapter != null && listAdapter.getCount() != 0) {
            mList.setAdapter(listAdapter);
            isListLoading = false;
        } else {
            listAdapter = new NewsListAdapter(getActivity(), currNewsType);
            refresh();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen name is the type name followed by " List View"; a null type logs the suffix
        // alone.
        String newsTypeString = currNewsType == null ? "" : currNewsType.toString();
        ContainerHolderSingleton.pushOpenScreen(getActivity(), newsTypeString + SCREEN_NAME);
    }

    public FeedBlock.Type getNewsType() {
        return this.currNewsType;
    }

    /**
     * Hides the list behind the progress bar, empties the adapter and reloads from page 1. It uses
     * mList and mNewsProgressBar, so it can only run after onActivityCreated.
     */
    @Override
    public void refresh() {
        mList.setSelection(0);
        mList.setVisibility(View.INVISIBLE);
        mNewsProgressBar.setVisibility(View.VISIBLE);
        currentPage = 1;
        listAdapter.clearNews();
        new LoadJsonDataTask().executeOnExecutor(mCleanableSerialExecutor, currentPage);
    }

    /**
     * Marks the feed as ended: isListLoading stays true, so onScroll asks for no more pages, and
     * the loading footer goes away.
     */
    private void finishLoading() {
        isListLoading = true;
        mList.removeFooterView(mFooterView);
    }

    public interface FeedListListener {
        public void onFeedBlockSelected(FeedBlock selectedBlock);

        public void onFeedListLoadError();
    }

    /**
     * Takes the page number as its single parameter, fetches that page off the UI thread with
     * ContentLoader.getFeed and merges it into the adapter in onPostExecute.
     */
    private class LoadJsonDataTask extends AsyncTask<Integer, Integer, List<FeedBlock>> {

        @Override
        protected void onPreExecute() {
            isListLoading = true;
        }

        @Override
        protected List<FeedBlock> doInBackground(Integer... integers) {
            List<FeedBlock> list = ContentLoader.getFeed(getActivity(), currNewsType, integers[0]);
            Log.v("currentPage", String.valueOf(integers[0]));
            return list;
        }

        @Override
        protected void onPostExecute(List<FeedBlock> list) {
            // A null result means the load failed. The page goes back to 1, the host hears
            // onFeedListLoadError, and isListLoading stays true, so scrolling does not retry. The
            // list's visibility is left as it was.
            if (list == null) {
                mNewsProgressBar.setVisibility(View.GONE);
                currentPage = 1;
                mListener.onFeedListLoadError();
            } else {
                // An empty page is taken as the end of the feed.
                if (list.isEmpty()) {

                    finishLoading();
                } else {

                    if (currentPage == 1) {
                        listAdapter.clearNews();
                    }

                    listAdapter.addNews(list);
                    listAdapter.notifyDataSetChanged();
                    // The adapter is attached on the first successful load, so until data arrives
                    // the list has no adapter.
                    if(mList.getAdapter() == null){
                        mList.setAdapter(listAdapter);
                    }
                    isListLoading = false;
                }
                mNewsProgressBar.setVisibility(View.GONE);
                mList.setVisibility(View.VISIBLE);
            }
        }
    }
}
