/*
 * Declares writing a check-in and observing the stored one.
 */
package top.answer.assistant.user;

import android.arch.lifecycle.LiveData;

public interface CheckinDao {
	void insert(final Checkin checkin);

	LiveData<Checkin> observe();
}
