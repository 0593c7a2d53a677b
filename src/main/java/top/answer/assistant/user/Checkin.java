/*
 * Holds one check-in time per user and a shared LiveData of the stored row.
 */
package top.answer.assistant.user;

import android.arch.lifecycle.LiveData;

public final class Checkin {
	public int userId;

	public long checkTime;

	public static final LiveData<Checkin> liveCheckin = AnswerDatabase.INSTANCE.checkinDao().observe();
}
