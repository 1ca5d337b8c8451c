/*
 * Shows a side menu that slides in over a half-transparent overlay and reports to the host through
 * SideMenuListener when it opens, closes, hides or when an entry is chosen. Choosing an entry logs
 * a menu click with its title and plays the slide-out. The chosen FeedBlock.Type is reported only
 * when that animation ends, so the host acts after the menu has left. Which entries show depends
 * on Configuration.CURRENT_CONFIG. mStopped pairs each onMenuClose in onStop with another
 * onMenuOpen in onStart while the menu stays in place.
 */
package com.prinodex.policeone.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.prinodex.policeone.R;
import com.prinodex.policeone.data.Configuration;
import com.prinodex.policeone.data.UIConfig;
import com.prinodex.policeone.data.block.FeedBlock;
import com.prinodex.policeone.gtm.ContainerHolderSingleton;

/**
 * A simple {@link Fragment} subclass.
 */
public class SideMenuFragment extends Fragment {
    /**
     * The host activity, cast in onAttach, which throws a ClassCastException if the activity does
     * not implement SideMenuListener.
     */
    private SideMenuListener mListener;
    /**
     * Both views are looked up in showStartAnimation. hideMenu and selectMenu animate them, so
     * they work only after onActivityCreated.
     */
    private View mSideMenuView;
    private View mHideView;
    /**
     * True after a stop that did not remove the fragment, so onStart sends onMenuOpen again.
     */
    private boolean mStopped;

    public SideMenuFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (SideMenuListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SideMenuListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Pairs with onMenuClose in onStop; a stop that leaves the menu in place is paired again
        // in onStart.
        mListener.onMenuOpen();
        return inflater.inflate(R.layout.fragment_side_menu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((TextView) getView().findViewById(R.id.menu_news_separator)).setTextColor(UIConfig.getSidemenuItemColor(getActivity()));
        ((TextView) getView().findViewById(R.id.menu_video_separator)).setTextColor(UIConfig.getSidemenuItemColor(getActivity()));

        final TextView homeItem = getView().findViewById(R.id.menu_home_item);
        homeItem.setTextColor(UIConfig.getSidemenuItemColor(getActivity()));
        homeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The entry's own text is logged as the menu title.
                selectMenu(FeedBlock.Type.HOME, homeItem.getText().toString());
            }
        });

        final TextView newsItem = getView().findViewById(R.id.menu_news_item);
        newsItem.setTextColor(UIConfig.getSidemenuItemColor(getActivity()));
        newsItem.setOnClickListener(view -> selectMenu(FeedBlock.Type.ARTICLE, newsItem.getText().toString()));

        final TextView newsPopularItem = getView().findViewById(R.id.menu_news_popular_item);
        newsPopularItem.setTextColor(UIConfig.getSidemenuItemColor(getActivity()));
        // The two popular entries log their text prefixed with "News " or "Videos ", so they are
        // logged under different titles.
        newsPopularItem.setOnClickListener(view -> selectMenu(FeedBlock.Type.POPARTICLE, "News " + newsPopularItem.getText().toString()));

        final TextView videoItem = getView().findViewById(R.id.menu_video_item);
        videoItem.setTextColor(UIConfig.getSidemenuItemColor(getActivity()));
        videoItem.setOnClickListener(view -> selectMenu(FeedBlock.Type.VIDEO, videoItem.getText().toString()));

        final TextView videoPopularItem = getView().findViewById(R.id.menu_video_popular_item);
        videoPopularItem.setTextColor(UIConfig.getSidemenuItemColor(getActivity()));
        videoPopularItem.setOnClickListener(view -> selectMenu(FeedBlock.Type.POPVIDEO, "Videos " + videoPopularItem.getText().toString()));

        final TextView tipsItem = getView().findViewById(R.id.menu_tips_item);
        // The M1 configuration hides the tips entry and its separator; every other configuration
        // wires it up.
        if(Configuration.CURRENT_CONFIG == Configuration.AppType.M1) {
            tipsItem.setVisibility(View.GONE);
            getView().findViewById(R.id.menu_tips_separator).setVisibility(View.GONE);
        } else {
            tipsItem.setTextColor(UIConfig.getSidemenuItemColor(getActivity()));
            tipsItem.setOnClickListener(view -> selectMenu(FeedBlock.Type.TIP, tipsItem.getText().toString()));
        }

        final TextView exclusiveItem = getView().findViewById(R.id.menu_exclusive_item);
        exclusiveItem.setTextColor(UIConfig.getSidemenuItemColor(getActivity()));
        exclusiveItem.setOnClickListener(view -> selectMenu(FeedBlock.Type.EXCLUSIVE, exclusiveItem.getText().toString()));

        final TextView productsItem = getView().findViewById(R.id.menu_products_item);
        productsItem.setTextColor(UIConfig.getSidemenuItemColor(getActivity()));
        productsItem.setOnClickListener(view -> selectMenu(FeedBlock.Type.PRODUCT, productsItem.getText().toString()));

        // Only FR1 makes the safety entry and its separator visible; other configurations leave
        // both as the layout defines them.
        if (Configuration.CURRENT_CONFIG == Configuration.AppType.FR1) {
            getView().findViewById(R.id.menu_safety_separator).setVisibility(View.VISIBLE);
            final TextView safetyItem = getView().findViewById(R.id.menu_safety_item);
            safetyItem.setVisibility(View.VISIBLE);
            safetyItem.setTextColor(UIConfig.getSidemenuItemColor(getActivity()));
            safetyItem.setOnClickListener(view -> selectMenu(FeedBlock.Type.SAFETY, safetyItem.getText().toString()));
        }

        // Plays the slide-in after every entry is wired, and also sets the view fields that the
        // exit animations need.
        showStartAnimation();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mStopped) {
            mStopped = false;
            mListener.onMenuOpen();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // isRemoving is true when the fragment is being taken out, and then no reopen is sent.
        mStopped = !isRemoving();
        mListener.onMenuClose();
    }

    public interface SideMenuListener {
        public void onMenuOpen();
        public void onMenuClose();
        public void onMenuHide();
        public void onMenuSelected(FeedBlock.Type type);
    }

    /**
     * Plays the same exit animations as selectMenu but reports onMenuHide when the slide-out ends.
     */
    public void hideMenu() {
        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        Animation menuRight = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_right);
        menuRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mListener.onMenuHide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mHideView.startAnimation(fadeOut);
        mSideMenuView.startAnimation(menuRight);
    }

    private void showStartAnimation() {
        mHideView = getView().findViewById(R.id.hide_view);
        // The overlay is set to half opacity, and the fade-in animation then plays on it.
        mHideView.setAlpha(0.5f);
        Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        Animation menuLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_left);
        mSideMenuView = getView().findViewById(R.id.side_menu_view);
        mHideView.startAnimation(fadeIn);
        mSideMenuView.startAnimation(menuLeft);
    }

    /**
     * The click is logged at once, while the host hears of the choice only at the end of the
     * slide-out. Only menuRight carries the listener, so the fade's timing has no effect on when
     * the host is told.
     */
    private void selectMenu(final FeedBlock.Type blockType, String blockTitle) {
        ContainerHolderSingleton.pushMenuClick(getActivity(), blockTitle);
        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        Animation menuRight = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_right);
        menuRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mListener.onMenuSelected(blockType);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mHideView.startAnimation(fadeOut);
        mSideMenuView.startAnimation(menuRight);
    }
}
