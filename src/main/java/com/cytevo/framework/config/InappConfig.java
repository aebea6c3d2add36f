package com.cytevo.framework.config;

import java.util.ArrayList;

/**
 * The products an app sells: a subclass passes its picture rows ({sku, drawable}), its in-app,
 * subscription and consumable SKU lists, and the text the store appends to product titles.
 */
public class InappConfig {
    private Object[][] pictures;
    private ArrayList<String> inappSkus;
    private ArrayList<String> subsSkus;
    private ArrayList<String> consumableSkus;
    private String titleReplace;

    protected InappConfig() {
    }

    protected void setConfig(Object[][] pictures, ArrayList<String> inappSkus, ArrayList<String> subsSkus,
                             ArrayList<String> consumableSkus, String titleReplace) {
        this.pictures = pictures;
        this.inappSkus = inappSkus;
        this.subsSkus = subsSkus;
        this.consumableSkus = consumableSkus;
        this.titleReplace = titleReplace;
    }

    public ArrayList<String> getInappSkus() {
        return inappSkus;
    }

    /** Null when the app sells no subscription. */
    public ArrayList<String> getSubsSkus() {
        return subsSkus;
    }

    public boolean isConsumable(String sku) {
        return consumableSkus != null && consumableSkus.contains(sku);
    }

    /** Never null, as callers strip it from titles with String.replace. */
    public String getTitleReplace() {
        return titleReplace != null ? titleReplace : "";
    }

    /** The drawable of the row for sku, 0 when there is none. */
    public int getInappPicture(String sku) {
        if (pictures != null) {
            for (Object[] row : pictures) {
                if (row[0].equals(sku)) {
                    return (Integer) row[1];
                }
            }
        }
        return 0;
    }
}
