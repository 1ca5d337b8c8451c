/*
 * Turns a list of feed blocks into list rows, picking one of five row layouts by block type and
 * filling each row with its title, share button, image, lock icon and sponsor or source text.
 * getItemViewType maps a block's type to an ItemType index, and getView uses that same index to
 * choose which layout to inflate when the list supplies no recycled view. getViewTypeCount tells
 * the list how many layouts exist, so a recycled row only comes back to a block with the same
 * layout. Every bind resets the views it touches, because recycled rows keep whatever the previous
 * block set. addNews and clearNews are the only writers of the backing list.
 */
package com.prinodex.policeone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.prinodex.policeone.R;
import com.prinodex.policeone.activity.ShareDialog;
import com.prinodex.policeone.data.Configuration;
import com.prinodex.policeone.data.UIConfig;
import com.prinodex.policeone.data.block.Exclusive;
import com.prinodex.policeone.data.block.FeedBlock;
import com.prinodex.policeone.data.block.Product;
import com.prinodex.policeone.gtm.ContainerHolderSingleton;
import com.prinodex.policeone.ui.BlockImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link BaseAdapter} backing a news list.
 * <p>
 */
public class NewsListAdapter extends BaseAdapter {

    /**
     * The indices double as view-type ids and equal each constant's ordinal, 0 to 4, which getView
     * relies on when it looks a type up with values()[type].
     */
    private enum ItemType {
        ARTICLE(0),
        VIDEO(1),
        PRODUCT(2),
        BRNEWS(3),
        AD(4);

        private final int index;

