// Stand-in for MoPub's com.mopub.mobileads.CustomEventBanner: the base class of banner adapters for
// other ad SDKs. As MoPub does, load(...) creates an adapter from its class name (taken from the
// server's configuration) by reflection and asks it to load a banner; the adapter reports back
// through CustomEventBannerListener.
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public abstract class CustomEventBanner {
    public interface CustomEventBannerListener {
        void onBannerLoaded(View bannerView);

        void onBannerFailed(MoPubErrorCode errorCode);

        void onBannerClicked();

        void onBannerExpanded();

        void onBannerCollapsed();

        void onLeaveApplication();
    }

    protected abstract void loadBanner(Context context, CustomEventBannerListener customEventBannerListener,
                                       Map<String, Object> localExtras, Map<String, String> serverExtras);

    protected abstract void onInvalidate();

    /**
     * Creates the adapter named className and starts its banner load. An adapter that cannot be
     * created is reported as ADAPTER_CONFIGURATION_ERROR and null is returned.
     */
    public static CustomEventBanner load(String className, Context context, CustomEventBannerListener listener,
                                         Map<String, Object> localExtras, Map<String, String> serverExtras) {
        CustomEventBanner banner;
        try {
            Class<? extends CustomEventBanner> bannerClass = Class.forName(className).asSubclass(CustomEventBanner.class);
            Constructor<? extends CustomEventBanner> constructor = bannerClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            banner = constructor.newInstance();
        } catch (Exception e) {
            listener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return null;
        }
        banner.loadBanner(context, listener,
                localExtras == null ? new HashMap<String, Object>() : localExtras, serverExtras);
        return banner;
    }

    /** Tells the adapter its banner is no longer shown. */
    public void invalidate() {
        onInvalidate();
    }
}
