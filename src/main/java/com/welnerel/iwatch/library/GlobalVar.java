package com.welnerel.iwatch.library;

/**
 * App-wide values, such as the campaign of the push being shown.
 */
public class GlobalVar {
    private static GlobalVar instance;
    private String campaignId;

    /**
     * Built once, on first use. It is synchronized so two threads calling it at the same moment
     * cannot create two instances.
     */
    public static synchronized GlobalVar getInstance() {
        if (instance == null)
            instance = new GlobalVar();
        return instance;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }
}
