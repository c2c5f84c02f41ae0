/*
 * Immutable wrapper around a non-null string with value equality: equals, hashCode and toString
 * all use the wrapped name, so equal names behave as the same map key.
 */
package obvatia.bl.scan;

import java.io.Serializable;

public final class ScreenComponentInternalName implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	private ScreenComponentInternalName(final String name) {
		this.name = name;
	}

	public static ScreenComponentInternalName valueOf(final String name) {
		if (name == null) {
			throw new NullPointerException("Name is null");
		}
		// Each call returns a new instance and there is no cache, so compare with equals, not ==.
		return new ScreenComponentInternalName(name);
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof ScreenComponentInternalName other && other.name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
