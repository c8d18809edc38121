// Stand-in for MoPub's com.mopub.mobileads.MoPubErrorCode: the banner failure reasons adapters report.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    ADAPTER_CONFIGURATION_ERROR,
    NO_FILL,
    INTERNAL_ERROR,
    NETWORK_TIMEOUT
}
