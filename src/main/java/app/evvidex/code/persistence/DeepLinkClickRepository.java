/*
 * Room data-access interface for stored deep-link clicks: insert one, delete one by primary key,
 * and list every row.
 */
package app.evvidex.code.persistence;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DeepLinkClickRepository {
    @Insert
    void insert(DeepLinkClickModel model);

    @Delete
    void remove(DeepLinkClickModel model);

    @Query("SELECT * FROM DeepLinkClicks")
    List<DeepLinkClickModel> list();
}
