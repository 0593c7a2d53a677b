/*
 * Robolectric tests of the app's Room database. One builds a version 1 SQLite file by hand, opens
 * it through Room with the four migrations chained, and checks that its row survives with the new
 * columns and the file ends at version 5. The other writes a user and a count on a worker thread,
 * then checks that the user reaches a LiveData observer and that the count table holds one row.
 */
package top.answer.assistant.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.arch.persistence.room.Room;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import top.answer.assistant.App;

@RunWith(RobolectricTestRunner.class)
public class AnswerDatabaseTest {
    @Test
    public void migratesVersionOneFileToFiveKeepingRows() {
        File file = App.instance.getDatabasePath("old-answer-db");
        // The databases folder may not exist yet in a fresh test environment, so it is created
        // before SQLite opens the file.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE `user` (`id` INTEGER NOT NULL, `name` TEXT, `token` TEXT, `avatar` TEXT, `count` INTEGER NOT NULL, `time` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        old.execSQL("CREATE TABLE `signing_key` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` INTEGER NOT NULL, `signing_key` TEXT, `auth_prefix` TEXT, `key_time_stamp` TEXT, `start_time` INTEGER NOT NULL, `expire` INTEGER NOT NULL, FOREIGN KEY(`user_id`) REFERENCES `user`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        old.execSQL("CREATE UNIQUE INDEX `index_signing_key_user_id` ON `signing_key` (`user_id`)");
        old.execSQL("INSERT INTO `user` VALUES (7, 'old', 'tok', NULL, 3, 1000)");
        // Version 1 makes Room run each migration in turn, 1 to 2 up to 4 to 5, when it opens the
        // file.
        old.setVersion(1);
        old.close();

        AnswerDatabase db = Room.databaseBuilder(App.instance, AnswerDatabase.class, "old-answer-db")
                .addMigrations(AnswerDatabase.MIGRATION_1_2, AnswerDatabase.MIGRATION_2_3,
                        AnswerDatabase.MIGRATION_3_4, AnswerDatabase.MIGRATION_4_5)
                .allowMainThreadQueries().build();
        // first_time and paid exist only after the migrations, so this query fails if any
        // migration step is skipped.
        try (Cursor cursor = db.query("SELECT name, first_time, paid FROM user WHERE id = 7", null)) {
            cursor.moveToFirst();
            assertEquals("old", cursor.getString(0));
            // A row from before first_time existed reads 0 there.
            assertEquals(0, cursor.getLong(1));
        }
        assertEquals(5, db.getOpenHelper().getReadableDatabase().getVersion());
        db.close();
    }

    @Test
    public void insertedUserReachesLiveDataObserverAndAnInsertedCountIsStored() throws Exception {
        User[] seen = new User[1];
        // Observed forever, so each value the user LiveData delivers is stored, with no lifecycle
        // needed.
        User.liveUser.observeForever(user -> seen[0] = user);
        User user = new User();
        user.id = 42;
        user.name = "小明";
        Count count = new Count();
        count.start = 42;
        count.stop = 1000;
        Thread writer = new Thread(() -> {
            // Clearing first means the count table holds only this test's row, so the check below
            // can expect exactly one.
            AnswerDatabase.INSTANCE.clearAllTables();
            AnswerDatabase.INSTANCE.userDao().insert(user);
            AnswerDatabase.INSTANCE.countDao().insert(count);
        });
        writer.start();
        writer.join();
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Polls for up to 10 seconds, idling the main looper, since the user is delivered to
        // observers on the main thread.
        while ((seen[0] == null || seen[0].id != 42) && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(seen[0]);
        assertEquals("小明", seen[0].name);
        assertEquals(true, User.isLoggedIn());
        // a count inserted alone is stored too
        int[] rows = new int[1];
        Thread reader = new Thread(() -> {
            try (Cursor cursor = AnswerDatabase.INSTANCE.query("SELECT start FROM count", null)) {
                rows[0] = cursor.getCount();
            }
        });
        reader.start();
        reader.join();
        // Exactly one count row shows that the insert was stored.
        assertEquals(1, rows[0]);
    }
}
