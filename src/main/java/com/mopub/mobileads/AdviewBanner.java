/*
 * Bridges an ad SDK banner manager into MoPub's custom banner event. loadBanner keeps the MoPub
 * listener, builds the manager from the server extras and registers this object for its callbacks.
 * Loaded, failed and clicked callbacks are passed on to that listener. After onInvalidate clears
 * both fields, the null checks make later callbacks do nothing.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

import com.kuaiyou.loader.AdViewBannerManager;
import com.kuaiyou.loader.loaderInterface.AdViewBannerListener;

import java.util.Map;

public class AdviewBanner extends CustomEventBanner implements
        AdViewBannerListener {
    public static final String AD_UNIT_ID_KEY = "adUnitID";
    private AdViewBannerManager adViewManager;
    private CustomEventBannerListener mBannerListener;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        mBannerListener = customEventBannerListener;
        if (serverExtras != null) {
            String adunitId = serverExtras.get(AD_UNIT_ID_KEY);
            // adunitId is null when the extras lack the key, and it is passed on as is.
            adViewManager = new AdViewBannerManager(context, adunitId, null, AdViewBannerManager.BANNER_AUTO_FILL, true);
            adViewManager.setOnAdViewListener(this);
            adViewManager.setRefreshTime(-1);
        } else {
            // A failure is reported only when the whole extras map is null, not when the key is
            // missing.
            customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    protected void onInvalidate() {
        mBannerListener = null;
        adViewManager = null;
    }

    @Override
    public void onAdReady() {

    }

    @Override
    public void onAdFailedReceived(String errorMessage) {
        Log.d("MoPub", String.format("Adview banner ad failed to load (var1: %s)", errorMessage));
        if (mBannerListener != null) {
            if (errorMessage != null) {
                // Only the exact message "NO_FILL" maps to NO_FILL; any other message, or null,
                // becomes INTERNAL_ERROR.
                if (errorMessage.equals("NO_FILL")) {
                    mBannerListener.onBannerFailed(MoPubErrorCode.NO_FILL);
                }else{
                    mBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
                }
            } else {
                mBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
            }
        }
    }

    @Override
    public void onAdReceived() {
        Log.d("MoPub", "Adview banner ad loaded successfully. Showing ad...");
        if (mBannerListener != null) {
            // The manager's layout is handed to MoPub as the banner view to show.
            mBannerListener.onBannerLoaded(adViewManager.getAdViewLayout());
        }
    }

    @Override
    public void onAdDisplayed() {

    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdClicked() {
        Log.d("MoPub", "Adview banner ad clicked.");
        if (mBannerListener != null) {
            mBannerListener.onBannerClicked();
        }
    }
}
