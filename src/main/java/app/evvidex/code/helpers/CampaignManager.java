/*
 * Declares only two public string key constants; the class has no behavior.
 */
package app.evvidex.code.helpers;

public class CampaignManager {
    public static final String CampaignDataKey = "campaign-data-key";
    public static final String CampaignDataSyncedKey = "campaign-data-synced-key";
}
