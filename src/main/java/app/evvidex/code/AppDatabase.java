/*
 * Keeps one Room database per process for notification and deep-link click rows, built on the
 * first getDatabase call and returned unchanged afterwards.
 */
package app.evvidex.code;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.evvidex.code.persistence.DeepLinkClickModel;
import app.evvidex.code.persistence.DeepLinkClickRepository;
import app.evvidex.code.persistence.NotificationModel;
import app.evvidex.code.persistence.NotificationRepository;

/**
 * The app's Room database; AppDatabase_Impl is its generated code. Queries may run on the main
 * thread, where Retrofit's callbacks remove synced rows.
 */
@Database(entities = {NotificationModel.class, DeepLinkClickModel.class}, version = 2, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    // volatile, so the double-checked locking in getDatabase never hands another thread a
    // half-built instance.
    private static volatile AppDatabase instance;

    public abstract NotificationRepository notifications();

    public abstract DeepLinkClickRepository deepLinkClicks();

    public static AppDatabase getDatabase(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // Built on the application context so the instance does not hold the first
                    // caller's activity; the context of every later call is ignored.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "app_database")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }
}
