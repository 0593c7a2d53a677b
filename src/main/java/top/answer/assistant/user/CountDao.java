/*
 * Declares bulk and single inserts, a LiveData of all counts, and clearing them.
 */
package top.answer.assistant.user;

import android.arch.lifecycle.LiveData;

import java.util.List;

public interface CountDao {
	void insertAll(List<Count> counts);

	void insert(Count count);

	LiveData<List<Count>> observeAll();

	void clear();
}
