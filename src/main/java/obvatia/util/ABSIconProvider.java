/*
 * Caches icons by resource path in a concurrent map, so each path is looked up on the class path
 * only once.
 */
package obvatia.util;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

/** The icons of the server window, read from the class path once and kept; a missing icon gives an empty one. */
public final class ABSIconProvider {

	private static final ABSIconProvider INSTANCE = new ABSIconProvider();
	private final Map<String, ImageIcon> icons = new ConcurrentHashMap<>();

	private ABSIconProvider() {
	}

	public static ABSIconProvider getInstance() {
		return INSTANCE;
	}

	public ImageIcon getImageIcon(String path) {
		// computeIfAbsent also stores the empty icon of a missing resource, so a missing path is
		// not searched again. A path without a leading slash is resolved against this class's
		// package.
		return icons.computeIfAbsent(path, p -> {
			URL url = ABSIconProvider.class.getResource(p);
			return url != null ? new ImageIcon(url) : new ImageIcon();
		});
	}
}
