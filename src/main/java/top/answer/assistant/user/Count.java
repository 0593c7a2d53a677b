/*
 * Holds a stored start-to-stop span with a 64-bit bitmap, plus helpers that count bits and merge a
 * fresh list into the observed one.
 */
package top.answer.assistant.user;

import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

public final class Count implements Comparable {
	public int start;
	public int stop;
	public long bitmap;

	public byte offset;

	public static final LiveData<List<Count>> liveCounts = AnswerDatabase.INSTANCE.countDao().observeAll();

	/**
	 * Counts the zero bits among the top offset+1 bits of bitmap; the shifted mask sets the low
	 * 63-offset bits, so those bits are ignored. Example: offset 2 with top bits 101 gives 64 -
	 * (61 + 2) = 1.
	 */
	public final int countBits() {
		return Long.SIZE - Long.bitCount(bitmap | Long.MAX_VALUE >>> offset);
	}

	public static int sumBits(@Nullable final List<Count> counts) {
		if (counts == null) return 0;
		int sum = 0;
		for (final Count count : counts)
			sum += count.countBits();
		return sum;
	}

	public static List<Count> sync(final List<Count> next) {
		final List<Count> cur = liveCounts.getValue();
		// With no observed value yet, next is returned as is. Otherwise the current list itself is
		// edited and returned.
		if (cur == null) return next;
		// Walks backward so that removing an entry does not shift entries not yet visited.
		// Matching uses equals, which compares start and stop only.
		for (int i = cur.size() - 1; i >= 0; i--)
			if (next.indexOf(cur.get(i)) < 0) cur.remove(i);
		for (final Count n : next) {
			final int index = cur.indexOf(n);
			if (index >= 0) {
				final Count o = cur.get(index);
				o.offset = n.offset;
				// OR keeps bits set in either list; for example, 0b01 merged with 0b10 gives 0b11.
				o.bitmap |= n.bitmap;
			} else cur.add(n);
		}
		return cur;
	}

	@Override
	public final int compareTo(@NonNull final Object o) {
		return this.stop - ((Count) o).stop;
	}

	@Override
	public final boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final Count that = (Count) o;
		return start == that.start &&
				stop == that.stop;
	}

	@Override
	public final int hashCode() {
		return Arrays.hashCode(new int[]{start, stop});
	}
}
