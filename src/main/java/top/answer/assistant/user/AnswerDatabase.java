/*
 * Defines the Room database with five DAOs and its upgrade steps, and builds one shared instance
 * when the class is first loaded. Each Migration moves a version n file to n+1 with raw SQL, and
 * Room chains them, so a version 1 file runs all four in order to reach 5. The SQL here must
 * produce exactly the tables that the open helper creates and checks, or opening after an upgrade
 * fails.
 */
package top.answer.assistant.user;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;

import top.answer.assistant.App;

public abstract class AnswerDatabase extends RoomDatabase {
	/**
	 * Adds the count and pending tables; rows in both are removed along with their user row.
	 */
	static final Migration MIGRATION_1_2 = new Migration(1, 2) {
		@Override
		public void migrate(final SupportSQLiteDatabase database) {
			database.execSQL("CREATE TABLE IF NOT EXISTS `count` " +
					"(`user_id` INTEGER NOT NULL, " +
					"`bitmap` INTEGER NOT NULL, " +
					"`start` INTEGER NOT NULL, " +
					"`stop` INTEGER NOT NULL, " +
					"PRIMARY KEY(`start`), " +
					"FOREIGN KEY(`user_id`) REFERENCES `user`(`id`) " +
					"ON UPDATE NO ACTION ON DELETE CASCADE )");
			database.execSQL("CREATE TABLE IF NOT EXISTS `pending` " +
					"(`user_id` INTEGER NOT NULL, " +
					"`id` INTEGER NOT NULL, " +
					"PRIMARY KEY(`id`), " +
					"FOREIGN KEY(`user_id`) REFERENCES `user`(`id`) " +
					"ON UPDATE NO ACTION ON DELETE CASCADE )");
		}
	};
	static final Migration MIGRATION_2_3 = new Migration(2, 3) {
		@Override
		public void migrate(final SupportSQLiteDatabase database) {
			database.execSQL("CREATE TABLE IF NOT EXISTS `checkin` " +
					"(`user_id` INTEGER NOT NULL, " +
					"`check_time` INTEGER NOT NULL, " +
					"PRIMARY KEY(`user_id`), " +
					"FOREIGN KEY(`user_id`) REFERENCES `user`(`id`) " +
					"ON UPDATE NO ACTION ON DELETE CASCADE )");
		}
	};

	static final Migration MIGRATION_3_4 = new Migration(3, 4) {
		@Override
		public void migrate(final SupportSQLiteDatabase database) {
			// SQLite requires a default when adding a NOT NULL column, so existing user rows get
			// 0.
			database.execSQL("ALTER TABLE `user` ADD `first_time` INTEGER NOT NULL DEFAULT(0)");
		}
	};
	static final Migration MIGRATION_4_5 = new Migration(4, 5) {
		@Override
		public void migrate(final SupportSQLiteDatabase database) {
			database.execSQL("ALTER TABLE `user` ADD `paid` INTEGER NOT NULL DEFAULT(0)");
			// ak and sk are nullable TEXT, so no default is needed and old rows read them as null.
			database.execSQL("ALTER TABLE `user` ADD `ak` TEXT");
			database.execSQL("ALTER TABLE `user` ADD `sk` TEXT");
		}
	};

	public abstract UserDao userDao();

	public abstract SigningKeyDao signingKeyDao();

	public abstract CountDao countDao();

	public abstract PendingDao pendingDao();

	public abstract CheckinDao checkinDao();

	/**
	 * Built in the static block below from App.instance, so App.instance must be set before any
	 * code first touches this class or the static LiveData fields that read it.
	 */
	public static final AnswerDatabase INSTANCE;

	static {
		final App app = App.instance;
		// Reject an empty database name before building
		if ("answer-db".trim().length() == 0) {
			throw new IllegalArgumentException("Cannot build a database with null or empty name. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder");
		}
		INSTANCE = Room.databaseBuilder(app, AnswerDatabase.class, "answer-db")
				.addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
				.build();
	}
}
