/*
 * Abstract base for persisting tax rates as child rows, with subclasses supplying loadAll and the
 * SQL. Create and store share one binding routine, so a subclass's insert and update statements
 * must put their placeholders in the order it sets them.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxRate;
import obvatia.dal.PDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

/**
 * The persistence delegate for class TaxRate and its subclasses.
 *
 * @param <T> The type of tax-rate objects dealt with.
 */
public abstract class PDTaxRate<T extends TaxRate> extends PDPOChild<T>
{

	public PDTaxRate()
	{
		super("", "", "");
	}

	@Override
	public abstract ArrayList<T> loadAll(long parentID) throws ServerArchipelException;

	/*
	 * implemented requirements:
	 * --------------------------
	 */

	private long createOrStore(PreparedStatement stmt, long parentID, T taxrate, long sysUserID, boolean createOperation) throws SQLException
	{
		// For create the order is parent id, tax type, start date, old rate, new rate, user and
		// timestamp. Update binds the same values from start date on and then puts parent id and
		// tax type last, for its where clause.
		int index = 1;
		if (createOperation)
		{
			stmt.setLong(index++, parentID);
			stmt.setInt(index++, taxrate.getTaxType());
		}
		stmt.setDate(index++, taxrate.getStartDateTaxRate());
		stmt.setDouble(index++, taxrate.getOldTaxRate());
		stmt.setDouble(index++, taxrate.getNewTaxRate());
		stmt.setLong(index++,sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation)
		{
			stmt.setLong(index++, parentID);
			stmt.setInt(index++, taxrate.getTaxType());
		}
		int rows = stmt.executeUpdate();
		// Without this, an update that matched no row would pass silently, because a zero count
		// from an insert is not checked.
		if (!createOperation && rows == 0) // update
		{
			throw new SQLException("", "", 1403); // 1403 = "No data found" 
		}
		// The result is always 1 and is not a generated key or a row count.
		return 1;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, T po, long sysUserID) throws SQLException
	{
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, T po, long sysUserID) throws SQLException
	{
		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	@Override
	public long getParentID(PersistentObject po)
	{
		// The unchecked cast assumes the argument is a T, and the value returned is that object's
		// own ID.
		T taxrate = (T) po;
		return taxrate.getID();
	}

}
