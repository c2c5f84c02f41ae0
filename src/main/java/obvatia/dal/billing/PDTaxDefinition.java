/*
 * Reads and writes one state's tax settings per tax group: which invoice line types are taxable,
 * and whether the state's own tax is suppressed for that group. Loading merges TAXDEFINITION rows
 * with every tax group of the state's country that has no definition yet, folds rows into one
 * TaxDefinition per group, and reads the suppression flag from STATETAXGROUP. Storing handles
 * objects flagged 'U' by inserting or deleting one TAXDEFINITION row per line type 1 to 37, then
 * inserting or updating the STATETAXGROUP row. Every method uses the connection from Transaction,
 * and the generic single-object create, store and loadInfo hooks do nothing here.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.States;
import obvatia.bl.billing.TaxDefinition;
import obvatia.bl.billing.TaxGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for class TaxDefinition.
 * Unlike most persistence delegates this one does NOT handle
 * objects of class TaxDefinition directly, but rather table TAXDEFINITION
 * a wrapping object encapsulating part of a row of TAXDEFINITION
 * with a live TaxGroup object
 * and part of a row of STATETAXGROUP
 * with a live States object.
 */
@Repository
public class PDTaxDefinition extends PersistenceDelegate<TaxDefinition>
{

	public PDTaxDefinition()
	{
		// These SQL strings are handed to the base class, while storeAllTaxDefinitions prepares
		// its own equivalent statements.
		CREATE = "insert into TAXDEFINITION (taxgroup_id, states_id, invoicelinetype_id, systemuser_id, timestamp) values (?, ?, ?, ?, ?)";
		REMOVE = "delete from TAXDEFINITION where taxgroup_id = ? and states_id = ? and invoicelinetype_id = ?";
	}

	public ArrayList<TaxDefinition> loadAllTaxDefinitions(long parentID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		ArrayList<TaxDefinition> al = null;
		try
		{
			// This statement is prepared once and run again for each new tax group met in the main
			// query.
			stmt2 = con.prepareStatement("select SUPPRESSSTATETAX from STATETAXGROUP WHERE STATES_ID = ? AND TAXGROUP_ID = ?");
			// The union returns each defined (group, line type) pair, plus one row with a null
			// line type for each group of the state's country that has no definition, so such
			// groups still appear. Ordering by group id keeps a group's rows adjacent, which the
			// grouping loop below depends on.
			String sqlStatement = 
				"select TAXGROUP_ID, INVOICELINETYPE_ID from TAXDEFINITION where STATES_ID = ? "+
				"union all select TAXGROUP_ID, null from TAXGROUP where not exists (select a.TAXGROUP_ID from TAXDEFINITION a "+
					"where a.STATES_ID = ? and a.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID) "+ 
					"and exists (select * from STATES where STATES.STATES_ID = ? and STATES.COUNTRY_ID = TAXGROUP.COUNTRY_ID) "+ 
				"order by 1 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, parentID);
			stmt.setLong(2, parentID);
			stmt.setLong(3, parentID);
			rs = stmt.executeQuery();
			al = new ArrayList<TaxDefinition>();
			// Each row's group id is compared with this value, and a change starts a new
			// TaxDefinition, so the first row always opens one unless its id is -1.
			long lastTaxGroupID = -1;
			TaxDefinition taxdefinition = null;
			// One States instance is shared by every definition returned.
			States states = new States(parentID);
			while (rs.next())
			{
				long taxGroupID = rs.getLong(1);
				if (taxGroupID != lastTaxGroupID)
				{
					// taxGroupID has changed(hence, either is this the first row
					// or we have all relevant data-rows to create one list object)
					lastTaxGroupID = taxGroupID;
					taxdefinition = new TaxDefinition();
					taxdefinition.setStates(states);
					taxdefinition.setTaxGroup(new TaxGroup(taxGroupID));
					genericLoadInfo(taxdefinition.getTaxGroup());
					stmt2.setLong(1, parentID);
					stmt2.setLong(2, taxGroupID);
					rs2 = stmt2.executeQuery();
					if (rs2.next())
					{
						String suppressStateTax = rs2.getString(1);
						if (!rs.wasNull())
						{
							if (suppressStateTax != null)
							{
								// A null or blank flag leaves the TaxDefinition default untouched.
								// Only exactly "Y" sets suppression on, and any other non-blank
								// value sets it off.
								if (!"".equals(suppressStateTax.trim()))
								{
									taxdefinition.setSuppressStateTax("Y".equals(suppressStateTax));
								}
							}
						}
					}
					al.add(taxdefinition);
				}
				// For a group from the union's second branch the line type is null, so the group
				// is added with no taxable lines. Ids above 37 are skipped, matching the range
				// storeAllTaxDefinitions writes.
				long iltID = rs.getLong(2);
				if (!rs.wasNull() && iltID <= 37L)
				{
					taxdefinition.setInvoiceLineTaxable(iltID, true);
				}
			}
		}
		catch (Exception e)
		{
			// If the handler returns rather than throws, the list may be partly filled, or null
			// when the failure came before it was created.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
			DbUtils.close(rs2, stmt2);
		}
		return al;
	}

