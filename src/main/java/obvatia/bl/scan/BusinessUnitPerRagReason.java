/*
 * An IPOChild whose only own state is a dbFlag starting at 'X'; the constructors delegate straight
 * to PersistentObject.
 */
package obvatia.bl.scan;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class BusinessUnitPerRagReason extends PersistentObject implements IPOChild {

	private char dbFlag = 'X';

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}



	public BusinessUnitPerRagReason() {
		super();
	}

	public BusinessUnitPerRagReason(final long id) {
		super(id);
	}

}
