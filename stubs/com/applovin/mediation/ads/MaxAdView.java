// Stand-in for AppLovin MAX's com.applovin.mediation.ads.MaxAdView: a plain banner view.
// No ad network is contacted; the view shows a neutral "Ad" placeholder strip so screens with
// an ad frame show where the banner sits. Loading and auto-refresh do nothing; destroy empties the view.
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaxAdView extends FrameLayout {
    public MaxAdView(String adUnitId, Context context) {
        super(context);
        setBackgroundColor(Color.rgb(238, 238, 238));
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(Color.rgb(97, 97, 97));
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The placeholder banner is already shown; nothing is fetched. */
    public void loadAd() {
    }

    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void destroy() {
        removeAllViews();
    }
}
