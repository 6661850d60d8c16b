/*
 * Room entity for one stored deep-link click row; an Id of 0 means none has been assigned yet.
 */
package app.evvidex.code.persistence;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "DeepLinkClicks")
public class DeepLinkClickModel {
    @PrimaryKey(autoGenerate = true) public int Id;
    public String ClientId;
    public String Link;
    public long ClickedAt;
}
