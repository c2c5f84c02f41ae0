/*
 * Subclasses inherit a per-class logger, a resource-bundle lookup that follows the current
 * session's locale, and typed wrappers over the persistence delegate looked up by the object's
 * class. Loads build an empty object through its public (long) constructor and let the delegate
 * fill it. Child classes are the exception: their delegate returns the whole child list of a
 * parent. Reflection failures are wrapped in ServerArchipelException.
 */
package obvatia.bl;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.IPDPOChild;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the business services: the session of the running thread, its messages, and the
 * generic create, load, store and search of persistent objects through the persistence delegate
 * of their class (PersistenceDelegate.getPersistenceDelegateByPO).
 */
public abstract class GenericService implements MethodObject {

    /** The messages of the services. */
    public static final String BUNDLE_NAME = "ServerMessages_Res";

    /** The log of the service's class. */
    protected final Logger logger = LogManager.getLogger(getClass());

    protected Session getSession() {
        return ServerSessionMgr.getCurrentSession();
    }

    protected ABSResourceBundle getResourceBundle() {
        return getResourceBundle(BUNDLE_NAME);
    }

    protected ABSResourceBundle getResourceBundle(String bundleName) {
        Session session = getSession();
        // When the thread has no session, the JVM default locale is used instead.
        return ABSResourceBundle.getBundle(bundleName, session == null ? Locale.getDefault() : session.getLocale());
    }

    @SuppressWarnings("unchecked")
    private static <T extends PersistentObject> IPersistenceDelegate<T> pd(Class<?> poClass) {
        return PersistenceDelegate.getPersistenceDelegateByPO((Class<T>) poClass);
    }

    private static <T extends PersistentObject> T newInstance(Class<T> poClass, long id) throws ServerArchipelException {
        try {
            // getConstructor finds only a public constructor taking a long, so each loadable class
            // needs one. The new object carries just the ID.
            return poClass.getConstructor(long.class).newInstance(id);
        } catch (ReflectiveOperationException ex) {
            throw new ServerArchipelException("No object of " + poClass.getSimpleName() + " with an ID can be made", ex);
        }
    }

    /** Inserts the object; returns its new ID. */
    protected <T extends PersistentObject> long genericCreate(T po) throws ServerArchipelException {
        // The delegate is chosen by the object's runtime class, so a subclass instance goes to the
        // subclass's delegate.
        return PersistenceDelegate.<T>getPersistenceDelegateByPO(classOf(po)).create(po);
    }

    /** Stores the changed object. */
    protected <T extends PersistentObject> void genericUpdate(T po) throws ServerArchipelException {
        PersistenceDelegate.<T>getPersistenceDelegateByPO(classOf(po)).store(po);
    }

    protected <T extends PersistentObject> void genericDelete(long id, Class<T> poClass) throws ServerArchipelException {
        PersistenceDelegate.getPersistenceDelegateByPO(poClass).remove(id);
    }

    public <T extends PersistentObject> List<T> genericGetAll(SelectionCriteria sc, Class<T> poClass) throws ServerArchipelException {
        return PersistenceDelegate.getPersistenceDelegateByPO(poClass).getCollection(sc);
    }

    /**
     * The object of the class with the ID, fully loaded; for a child class (IPOChild) the list of
     * children of the parent with the ID.
     */
    public <R> R genericLoad(long id, Class<? extends PersistentObject> poClass) throws ServerArchipelException {
        return genericLoad(id, poClass, true);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <R> R genericLoad(long id, Class<? extends PersistentObject> poClass, boolean logNoDataFound) throws ServerArchipelException {
        IPersistenceDelegate pd = pd(poClass);
        // Both tests must hold: a child class whose delegate is not an IPDPOChild falls through to
        // the single-object load below.
        if (IPOChild.class.isAssignableFrom(poClass) && pd instanceof IPDPOChild) {
            // The result here is a list, not an object, so the caller's R must be a List.
            return (R) ((IPDPOChild) pd).loadAll(id);
        }
        PersistentObject po = newInstance(poClass, id);
        // The flag passes through to the delegate; the public overload always asks for true.
        pd.load(po, logNoDataFound);
        return (R) po;
    }

    /** The children (IPOChild) of the class of the parent with the ID. */
    @SuppressWarnings("unchecked")
    protected <T extends PersistentObject & IPOChild> List<T> genericLoadAll(long parentId, Class<T> poClass) throws ServerArchipelException {
        // The double cast through Object is unchecked, so a delegate that is not an IPDPOChild
        // fails here with ClassCastException.
        return ((IPDPOChild<T>) (Object) pd(poClass)).loadAll(parentId);
    }

    /** The object of the class with the ID, with its own columns only. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <R> R genericLoadInfo(long id, Class<? extends PersistentObject> poClass) throws ServerArchipelException {
        IPersistenceDelegate pd = pd(poClass);
        PersistentObject po = newInstance(poClass, id);
        // Unlike genericLoad, the no-data log flag is always false here.
        pd.loadInfo(po, false);
        return (R) po;
    }

    /** Sets one column of the rows where idColumn = id. */
    protected <T extends PersistentObject> void genericUpdateColumn(Class<T> poClass, String tableName, String column, String idColumn,
            long id, Object value) throws ServerArchipelException {
        ((PersistenceDelegate<T>) PersistenceDelegate.getPersistenceDelegateByPO(poClass)).updateColumn(tableName, idColumn, Long.valueOf(id),
                column, value, 1);
    }

    @SuppressWarnings("unchecked")
    private static <T extends PersistentObject> Class<T> classOf(T po) {
        // getClass is typed Class<? extends T>, so this cast gives the exact Class<T> that the
        // delegate lookup takes.
        return (Class<T>) po.getClass();
    }
}
