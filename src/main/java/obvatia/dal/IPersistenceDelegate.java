/*
 * Declares the contract of a persistence delegate for one persistent object class. It covers
 * creating objects, storing and loading either the whole object or only its info part, loading
 * details, removing by ID, and reading lists through SelectionCriteria. The default methods let
 * search fields and dynamic grids fall back to that same list query, so a delegate overrides them
 * only when those views need something else. readDataIntoObject fills an object from a result set,
 * starting at a given column index.
 */
package obvatia.dal;

import obvatia.bl.PersistentObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Stores and loads the persistent objects of one class (see PersistenceDelegate). */
public interface IPersistenceDelegate<T extends PersistentObject> extends IPersistenceDelegateBasic {

    /** The next value of the database sequence. */
    long getSequenceNextVal(String seqName) throws ServerArchipelException;

    long create(T obj) throws ServerArchipelException;

    long create(T obj, boolean logUniqueConstrainedException) throws ServerArchipelException;

    void store(T obj) throws ServerArchipelException;

    void storeInfo(T obj) throws ServerArchipelException;

    void load(T obj) throws ServerArchipelException;

    void load(T obj, boolean logNoDataFound) throws ServerArchipelException;

    void loadInfo(T obj) throws ServerArchipelException;

    void loadInfo(T obj, boolean logNoDataFoundException) throws ServerArchipelException;

    void loadDetails(T obj) throws ServerArchipelException;

    void remove(long id) throws ServerArchipelException;

    List<T> getCollection(SelectionCriteria sc) throws ServerArchipelException;

    /** The rows that a search field lists; by default the collection of the criteria. */
    default List<T> getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
        // Uses the same criteria and the same query as getCollection, unless a delegate overrides
        // this method.
        return getCollection(sc);
    }

    /** The rows of a grid whose columns the criteria choose; by default the collection of the criteria. */
    default List<?> dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
        // The wildcard element type lets an override return rows of another type, while the
        // default still returns the full objects of getCollection.
        return getCollection(sc);
    }

    String getTableFields(String alias, boolean all);

    int readDataIntoObject(ResultSet rs, T po, int idx) throws SQLException;

    int readDataIntoObject(ResultSet rs, T po, int idx, boolean loadAll) throws SQLException;
}
