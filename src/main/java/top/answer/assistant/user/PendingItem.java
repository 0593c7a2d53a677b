/*
 * Plain row holder for the pending table, plus one process-wide live list of all its rows.
 */
package top.answer.assistant.user;

import android.arch.lifecycle.LiveData;

import java.util.List;

public final class PendingItem {
    public int userId;

    public int id;

    public static final LiveData<List<PendingItem>> allItems = AnswerDatabase.INSTANCE.pendingDao().getAll();
}
