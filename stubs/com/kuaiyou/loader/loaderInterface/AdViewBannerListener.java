// Stand-in for the AdView (kuaiyou) SDK's banner listener.
package com.kuaiyou.loader.loaderInterface;

public interface AdViewBannerListener {
    void onAdReady();

    void onAdFailedReceived(String errorMessage);

    void onAdReceived();

    void onAdDisplayed();

    void onAdClosed();

    void onAdClicked();
}
