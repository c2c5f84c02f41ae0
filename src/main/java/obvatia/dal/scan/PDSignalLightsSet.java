package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.SignalLightsSet;
import obvatia.bl.scan.SignalLightsSetComponent;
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

@Repository
public class PDSignalLightsSet extends PersistenceDelegate<SignalLightsSet>
{
	private PDSignalLightsSetComponent pdSignalLightsSetComponent;

	// default constructor
	public PDSignalLightsSet()
	{
		// The id is bound first on insert, taken from getTableNextID in createOrStore.
		CREATE = " insert into signallightsset"
			    	+ "(signallightsset_id, code, description, systemuser_id, timestamp) "
					+ " values ("+getParams(5)+")";

		// The id is bound last on update, after the four data columns, matching createOrStore's
		// order.
		STORE  = " update signallightsset "
			    	// 1-3     4
               + "    set code = ?, description = ?, systemuser_id = ?, timestamp = ?  "
               + " where signallightsset_id = ? ";

               //    1
		LOAD   = " select signallightsset_id, code, description, systemuser_id, timestamp "
			    	+ "   from signallightsset "
			    	//	1
			    	+ "  where signallightsset_id = ? ";

			    // 1
		REMOVE = " delete "
		   		   + "   from signallightsset "
		   		   //  1
			       + "  where signallightsset_id = ? ";
	}

	 @Override
	public List<SignalLightsSet> getCollection(final SelectionCriteria sc) throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SignalLightsSet> al = null;
		try
		{
			// "where 0=0" lets an optional condition be appended with " AND " without checking
			// whether a where exists.
			String sqlStatement = " select signallightsset_id, code, description, systemuser_id, timestamp "
	                     	 		 + " \tfrom signallightsset "
	                     	 		 + "\t where 0=0 ";
			// add the where clause
			final String sqlWhere = getSQLWhere(sc);
			// add the conditions set in the where clause
			if (sqlWhere != null) sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
			stmt = con.prepareStatement(sqlStatement);

			// set the bind variables
			if (sqlWhere != null) doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity hint; the list grows as rows are added.
			al = new ArrayList<>(rs.getFetchSize());
			// get (create) SignalLightsSet object for each row
			int idx = 1;
			while (rs.next())
			{
				// create SignalLightsSet
				idx = 1;
				final SignalLightsSet signalLightsSet = new SignalLightsSet(rs.getLong(idx++));
				signalLightsSet.setCode(rs.getString(idx++));
				signalLightsSet.setDescription(rs.getString(idx++));
				signalLightsSet.setSystemUserID(rs.getLong(idx++));
				signalLightsSet.setTimestamp(rs.getTimestamp(idx++));
				// add it to the ArrayList
				al.add(signalLightsSet);
			}
		}
		catch (final Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Stays null if the query fails before the list is created and the handler returns.
		return al;
	}

	 /**
	  * idx is 1 at the time of the first read, so column 1, the id, is read as the code;
	  * description, user and timestamp are offset the same way.
	  */
	 @Override
	public void loadInfo(final PreparedStatement stmt, final SignalLightsSet po) throws Exception
	{
		// populates the code, description, system user and timestamp for this SignalLightsSet object
		ResultSet rs = null;
		int idx = 1;
		try
		{
			final SignalLightsSet signalLightsSet = po;
			// set the bind variables
			stmt.setLong(idx++, signalLightsSet.getID());
			// execute AFTER get result of SQL and set fields
			rs = stmt.executeQuery();
			// get the info
			if (!rs.next())
			{
				throw new SQLException("","",1403);
			}
			// get common data from Select (column 1 is the id, so idx continues at 2)
			signalLightsSet.setCode(rs.getString(idx++));
			signalLightsSet.setDescription(rs.getString(idx++));
			signalLightsSet.setSystemUserID(rs.getLong(idx++));
			signalLightsSet.setTimestamp(rs.getTimestamp(idx++));
		}
		finally { DbUtils.close(rs);}
	}

	 @Override
	public void loadDetails(final SignalLightsSet po) throws ServerArchipelException
	{
		final SignalLightsSet signalLightsSet = po;
		// get all the SignalLightsSetComponent for this SignalLightsSet
		signalLightsSet.setAllComponents(genericLoadAll(signalLightsSet.getID(), SignalLightsSetComponent.class));
	}

