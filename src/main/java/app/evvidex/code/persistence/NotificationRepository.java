/*
 * Room data-access interface for Notifications: lookup by three identifying ints, insert, update,
 * delete by primary key, and listing all rows.
 */
package app.evvidex.code.persistence;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface NotificationRepository {
    /**
     * Room returns null when no row matches all three ids.
     */
    @Query("SELECT * FROM Notifications WHERE HeaderId = :headerId AND NotificationId = :notificationId AND NotificationSummaryId = :notificationSummaryId")
    NotificationModel get(int headerId, int notificationId, int notificationSummaryId);

    @Insert
    void insert(NotificationModel notification);

    @Update
    void update(NotificationModel notification);

    @Delete
    void remove(NotificationModel notification);

    @Query("SELECT * FROM Notifications")
    List<NotificationModel> listAll();
}
