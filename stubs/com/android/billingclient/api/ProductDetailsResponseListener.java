// Stand-in for Google Play Billing's ProductDetailsResponseListener (result of a catalogue query).
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
