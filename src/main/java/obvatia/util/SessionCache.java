/*
 * Keeps values per session in a map whose keys are held weakly, so an entry goes once the session
 * object is no longer referenced elsewhere. Each value is stored under the owner class's name, a
 * dot and the key. With no current session, setting is ignored, reading gives the default and
 * removing does nothing.
 */
package obvatia.util;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Values kept for the current session (ServerSessionMgr.getCurrentSession()), per class and key,
 * such as the last object a persistence delegate stored; they go with the session.
 */
public class SessionCache {

	private static final Map<Session, Map<String, Object>> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

	private SessionCache() {
	}

	/**
	 * Only setSessionVariable passes true for create, so reads and removals never add an empty map
	 * for a session.
	 */
	private static Map<String, Object> values(boolean create) {
		Session session = ServerSessionMgr.getCurrentSession();
		if (session == null) return null;
		synchronized (CACHE) {
			Map<String, Object> m = CACHE.get(session);
			if (m == null && create) {
				m = new HashMap<>();
				CACHE.put(session, m);
			}
			return m;
		}
	}

	public static void setSessionVariable(Class<?> owner, String key, Object value) {
		Map<String, Object> m = values(true);
		// Owner String.class and key x give the entry java.lang.String.x.
		if (m != null) m.put(owner.getName() + "." + key, value);
	}

	public static <U> U getSessionVariable(Class<?> owner, String key) {
		return getSessionVariable(owner, key, null);
	}

	@SuppressWarnings("unchecked")
	public static <U> U getSessionVariable(Class<?> owner, String key, U defaultValue) {
		Map<String, Object> m = values(false);
		Object v = m == null ? null : m.get(owner.getName() + "." + key);
		// A stored null reads as the default; a wrong type fails where the caller assigns the
		// result.
		return v == null ? defaultValue : (U) v;
	}

	public static void removeSessionVariable(Class<?> owner, String key) {
		Map<String, Object> m = values(false);
		if (m != null) m.remove(owner.getName() + "." + key);
	}
}
