/*
 * Defines storage for the user row: live read, insert, delete and update.
 */
package top.answer.assistant.user;

import android.arch.lifecycle.LiveData;

public interface UserDao {
    LiveData<User> getAll();

    void insert(User user);

    void delete(User user);

    void update(User user);
}
