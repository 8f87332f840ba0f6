/*
 * Static helpers over iterators: draining one into a collection, comparing two element by element,
 * and wrapping one value as a single-use iterator.
 */
package collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.UnmodifiableIterator;

public abstract class Iterators {
	public static <T> boolean addAll(Collection<T> collection, Iterator<? extends T> iterator) {
		Preconditions.checkNotNull(collection);
		Preconditions.checkNotNull(iterator);

		boolean changed;
		// The loop body is empty, and the update step adds each element and ORs in the result.
		// Adding [a, a] to an empty set yields true even though the second add returns false.
		for(changed = false; iterator.hasNext(); changed |= collection.add(iterator.next())) {
			;
		}

		return changed;
	}

	public static boolean elementsEqual(Iterator<?> first, Iterator<?> second) {
		while(true) {
			if (first.hasNext()) {
				if (second.hasNext()) {
					Object firstElement = first.next();
					Object secondElement = second.next();
					if (Objects.equal(firstElement, secondElement)) {
						continue;
					}

					return false;
				}

				return false;
			}

			// First is exhausted, so the iterators match only if second is too. [1, 2] against [1,
			// 2, 3] ends here with false.
			return !second.hasNext();
		}
	}

	public static UnmodifiableIterator singletonIterator(Object element) {
		return new UnmodifiableIterator() {
			boolean returned;

			public boolean hasNext() {
				return !this.returned;
			}

			public Object next() {
				if (this.returned) {
					throw new NoSuchElementException();
				} else {
					this.returned = true;
					return element;
				}
			}
		};
	}
}
