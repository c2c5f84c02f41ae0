/*
 * Stores and reads saved grid filters, meaning SelectionCriteria records and their
 * SelectionCondition records, each handled by its own data-access object. Read methods run under
 * the class-level @AbsTransactional, while every add, update and delete method is marked doCommit
 * = true. The interface methods take and return Object, so callers pass the concrete entity and
 * each method casts it. As a target-class scoped proxy, the bean is reached through a CGLIB
 * subclass of this class.
 */
package obvatia.bl;

import obvatia.dal.AbsTransactional;
import obvatia.dal.PDSelectionCondition;
import obvatia.dal.PDSelectionCriteria;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCondition;
import obvatia.util.SelectionCriteria;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Allows processing of SelectionCriteria and SelectionCondition
 * entities. It supports save, delete, update actions. Also it can be used
 * for saving last used set of selection criteria(SelectionCriteria) for specified grid.
 */

@SuppressWarnings({"unchecked"})
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class SelectionCriteriaMgr extends GenericManager implements ISelectionCriteriaMgr{
    // Handles criteria records and the grid-based lookups getID, getConditions and
    // restoreSelections.
    private PDSelectionCriteria pdSelectionCriteria;
    // Handles the individual condition records.
    private PDSelectionCondition pdSelectionCondition;

    public long getID(String gridName, String selectionName) throws ServerArchipelException {
        return pdSelectionCriteria.getID(gridName, selectionName);
    }

    public List<Long> getConditions(String gridName, String selectionName) throws ServerArchipelException {
        return pdSelectionCriteria.getConditions(gridName, selectionName);
    }

    @Override
    public Object getSelectionCriteria(long id) throws ServerArchipelException {
        // A fresh object carrying only the ID is filled in by load and returned;
        // getSelectionCondition follows the same pattern.
        SelectionCriteria sel = new SelectionCriteria();
        sel.setID(id);
        pdSelectionCriteria.load(sel);
        return sel;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long addSelectionCriteria(Object obj) throws ServerArchipelException {
        // The argument must be a SelectionCriteria, otherwise the cast throws ClassCastException
        // before anything is written; the returned long comes from create.
        return pdSelectionCriteria.create((SelectionCriteria) obj);
    }


    @Override
    @AbsTransactional(doCommit = true)
    public void updateSelectionCriteria(Object obj) throws ServerArchipelException {
        pdSelectionCriteria.store((SelectionCriteria) obj);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void deleteSelectionCriteria(long id) throws ServerArchipelException {
        pdSelectionCriteria.remove(id);
    }

    @Override
    public Object getSelectionCondition(long id) throws ServerArchipelException {
        SelectionCondition sel = new SelectionCondition();
        sel.setID(id);
        pdSelectionCondition.load(sel);
        return sel;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long addSelectionCondition(Object obj) throws ServerArchipelException {
        // Same cast rule as for criteria: anything other than a SelectionCondition fails before
        // create runs.
        return pdSelectionCondition.create((SelectionCondition) obj);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateSelectionCondition(Object obj) throws ServerArchipelException {
        pdSelectionCondition.store((SelectionCondition) obj);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void deleteSelectionCondition(long id) throws ServerArchipelException {
        pdSelectionCondition.remove(id);
    }

    // Returns the strings the criteria data-access object finds for gridName, without further
    // processing.
    @Override
    public List<String> restoreSelections(String gridName) throws ServerArchipelException {
        return pdSelectionCriteria.restoreSelections(gridName);
    }

}
