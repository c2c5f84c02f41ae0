/*
 * A child row of an active stock location that implements IPOChild; its only own state is a dbFlag
 * that starts as 'X' until setDbFlag changes it.
 */
package obvatia.bl.scan;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class ActiveStockLocationDay extends PersistentObject implements IPOChild {

	private char dbFlag = 'X';

	public ActiveStockLocationDay() {
		super();
	}

	public ActiveStockLocationDay(final long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