	@Override
	protected void actionsAfterStorePO(final SignalLightsSet po) throws ServerArchipelException
	{
		final SignalLightsSet signalLightsSet = po;

		// resequence the components
		// all is a list of numbers 0-5 to map the position of each component number stored after a possible D (delete)
		final short[] all   = new short[6]; // 0-5
		final short[] order = new short[6];
		final short[] idx   = new short[6];
		Iterator<SignalLightsSetComponent> it = signalLightsSet.getAllComponents().iterator();
		while (it.hasNext())
		{
			final SignalLightsSetComponent slsc = it.next();
			if (slsc.getDbFlag() != 'D')
				all[slsc.getSequenceNumber()] = slsc.getSequenceNumber();
		}
		// Compacts numbering after deletes: with kept positions 1, 3 and 4, slot 2 is empty, so 3
		// and 4 become 2 and 3.
		for (int i = 1; i <= 5; i++)
		{
			if (all[i] <= 0) // the current position is after a deleted position
			{
				for (int j = i + 1; j <= 5; j++)
					all[j]--;  // shift all following positions to left
			}
		}

		// shift number to the correct position
		it = signalLightsSet.getAllComponents().iterator();
		short count = 1; // position number of stored components
		while (it.hasNext())
		{
			final SignalLightsSetComponent slsc = it.next();
			if (slsc.getDbFlag() != 'D')
			{
				// Only renumbered components are flagged 'U', so unchanged ones skip the update.
				if (all[slsc.getSequenceNumber()] != slsc.getSequenceNumber())
				{
					slsc.setSequenceNumber( all[slsc.getSequenceNumber()] );
					slsc.setDbFlag( 'U' );
				}
				// leap table for move commands
				order[count] = slsc.getSequenceNumber();
				idx[count] = count;  // initial state for non moved components
				count++;
			}
		}

		// run rearrange commands. They are logically simple
		final short ZERO = 0;
		// Each mismatch is fixed by a three-step swap through position 0, so the two components
		// never hold the same position at once during the exchange.
		for (short i=1; i < count ; i++)
		{
			if (order[i] != idx[i]) // check of [i] positions have been matched
			{
				// move [i] to dummy
				pdSignalLightsSetComponent.switchPositionOfFlag(signalLightsSet.getID(), idx[i], ZERO);
				// move [j] to [i]
				pdSignalLightsSetComponent.switchPositionOfFlag(signalLightsSet.getID(), order[i], idx[i]); // order[i] = j
				// move dummy to [j]
				pdSignalLightsSetComponent.switchPositionOfFlag(signalLightsSet.getID(), ZERO, order[i]);

				// find idx[j] and set it to idx[i]
				for (short j = i ; j < count; j++)
				{
					// Records where the displaced position now lives, so later swaps use its
					// current slot.
					if (idx[j] == order[i])
					{
						idx[j] = idx[i];
						break;
					}
				}
			}
		}
		// Component rows are written only after the positions have been rearranged.
		genericStoreAll(signalLightsSet.getID(), signalLightsSet.getAllComponents());
	}


	@Override
	protected void actionsAfterCreatePO(final SignalLightsSet po) throws ServerArchipelException
	{
		final SignalLightsSet  signalLightsSet = po;

		// mark the components for creation
		if (signalLightsSet.getAllComponents() != null)
		{
			final Iterator<SignalLightsSetComponent> it = signalLightsSet.getAllComponents().iterator();
			while (it.hasNext())
			{
				final SignalLightsSetComponent slsc = it.next();
				if (slsc.getDbFlag() != 'D') // create all except those marked for D (delete)
					slsc.setDbFlag('I');
			}
			genericStoreAll(signalLightsSet.getID(), signalLightsSet.getAllComponents());
		}
	}


	private long createOrStore(final PreparedStatement stmt, final PersistentObject po, final long sysUserID, final boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = 0;
		final SignalLightsSet signalLightsSet = (SignalLightsSet) po;

		if (createOperation)
		{
			// The id is taken before any bind so it can be both bound and returned.
			id = getTableNextID(Transaction.getConnection(), "SIGNALLIGHTSSET");
			stmt.setLong(idx++, id);
		}
		stmt.setString(idx++, signalLightsSet.getCode());
		stmt.setString(idx++, signalLightsSet.getDescription());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now())); // current (latest) timestamp

		if (!createOperation)
		{
			stmt.setLong(idx++, po.getID());
		}

		final int rows = stmt.executeUpdate();  // execute statement

		// Only updates check the row count; a failed insert surfaces as an SQLException from
		// executeUpdate.
		if (!createOperation && rows == 0)
		{
			throw new SQLException("","",1403);
		}

		// Returns 0 on update, since no id is generated then.
		return id;
	}

	@Override
	public long create(final PreparedStatement stmt, final SignalLightsSet po, final long sysUserID) throws Exception
	{
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(final PreparedStatement stmt, final SignalLightsSet po, final long sysUserID) throws Exception
	{
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(final String property)
	{
		// No property maps to a column, so any criteria that look up a column by property fail
		// with this exception.
		throw new IllegalArgumentException("Wrong property : "+property) ;
	}
}
