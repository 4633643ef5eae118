/*
 * Common base for fragments that may show a no-network bar. Slide animations are loaded in
 * onCreate. Once the activity exists, the view with id no_network is looked up and shown or hidden
 * to match current connectivity. Subclasses then pass each NetworkStatusEvent to
 * consumeNetworkEvent to slide the bar in or out. The bar is optional, and each use checks it for
 * null.
 */
package com.dravetra.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dravetra.R;
import com.dravetra.event.NetworkStatusEvent;
import com.dravetra.network.NetworkHelper;

/**
 * Base class to hold common code.
 */
public class BaseFragment extends Fragment {
    Animation slideUp;
    Animation slideDown;

    View noNetworkBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        slideDown =  AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() returns the view built in onCreateView, so the bar can't be looked up earlier,
        // in onCreate.
        noNetworkBar = getView().findViewById(R.id.no_network);
        if(noNetworkBar!=null) {
            if (NetworkHelper.isNetworkAvailable(getActivity()))
                noNetworkBar.setVisibility(View.GONE);
            else
                noNetworkBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Hides the bar by sliding up on reconnect and shows it by sliding down on loss. The tag only
     * labels the log lines.
     */
    void consumeNetworkEvent(NetworkStatusEvent event,String tag) {
        // The listener is set again on every event. The bar becomes GONE only when the slide-up
        // finishes, so it stays visible while it animates out.
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (noNetworkBar != null) noNetworkBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (event.isConnected() && noNetworkBar != null && noNetworkBar.getVisibility()==View.VISIBLE) {
            noNetworkBar.startAnimation(slideUp);
            Log.d(tag,"network connected event received");
        }
        else{
            // The bar is made VISIBLE before slideDown starts so the animation is drawn. A bar
            // that is already visible is left alone, so repeated loss events don't restart it.
            if (noNetworkBar != null && View.GONE==noNetworkBar.getVisibility()) {
                noNetworkBar.setVisibility(View.VISIBLE);
                noNetworkBar.startAnimation(slideDown);
            }
            Log.d(tag,"network lost event received");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // consumeNetworkEvent uses slideUp without a null check, so it must not run after
        // onDestroy.
        slideDown=null;
        slideUp =null;
    }

}
