// Stand-in for AppLovin MAX's com.applovin.mediation.ads.MaxAdView: a plain banner view.
// No ad network is contacted; the view shows a neutral "Ad" placeholder strip so screens with
// an ad frame show where the banner sits. Auto-refresh and destroy only change local state.
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private boolean autoRefresh = true;
    private boolean destroyed = false;
    private int loadCount = 0;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        setBackgroundColor(Color.rgb(238, 238, 238));
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(Color.rgb(97, 97, 97));
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** Loads the placeholder banner (counts the loads, nothing is fetched). */
    public void loadAd() {
        if (!destroyed) {
            loadCount++;
        }
    }

    public int getLoadCount() {
        return loadCount;
    }

    public void startAutoRefresh() {
        autoRefresh = true;
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
    }

    public boolean isAutoRefreshing() {
        return autoRefresh && !destroyed;
    }

    public void destroy() {
        destroyed = true;
        autoRefresh = false;
        removeAllViews();
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
