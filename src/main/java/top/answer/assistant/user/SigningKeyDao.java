/*
 * Defines storage for signing keys: a live first row, a one-shot read of it, and insert, update
 * and delete.
 */
package top.answer.assistant.user;

import android.arch.lifecycle.LiveData;

public interface SigningKeyDao {
    LiveData<SigningKey> getAll();

    void insert(SigningKey signingKey);

    SigningKey getFirst();

    void delete(SigningKey signingKey);

    void update(SigningKey signingKey);
}
