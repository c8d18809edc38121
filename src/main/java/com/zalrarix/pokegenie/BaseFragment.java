package com.zalrarix.pokegenie;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalrarix.pokegenie.pokegenie.DATA_M;

/**
 * Shared base of the app's fragments. It does for a fragment what BaseActivity does for an
 * activity with the shared banner: the ad frames belong to the hosting activity's layout, so
 * they are looked up through getActivity().
 */
public class BaseFragment extends Fragment {

    /**
     * Subclasses returning true must be hosted by an activity whose layout holds the ad frames
     * (R.id.adview_layout and R.id.adbackground).
     */
    protected boolean hasAds() {
        return false;
    }

    protected boolean needToPauseAds() {
        return false;
    }

    protected ViewGroup getAdBackgroundFrame() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        return activity.findViewById(R.id.adbackground);
    }

    protected ViewGroup getAdFrame() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        return activity.findViewById(R.id.adview_layout);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateAds();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (hasAds()) {
            // Leaves the shared ad view free for the next screen's updateAds to attach.
            ViewGroup adView = getAdFrame();
            if (adView != null) {
                adView.removeAllViews();
            }
        }
    }

    /**
     * Same as BaseActivity.updateAds: moves the single shared ad view into the host's ad frame,
     * or hides both frames when ads are disabled.
     */
    public void updateAds() {
        if (hasAds()) {
            ViewGroup adView = getAdFrame();
            if (adView != null) {
                adView.removeAllViews();

                if (!DATA_M.getM().disableAds) {
                    if (DATA_M.getM().maxBackgroundView != null && DATA_M.getM().maxAdView != null) {
                        ViewGroup parent = (ViewGroup) DATA_M.getM().maxBackgroundView.getParent();
                        if (parent != null) {
                            parent.removeView(DATA_M.getM().maxBackgroundView);
                        }

                        adView.addView(DATA_M.getM().maxBackgroundView);

                        DATA_M.getM().resumeAds();
                    }
                } else {
                    adView.setVisibility(View.GONE);
                    ViewGroup bgView = getAdBackgroundFrame();
                    if (bgView != null) {
                        bgView.setVisibility(View.GONE);
                    }
                }
            }
        }

        if (needToPauseAds()) {
            DATA_M.getM().pauseAds();
        }
    }
}
