/*
 * A persistent description entity for a scan's transaction type, built empty or by ID.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;

public class TransactionType extends PersistentObjectDesc {

	public TransactionType() {
		super();
	}

	public TransactionType(final long id) {
		super(id);
	}
}
