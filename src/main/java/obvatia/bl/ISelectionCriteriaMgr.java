/*
 * Criteria and conditions follow one pattern: add returns the new ID, get and delete go by ID, and
 * objects are passed untyped as Object. restoreSelections returns strings for one grid name.
 */
package obvatia.bl;

import java.util.List;

import obvatia.exceptions.ServerArchipelException;

/** The saved selections of grids: selection criteria and their conditions, stored per grid and name. */
public interface ISelectionCriteriaMgr {

    /**
     * Callers cast the returned Object to the type they expect.
     */
    Object getSelectionCriteria(long id) throws ServerArchipelException;

    long addSelectionCriteria(Object obj) throws ServerArchipelException;

    void updateSelectionCriteria(Object obj) throws ServerArchipelException;

    void deleteSelectionCriteria(long id) throws ServerArchipelException;

    Object getSelectionCondition(long id) throws ServerArchipelException;

    long addSelectionCondition(Object obj) throws ServerArchipelException;

    void updateSelectionCondition(Object obj) throws ServerArchipelException;

    void deleteSelectionCondition(long id) throws ServerArchipelException;

    List<String> restoreSelections(String gridName) throws ServerArchipelException;
}
