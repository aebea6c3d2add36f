package com.cytevo.framework.items;

/**
 * One row of the shop: an in-app product, an asset pack (which may also be bought with tokens),
 * the Patreon link (type 2) or the rewarded video (type 1). Type 0 is a plain purchase.
 */
public class StoreItem {
    private final String name;
    private final String description;
    private final String sku;
    private final String price;
    private final int picture;
    private int tokenAmount;
    private boolean purchased;
    private int type;

    public StoreItem(String name, String description, String sku, String price, int picture, int tokenAmount, boolean purchased) {
        this.name = name;
        this.description = description;
        this.sku = sku;
        this.price = price;
        this.picture = picture;
        this.tokenAmount = tokenAmount;
        this.purchased = purchased;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public int getPicture() {
        return picture;
    }

    public int getTokenAmount() {
        return tokenAmount;
    }

    public void setTokenAmount(int tokenAmount) {
        this.tokenAmount = tokenAmount;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
