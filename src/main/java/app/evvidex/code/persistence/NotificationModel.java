/*
 * Room entity for one received notification, with receive, click and last-sync timestamps plus two
 * checks over them.
 */
package app.evvidex.code.persistence;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "Notifications")
public class NotificationModel {
    @PrimaryKey(autoGenerate = true) public int Id;
    public int HeaderId;
    public int NotificationId;
    public int NotificationSummaryId;
    public String Topic;
    public String AnalyticsLabel;
    public long ReceivedAt;
    public long ClickedAt;
    public long SyncedAt;
    public boolean IsSynced;
    
    /**
     * True if a click was synced after it happened, or if an unclicked notification was synced
     * more than five days (432,000,000 ms, within int range) ago; for example, ClickedAt 0 with
     * SyncedAt six days back gives true.
     */
    public boolean isSynced() {
        if (ClickedAt > 0 && SyncedAt > ClickedAt)
            return true;

        // if has only received
        if (ClickedAt == 0
                && SyncedAt > 0
                // and if sync was more than 5 days ago
                && SyncedAt + (1000 * 60 * 60 * 24 * 5) < System.currentTimeMillis())
            return true;

        return false;
    }
    /**
     * True if never synced or clicked after the last sync; for example, ClickedAt 200 with
     * SyncedAt 100 gives true.
     */
    public boolean shouldSync() {
        if (SyncedAt == 0 || ClickedAt > SyncedAt) {
            return true;
        }

        return false;
    }
}
