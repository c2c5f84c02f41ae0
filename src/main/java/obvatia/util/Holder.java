/*
 * A mutable box: set replaces the value, and get returns the last one set, which may be null.
 */
package obvatia.util;

/** Holds one value, such as a session on a thread's stack of sessions. */
public class Holder<T> {

	private T value;

	public Holder(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
