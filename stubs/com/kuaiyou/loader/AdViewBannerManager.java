// Stand-in for the AdView (kuaiyou) SDK's com.kuaiyou.loader.AdViewBannerManager: a plain banner.
// No ad network is contacted. With an ad unit id the manager builds a placeholder banner view and,
// once a listener is set, reports it on the main looper as the SDK would (ready, received,
// displayed); without one it reports a failed load. A tap on the banner reports a click.
package com.kuaiyou.loader;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kuaiyou.loader.loaderInterface.AdViewBannerListener;

public class AdViewBannerManager {
    public static final int BANNER_AUTO_FILL = 0;

    private final String appId;
    private final RelativeLayout adLayout;
    private AdViewBannerListener listener;
    private boolean loaded = false;

    public AdViewBannerManager(Context context, String appId, String posId, int bannerSize, boolean autoClose) {
        this.appId = appId;
        adLayout = new RelativeLayout(context);
        adLayout.setBackgroundColor(Color.rgb(238, 238, 238));
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(Color.rgb(97, 97, 97));
        label.setGravity(Gravity.CENTER);
        adLayout.addView(label, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && loaded) {
                    listener.onAdClicked();
                }
            }
        });
    }

    public void setOnAdViewListener(AdViewBannerListener adViewListener) {
        this.listener = adViewListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver();
            }
        });
    }

    private void deliver() {
        AdViewBannerListener l = listener;
        if (l == null) {
            return;
        }
        if (appId == null || appId.length() == 0) {
            l.onAdFailedReceived("Invalid app id");
            return;
        }
        loaded = true;
        l.onAdReady();
        l.onAdReceived();
        l.onAdDisplayed();
    }

    /** Seconds between refreshes; -1 turns refresh off. The placeholder banner never refreshes. */
    public void setRefreshTime(int seconds) {
    }

    public View getAdViewLayout() {
        return adLayout;
    }
}
