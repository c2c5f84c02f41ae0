/*
 * Keeps a per-transaction object cache in numbered levels that getCache creates on demand; each
 * level maps a runtime class and ID to a stored object made with makeCopy. Both Cache methods that
 * store and test entries read the outer enabled flag and the cacheableObjects list, so these
 * settings apply to every level at once. setCacheableObjects and setEnabled(true) must come before
 * addToCache, otherwise nothing is stored. Reading an entry back copies its non-static, non-final
 * fields into the caller's object by reflection, and removeFromCaches drops a changed object from
 * every level.
 */
package obvatia.cache;

import obvatia.bl.PersistentObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The object cache of one transaction (Transaction.startCaching): objects read from the database
 * are kept by class and ID, so that reading them again in the same transaction copies the kept
 * values instead of running the query. Level 0 holds objects loaded with their info only, level 1
 * fully loaded objects, level 3 child rows.
 */
public class CacheManager {

    /** Cache every persistent object. */
    public static final List<Class<?>> OBJECTS = List.of(PersistentObject.class);
    /** The objects that an invoice job reads again and again: all persistent objects. */
    public static final List<Class<?>> PROC_INVOICE_JOB = List.of(PersistentObject.class);

    /** Processes that switch caching on by name (Transaction.isCaching(List)). */
    public enum WHEN_CALL {
        GENERATE_BATCH_DELIVERYNOTES
    }

    /** One level of the cache. */
    public class Cache {

        /**
         * Entries are keyed by exact runtime class. An object stored as subclass B is not found by
         * a lookup made with an object of its superclass A.
         */
        private final Map<Class<?>, Map<Long, PersistentObject>> objects = new HashMap<>();

        public boolean isCached(PersistentObject obj) {
            // This returns false while caching is disabled, even though setEnabled(false) does not
            // clear what was stored.
            if (!enabled || obj == null || !isCacheable(obj.getClass())) {
                return false;
            }
            Map<Long, PersistentObject> byId = objects.get(obj.getClass());
            return byId != null && byId.containsKey(obj.getID());
        }

        /** Keeps a copy of the object's values. */
        public void addToCache(PersistentObject obj) {
            if (!enabled || obj == null || !isCacheable(obj.getClass())) {
                return;
            }
            // A later add with the same class and ID replaces the earlier copy. The caller's own
            // object, not the stored copy, is then marked as cached.
            objects.computeIfAbsent(obj.getClass(), c -> new HashMap<>()).put(obj.getID(), (PersistentObject) obj.makeCopy());
            obj.setCached(true);
        }

        /** Copies the kept values of the object with the ID into target. */
        public void copyValues(PersistentObject target, long id) {
            // Unlike addToCache, this does not check enabled or isCacheable. If no entry exists,
            // the target and its cached flag are left unchanged.
            Map<Long, PersistentObject> byId = objects.get(target.getClass());
            PersistentObject cached = byId == null ? null : byId.get(id);
            if (cached == null) {
                return;
            }
            // A fresh copy is made on each read, so the stored entry's own field values are not
            // handed to the target.
            copyFields((PersistentObject) cached.makeCopy(), target);
            target.setCached(true);
        }

        void remove(PersistentObject obj) {
            Map<Long, PersistentObject> byId = objects.get(obj.getClass());
            if (byId != null) {
                byId.remove(obj.getID());
            }
        }

        void removeClasses(List<Class<?>> classes) {
            // Whole class maps are dropped for every class that is a listed class or a subclass of
            // one; removing PersistentObject empties the level.
            objects.keySet().removeIf(c -> classes.stream().anyMatch(k -> k.isAssignableFrom(c)));
        }

        void clear() {
            objects.clear();
        }
    }

    /**
     * Level numbers are any int; a level exists from its first getCache call until clear().
     */
    private final Map<Integer, Cache> caches = new HashMap<>();
    private final List<Class<?>> cacheableObjects = new ArrayList<>();
    private boolean enabled;

    public Cache getCache(int level) {
        return caches.computeIfAbsent(level, l -> new Cache());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The classes (and their subclasses) that are cached; null or empty caches nothing. */
    public void setCacheableObjects(List<Class<?>> classes) {
        // The new list replaces the old one rather than adding to it.
        cacheableObjects.clear();
        if (classes != null) {
            cacheableObjects.addAll(classes);
        }
    }

    /** Stops caching the classes and drops their kept objects. */
    public void removeCacheableObjects(List<Class<?>> classes) {
        if (classes == null) {
            return;
        }
        // removeAll takes out only equal entries. With the list [PersistentObject], removing [X]
        // drops X's stored maps, but X stays cacheable through PersistentObject, so X objects are
        // stored again on the next addToCache.
        cacheableObjects.removeAll(classes);
        for (Cache cache : caches.values()) {
            cache.removeClasses(classes);
        }
    }

    public boolean isCacheable(Class<?> cls) {
        return cacheableObjects.stream().anyMatch(c -> c.isAssignableFrom(cls));
    }

    /** Drops the object from every level, after it was changed. */
    public void removeFromCaches(PersistentObject obj) {
        for (Cache cache : caches.values()) {
            cache.remove(obj);
        }
        // The flag is reset even if no level held the object.
        obj.setCached(false);
    }

    public void clear() {
        for (Cache cache : caches.values()) {
            cache.clear();
        }
        // The levels themselves are dropped, and getCache recreates them empty; the enabled flag
        // and the cacheable classes stay as they were.
        caches.clear();
    }

    private static void copyFields(Object from, Object to) {
        // Walks from the source's class up to Object, copying every non-static, non-final field,
        // so final fields keep the target's own values. The target must have every field of the
        // source's class chain, otherwise field.set throws and the failure is wrapped in
        // IllegalStateException.
        for (Class<?> c = from.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(to, field.get(from));
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    throw new IllegalStateException("Copy of " + field + " failed", ex);
                }
            }
        }
    }
}
