/*
 * Plain data holder with public mutable fields, nine strings and one int, and no methods, so any
 * code may read or assign them directly.
 */
package app.evvidex.code.helpers.models;

public class CampaignDataModel {
    public String trackerToken;
    public String adsNetwork;
    public String campaign;
    public String adsGroup;
    public String adsSubGroup;
    public String adsName;
    public String deviceUniqueKey;
    public int attributionStatusOrdinal;
    public String attributionStatusName;
    public String version;
}
