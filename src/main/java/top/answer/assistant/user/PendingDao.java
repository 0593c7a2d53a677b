/*
 * Defines access to pending rows: a live list of all rows, a bulk delete and a single insert.
 */
package top.answer.assistant.user;

import android.arch.lifecycle.LiveData;

import java.util.List;

public interface PendingDao {
    LiveData<List<PendingItem>> getAll();

    void deleteAll(List<PendingItem> items);

    void insert(PendingItem pendingItem);
}