	/**
	 * Elements are cast to TaxDefinition, and only those whose db flag is 'U' are written; any
	 * others are passed over.
	 */
	public void storeAllTaxDefinitions(List objectList) throws ServerArchipelException
	{
		if (objectList == null || objectList.isEmpty())
		{
			return;
		}
		Connection con = Transaction.getConnection();
		long sysUserID = getSysUserID();
		// One timestamp and one user id are stamped on every row written by this call.
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtRemove = null;
		PreparedStatement stmtCreate2 = null;
		PreparedStatement stmtUpdate2 = null;
		try
		{
			stmtCreate = con.prepareStatement(
				"insert into TAXDEFINITION(TAXGROUP_ID, STATES_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP) "+
				"values (?, ?, ?, ?, ?) "
			);
			stmtRemove = con.prepareStatement(
				"delete from TAXDEFINITION where TAXGROUP_ID = ? and STATES_ID = ? and INVOICELINETYPE_ID = ?"
			);
			stmtCreate2 = con.prepareStatement(
				"insert into STATETAXGROUP(TAXGROUP_ID, STATES_ID, SUPPRESSSTATETAX, SYSTEMUSER_ID, TIMESTAMP) "+
				"values (?, ?, ?, ?, ?) "
			);
			stmtUpdate2 = con.prepareStatement(
				"update STATETAXGROUP set SUPPRESSSTATETAX = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "+ 
				" where TAXGROUP_ID = ? and STATES_ID = ? "
			);
			for (Iterator it = objectList.iterator(); it.hasNext();)
			{
				TaxDefinition td = (TaxDefinition) it.next();
				if (td.getDbFlag() == 'U') // update (create or remove many-to-many-row)
				{
					// Index i maps to line type i+1, covering ids 1 to 37. For example, if line
					// type 5 is taxable, a row (group, state, 5) is inserted and an existing one
					// is tolerated; if not, that row is deleted, which has no effect when it is
					// absent.
					for (int i = 0; i < 37; i++)
					{
						if (td.isInvoiceLineTaxable(i+1))
						{ // simulating persistent collection
							try
							{
								stmtCreate.setLong(1, td.getTaxGroup().getID());
								stmtCreate.setLong(2, td.getStates().getID());
								stmtCreate.setLong(3, i+1);
								stmtCreate.setLong(4, sysUserID);
								stmtCreate.setTimestamp(5, timestamp);
								stmtCreate.execute();
							}
							catch (SQLException sqle)
							{
								// Any other error closes all statements and is rethrown to the
								// outer catch, so the remaining objects in the list are not
								// written.
								if (sqle.getErrorCode() != 1 && sqle.getErrorCode() != -1)
								{
									DbUtils.close(stmtCreate, stmtRemove, stmtCreate2, stmtUpdate2);
									throw sqle;
								}
								// (else) unique constraint on ("TAXGROUP_ID", "STATES_ID", "INVOICELINETYPE_ID")
								// or no rows updated - fine
							}
						}
						else
						{
							stmtRemove.setLong(1, td.getTaxGroup().getID());
							stmtRemove.setLong(2, td.getStates().getID());
							stmtRemove.setInt(3, i+1);
							stmtRemove.execute(); // no rows delivered - fine
						}
					}
					/*
					 * update/create table STATETAXGROUP
					 */
					try
					{
						// The STATETAXGROUP row is inserted first with the flag as "Y" or "N". On
						// error code 1 or -1 the code falls back to updating the existing row for
						// the same group and state.
						stmtCreate2.setLong(1, td.getTaxGroup().getID());
						stmtCreate2.setLong(2, td.getStates().getID());
						stmtCreate2.setString(3, (td.isSuppressStateTax() ? "Y" : "N"));
						stmtCreate2.setLong(4, sysUserID);
						stmtCreate2.setTimestamp(5, timestamp);
						stmtCreate2.execute();
					}
					catch (SQLException sqle)
					{
						if (sqle.getErrorCode() != 1 && sqle.getErrorCode() != -1)
						{
							DbUtils.close(stmtCreate, stmtRemove, stmtCreate2, stmtUpdate2);
							throw sqle;
						}
						try
						{
							stmtUpdate2.setString(1, (td.isSuppressStateTax() ? "Y" : "N"));
							stmtUpdate2.setLong(2, sysUserID);
							stmtUpdate2.setTimestamp(3, timestamp);
							stmtUpdate2.setLong(4, td.getTaxGroup().getID());
							stmtUpdate2.setLong(5, td.getStates().getID());
							stmtUpdate2.execute();
						}
						catch (SQLException sqle2)
						{
							DbUtils.close(stmtCreate, stmtRemove, stmtCreate2, stmtUpdate2);
							throw sqle2;
						}
					}
				}
			}
		}
		catch (Exception sqle)
		{
			// Every failure, including the rethrown SQLExceptions, ends up with the handler.
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			DbUtils.close(stmtCreate, stmtRemove, stmtCreate2, stmtUpdate2);
		}
	}
	