        ItemType(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    private Context context;
    /**
     * A new listener is set on every bind, so a recycled row's share button always refers to the
     * block the row now shows.
     */
    private class ShareButtonClickListener implements View.OnClickListener
    {
        private FeedBlock block;
        public ShareButtonClickListener(FeedBlock b)
        {
            block = b;
        }

        @Override
        public void onClick(View v)
        {
            // The shared message is the title, then ": ", then the shared URL; a block titled
            // Patrol Tips gives "Patrol Tips: " followed by its URL.
            ShareDialog dlg = new ShareDialog(
                    context,
                    context.getResources().getText(R.string.share_text_string).toString(),
                    block.getTitle(),
                    block.getTitle() + ": " + block.getSharedUrl());
            dlg.show();
        }
    }

    private List<FeedBlock> feedBlocks;
    private FeedBlock.Type newsType;

    /**
     * Create a new NewsListAdapter backed inside of a given {@link Context}.
     * <p>
     * @param context Context within which to present the items from the news list.
     * @param newsType Type of news being displayed. Used as a parameter for analytics
     */
    public NewsListAdapter(Context context, FeedBlock.Type newsType) {
        super();
        this.context = context;
        this.newsType = newsType;
        feedBlocks = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return feedBlocks.size();
    }

    @Override
    public FeedBlock getItem(int position) {
        return feedBlocks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The type is found before the null check because it picks the layout to inflate; a
        // non-null convertView already has this type's layout.
        int type = getItemViewType(position);
        if (convertView == null) {
            // Types without their own index, such as TIP, fall through to super.getItemViewType,
            // which BaseAdapter returns as 0, so they get the ARTICLE layout.
            switch (ItemType.values()[type]) {
                case ARTICLE: {
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    convertView = layoutInflater.inflate(R.layout.news_block, parent, false);
                    break;
                }
                case VIDEO: {
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    convertView = layoutInflater.inflate(R.layout.video_block, parent, false);
                    break;
                }
                case BRNEWS: {
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    convertView = layoutInflater.inflate(R.layout.brnews_block, parent, false);
                    break;
                }
                case PRODUCT: {
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    convertView = layoutInflater.inflate(R.layout.product_block, parent, false);
                    break;
                }
                // The banner is created and loaded only when an ad row is inflated; a recycled ad
                // row skips this block and keeps the banner it already holds.
                case AD: {
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    convertView = layoutInflater.inflate(R.layout.ad_block, parent, false);
                    FrameLayout adFrame = convertView.findViewById(R.id.ad_layout);
                    PublisherAdView adView = new PublisherAdView(context);

                    adView.setAdUnitId("/00000000/" + Configuration.AD_320x50_ID );
                    adView.setAdSizes(AdSize.BANNER);
                    PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    adFrame.addView(adView);
                    // The analytics label is newsType's string plus " List View", so newsType must
                    // be non-null by the time an ad is opened.
                    adView.setAdListener(new AdListener()
                    {
                        @Override
                        public void onAdOpened()
                        {
                            // report the ad click for analytics
                            ContainerHolderSingleton.pushAdClick(context, newsType.toString() + " List View");
                            super.onAdOpened();
                        }
                    });
                    break;
                }
            }
        }
        FeedBlock feedBlock = getItem(position);

        // Ad rows have no title, share or image views, so all of this binding is skipped for them.
        if(feedBlock.getType() != FeedBlock.Type.AD) {

            TextView titleTextView = convertView.findViewById(R.id.block_title);
            if (feedBlock.getType() != FeedBlock.Type.PRODUCT) { // product blocks have a different title treatment
                titleTextView.setText(feedBlock.getFormattedTitle());
            } else {
                titleTextView.setText(feedBlock.getStrongFormattedTitle());
            }

            // BRNews does not have a share button
            if(feedBlock.getType() != FeedBlock.Type.BRNEWS) {
                // The BRNEWS layout is the only one left without a share button.
                View shareButton = convertView.findViewById(R.id.share_button);
                shareButton.setOnClickListener(new ShareButtonClickListener(feedBlock));
            }

            View blockImageLayout = convertView.findViewById(R.id.block_image_layout);
            // Visibility is set on both branches so a recycled row that hid its image for a
            // previous block shows it again.
            if (feedBlock.getImageUrl() == null) {
                // hide image view as there is no image url
                blockImageLayout.setVisibility(View.GONE);
            } else {
                blockImageLayout.setVisibility(View.VISIBLE);
                ImageView imgView = convertView.findViewById(R.id.block_image);
                ProgressBar imgDownloadProgressBar = convertView.findViewById(R.id.imageProgressBar);
                // The progress bar is shown before each load and handed to
                // BlockImageLoadingListener, which receives the outcome of the Glide request for
                // this row.
                imgDownloadProgressBar.setVisibility(View.VISIBLE);

                Glide.with(convertView.getContext())
                        .load(feedBlock.getImageUrl())
                        .listener(new BlockImageLoadingListener(imgDownloadProgressBar))
                        .into(imgView);
            }
        }

        // add a handcuff icon for tip, article and video blocks that are above
        // security level 0
        if ((feedBlock.getType() == FeedBlock.Type.ARTICLE) ||
                (feedBlock.getType() == FeedBlock.Type.TIP) ||
                (feedBlock.getType() == FeedBlock.Type.VIDEO)) {
            // Only ARTICLE, TIP and VIDEO rows look up the handcuff view; a security level above 0
            // shows it, and INVISIBLE at 0 keeps its space in the row.
            View button = convertView.findViewById(R.id.handcuff_button);
            if (feedBlock.getSecurityLevel() > 0) {
                // show special handcuff button to indicate a locked item
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.INVISIBLE);
            }
        }

        // add some special treatment for product and exclusives
        if(feedBlock.getType() == FeedBlock.Type.PRODUCT) {
            // PRODUCT and EXCLUSIVE share the product layout, so each sets both the title colour
            // and sponsor_text on every bind; otherwise a recycled row would keep the other type's
            // colour and text.
            TextView titleTextView = convertView.findViewById(R.id.block_title);
            titleTextView.setTextColor(UIConfig.getLinkColor(context));

            TextView sponsorTextView = convertView.findViewById(R.id.sponsor_text);
            // The cast relies on every PRODUCT-typed block being a Product instance, as the
            // EXCLUSIVE branch relies on Exclusive.
            sponsorTextView.setText(((Product) feedBlock).getFormattedSponsorName());
        }
        else if(feedBlock.getType() == FeedBlock.Type.EXCLUSIVE)
        {
            TextView titleTextView = convertView.findViewById(R.id.block_title);
            titleTextView.setTextColor(Color.BLACK);

            TextView sourceTextView = convertView.findViewById(R.id.sponsor_text);
            sourceTextView.setText(((Exclusive) feedBlock).getFormattedSource());
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Five, one per ItemType constant; the list keeps one recycle pool for each.
        return ItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the block's type field directly and checks it in a fixed order; the first match
        // wins.
        if (getItem(position).type == FeedBlock.Type.ARTICLE) {
            return ItemType.ARTICLE.getIndex();
        } else if (getItem(position).type == FeedBlock.Type.VIDEO) {
            return ItemType.VIDEO.getIndex();
        } else if (getItem(position).type == FeedBlock.Type.BRNEWS) {
            return ItemType.BRNEWS.getIndex();
        } else if (getItem(position).type == FeedBlock.Type.PRODUCT || getItem(position).type == FeedBlock.Type.EXCLUSIVE){
            // EXCLUSIVE blocks reuse the product layout, which is why the two types share the
            // sponsor_text view.
            return ItemType.PRODUCT.getIndex();
        } else if (getItem(position).type == FeedBlock.Type.AD){
            return ItemType.AD.getIndex();
        }

        // Any remaining type returns 0 here, the ARTICLE index.
        return super.getItemViewType(position);
    }

    /**
     * Appends a list of {@link FeedBlock} blocks to the feedBlocks list.
     * @param list news items to append to the end of the feedBlocks list
     */
    public void addNews(List<FeedBlock> list) {
        // New blocks go after the existing ones in the order given, so positions already shown
        // keep their blocks.
        feedBlocks.addAll(list);
    }

    /**
     * Clears all the news items from the list.
     */
    public void clearNews() {
        feedBlocks.clear();
    }
}
