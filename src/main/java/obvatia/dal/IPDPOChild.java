/*
 * Adds whole-collection operations on child rows to the single-object delegate, each keyed by the
 * parent's ID: load all, store all (optionally info only), remove one, and remove all, with or
 * without the throwNoDataFound flag.
 */
package obvatia.dal;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/** Persistence delegate of child rows that are loaded, stored and removed with their parent's ID. */
public interface IPDPOChild<T extends PersistentObject & IPOChild> extends IPersistenceDelegate<T> {

    List<T> loadAll(long parentID) throws ServerArchipelException;

    void storeAll(long parentID, List<T> objectList) throws ServerArchipelException;

    void storeAll(long parentID, List<T> objectList, boolean onlyInfo) throws ServerArchipelException;

    void remove(T po) throws ServerArchipelException;

    void removeAll(long parentID) throws ServerArchipelException;

    void removeAll(long parentID, boolean throwNoDataFound) throws ServerArchipelException;
}
