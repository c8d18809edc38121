// Stand-in for Google Play Billing's com.android.billingclient.api.ProductDetails, reduced to the
// product id, type, title and formatted price the app shows.
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String formattedPrice;

    ProductDetails(String productId, String productType, String title, String formattedPrice) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.formattedPrice = formattedPrice;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }
}
