/*
 * List helpers for equality, forward and backward search, and ArrayList creation. Each uses index
 * access when the list implements RandomAccess and falls back to iterators otherwise, comparing
 * elements with null-tolerant equality.
 */
package collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public abstract class Lists {
	static boolean listEquals(List<?> list, Object other) {
		// checkNotNull throws on a null list before the identity shortcut is tried.
		if (other == Preconditions.checkNotNull(list)) {
			return true;
		} else if (!(other instanceof List)) {
			return false;
		} else {
			List<?> otherList = (List) other;
			int count = list.size();
			if (count != otherList.size()) {
				return false;
			} else {
				// Index access is used only when both lists are RandomAccess, so an ArrayList
				// compared with a LinkedList takes the iterator path.
				if (list instanceof RandomAccess && otherList instanceof RandomAccess) {
					for(int i = 0; i < count; ++i) {
						if (!Objects.equal(list.get(i), otherList.get(i))) {
							return false;
						}
					}

					return true;
				} else {
					return Iterators.elementsEqual(list.iterator(), otherList.iterator());
				}
			}
		}
	}

	static int indexOf(List<?> list, Object value) {
		if (list instanceof RandomAccess) {
			return indexOfRandomAccess(list, value);
		} else {
			ListIterator<?> iterator = list.listIterator();

			do {
				if (!iterator.hasNext()) {
					return -1;
				}
			} while(!Objects.equal(value, iterator.next()));

			// next() has already passed the match, so previousIndex() is its index. Searching y in
			// [x, y, z] stops after the second next() and returns 1.
			return iterator.previousIndex();
		}
	}

	private static int indexOfRandomAccess(List<?> list, Object value) {
		int size = list.size();
		int i = 0;
		// Null is searched for separately so that equals is never called on a null value.
		if (value == null) {
			for(; i < size; ++i) {
				if (list.get(i) == null) {
					return i;
				}
			}
		} else {
			for(; i < size; ++i) {
				if (value.equals(list.get(i))) {
					return i;
				}
			}
		}

		return -1;
	}

	static int lastIndexOf(List<?> list, Object value) {
		if (list instanceof RandomAccess) {
			return lastIndexOfRandomAccess(list, value);
		} else {
			ListIterator<?> iterator = list.listIterator(list.size());

			do {
				if (!iterator.hasPrevious()) {
					return -1;
				}
			} while(!Objects.equal(value, iterator.previous()));

			// previous() has moved before the match, so nextIndex() is its index. y in [x, y, y]
			// is found at 2.
			return iterator.nextIndex();
		}
	}

	private static int lastIndexOfRandomAccess(List<?> list, Object value) {
		if (value == null) {
			for(int i = list.size() - 1; i >= 0; --i) {
				if (list.get(i) == null) {
					return i;
				}
			}
		} else {
			for(int i = list.size() - 1; i >= 0; --i) {
				if (value.equals(list.get(i))) {
					return i;
				}
			}
		}

		return -1;
	}

	public static ArrayList newArrayList() {
		return new ArrayList();
	}

	public static ArrayList newArrayListFromIterator(Iterator iterator) {
		ArrayList arrayList = newArrayList();
		Iterators.addAll(arrayList, iterator);
		return arrayList;
	}
}
