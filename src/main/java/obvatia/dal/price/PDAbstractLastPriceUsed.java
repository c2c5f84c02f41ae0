/*
 * Base persistence delegate whose collection query returns no rows unless a subclass overrides it.
 */
package obvatia.dal.price;

import obvatia.bl.PersistentObject;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.Collections;
import java.util.List;

public abstract class PDAbstractLastPriceUsed<T extends PersistentObject>
		 extends PersistenceDelegate<T> {

	@Override
	public List<T> getCollection(SelectionCriteria sc)
			throws ServerArchipelException {
		// Collections.emptyList is immutable, so callers cannot add to it.
		return Collections.emptyList();
	}
	
}