	/*
	 * implemented requirements:
	 * --------------------------
	 */

	// Not to be used for List objects. Use loadAllTaxDefinitions() respectively storeAllTaxDefinitions() instead.
	@Override
	@Deprecated
	public void loadInfo(PreparedStatement stmt, TaxDefinition obj) throws Exception
	{}

	/**
	 * Marks as taxable each line type that has a row for the object's state and group. Flags
	 * already set are not cleared, the suppression flag is not read, and unlike the list loader
	 * there is no cap at 37.
	 */
	@Override
	public void load(TaxDefinition po) throws ServerArchipelException
	{
		TaxDefinition taxdefinition = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement =
				"select INVOICELINETYPE_ID FROM TAXDEFINITION WHERE STATES_ID = ? AND TAXGROUP_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, taxdefinition.getStates().getID());
			stmt.setLong(2, taxdefinition.getTaxGroup().getID());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				taxdefinition.setInvoiceLineTaxable(rs.getLong(1), true);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<TaxDefinition> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Selection by criteria is not supported, and callers get an unchecked exception.
		throw new UnsupportedOperationException("method getCollection not implemented");
	}
	
		
	/*
	 * additionally implemented specific methods:
	 * -------------------------------------------
	 */
	
	public ArrayList<TaxGroup> getTaxGroupsToSuppress(States states) throws ServerArchipelException
	{
		// Returns the groups whose STATETAXGROUP flag is "Y" for the given state, each built from
		// its id alone. On failure it returns null after the handler, so callers must tell null
		// apart from an empty list.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<TaxGroup> taxGroupsToSuppressPerState = new ArrayList<TaxGroup>();
		try
		{
			String sqlStatement =
				"select TAXGROUP_ID FROM STATETAXGROUP WHERE STATES_ID = ? AND SUPPRESSSTATETAX = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, states.getID());
			stmt.setString(2, "Y");
			rs = stmt.executeQuery();
			while (rs.next())
			{
				taxGroupsToSuppressPerState.add(new TaxGroup(rs.getLong(1)));
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return taxGroupsToSuppressPerState;
	}
	
	
	/*
	 * neglected requirements:
	 * ------------------------
	 */
	
	@Override
	@Deprecated
	public long create(PreparedStatement stmt, TaxDefinition obj, long sysUserID) throws Exception
	{
		// Returns -1 without touching the database.
		return -1;
	}

	@Override
	@Deprecated
	public void store(PreparedStatement stmt, TaxDefinition obj, long sysUserID) throws Exception
	{
	}

}
