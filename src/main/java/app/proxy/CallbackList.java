/*
 * Keeps listeners of one type and hands each one, typed as Object, to a Callback.
 */
package app.proxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners of one kind; dispatch hands each of them to the callback.
 */
public class CallbackList<T> {
	public final List<T> callbacks = new ArrayList<T>();

	public void dispatch(Callback callback) {
		// Iterating a copy lets a callback add or remove listeners without a
		// ConcurrentModificationException. Listeners added during a dispatch are first called on
		// the next one.
		for (T listener : new ArrayList<T>(callbacks)) {
			callback.accept(listener);
		}
	}

	public static interface Callback {
		void accept(Object listener);
	}
}
