/*
 * Persists the prices of one delivery term as rows of DELIVERYTERMPRICE keyed by DELIVERYTERM_ID.
 * The constructor passes the insert, update and delete SQL to the parent-child base class. loadAll
 * reads every price of one parent, load refreshes a single price by its ID, and create and store
 * share createOrStore, which writes the parent ID it is given rather than the one held by the
 * price. All reads and writes use the connection from Transaction.getConnection().
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.DeliveryTermPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryTermPrice extends PDPOChild<DeliveryTermPrice>
{
	/**
	 * Built once per instance in the constructor, while the single-row query is a static constant
	 * shared by all instances.
	 */
	private final String loadAll;
	private static final String LOAD = getSQLSelectOneRecord();

	
	public PDDeliveryTermPrice()
	{
		super( 	getSQLInsert(),
					getSQLUpdate(),
					getSQLDelete());
		loadAll = getSQLSelectAll();
	}

	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<DeliveryTermPrice> al = null;
		try
		{
			stmtLoadAll = con.prepareStatement(loadAll);

			// The parent ID is the only placeholder, so every price of that delivery term is
			// returned in whatever order the database gives.
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<DeliveryTermPrice>();
			while (rs.next())
			{
				int index = 1;
				// Reads columns 1 to 7 in select order: price ID, parent ID, weight, start date,
				// unit price, user, timestamp.
				DeliveryTermPrice deliveryTermPrice = new DeliveryTermPrice(rs.getLong(index++));
				// The parent term is built from its ID alone, not loaded.
				deliveryTermPrice.setDeliveryTerm(new DeliveryTerm(rs.getLong(index++)));
				deliveryTermPrice.setFromWeight(rs.getDouble(index++));
				deliveryTermPrice.setStartDate(rs.getDate(index++));
				deliveryTermPrice.setUnitPrice(rs.getDouble(index++));
	            deliveryTermPrice.setSystemUserID(rs.getLong(index++));
		        deliveryTermPrice.setTimestamp(rs.getTimestamp(index++));

				al.add(deliveryTermPrice);
			}
		}
		catch (Exception e)
		{
			// Any exception, not only SQL errors, goes to the handler; the finally block still
			// closes the result set and statement.
			ExceptionHandlerServer.handle( e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs);
				
				// Errors while closing are also sent to the handler, so a close failure does not
				// escape directly from the finally block.
				if (stmtLoadAll != null)
				{
					stmtLoadAll.close();
				}
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle( e);
			}
		}
		return al;
	}	
	

	@Override
	public void load(DeliveryTermPrice po) throws ServerArchipelException 
	{
		int index = 1;
		DeliveryTermPrice deliveryTermPrice = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			// A new statement is prepared on each call and closed in the finally block.
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, deliveryTermPrice.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				throw new SQLException("","",1403);
			}
			// The single-row query does not select the price ID, so index starts at 1 with
			// DELIVERYTERM_ID and ends at column 6 with the timestamp.
			deliveryTermPrice.setDeliveryTerm(new DeliveryTerm(rs.getLong(index++)));
			deliveryTermPrice.setFromWeight(rs.getDouble(index++));
			deliveryTermPrice.setStartDate(rs.getDate(index++));
			deliveryTermPrice.setUnitPrice(rs.getDouble(index++));
		    deliveryTermPrice.setSystemUserID(rs.getLong(index++));
	        deliveryTermPrice.setTimestamp(rs.getTimestamp(index++));

		}
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle( e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle( e);
			}
		}
	}
	
	private long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException 
	{
	    long id = 0;
		DeliveryTermPrice deliveryTermPrice = (DeliveryTermPrice) po;
		int index = 1;
		if (createOperation)
		{
			try
			{
			    // The new ID is taken before the insert and written back to the price, so the
			    // caller sees the stored ID.
			    id = this.getTableNextID(Transaction.getConnection(), "DELIVERYTERMPRICE");
			}
			catch (Exception ex)         
			{
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);              
			}
	
			deliveryTermPrice.setID(id);
			stmt.setLong(1, deliveryTermPrice.getID());
			// Create binds the ID at 1 and the fields at 2 to 7 of the seven insert placeholders;
			// update fills 1 to 6 and binds the price ID at 7.
			++index;
		}
		// On update this rewrites DELIVERYTERM_ID as well, so a price can be moved to the parent
		// ID given here.
		stmt.setLong(index++, parentID);
        stmt.setDouble(index++, deliveryTermPrice.getFromWeight());
        stmt.setDate(index++, deliveryTermPrice.getStartDate());
        stmt.setDouble(index++, deliveryTermPrice.getUnitPrice());
		stmt.setLong(index++, sysUserID);
		// The audit timestamp is the current time at save, not the one held by the price.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		if (!createOperation) {
			stmt.setLong(index++, deliveryTermPrice.getID());
		}
		
		int rows = stmt.executeUpdate();
				
		// An update that matches no row is reported as an SQLException, which also covers a price
		// deleted meanwhile.
		if (!createOperation && rows == 0)
		{
			throw new SQLException("","",1403);
		}
		
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, DeliveryTermPrice po, long sysUserID) throws SQLException 
	{
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, DeliveryTermPrice po, long sysUserID) throws SQLException 
	{
		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	@Override
	public long getParentID(PersistentObject po)
	{
		return -1;
	}
	
	private static String getSQLSelectAll( )
	{
//        @formatter:off
		return " select DELIVERYTERMPRICE_ID"+ 
						", DELIVERYTERM_ID"+ 
						", FROMWEIGHT"+
						", STARTDATE"+
						", UNITPRICE"+
						", SYSTEMUSER_ID"+ 
						", TIMESTAMP "+ 
						" from DELIVERYTERMPRICE "+
						" where DELIVERYTERM_ID = ?";
//        @formatter:on
	}

	private static String getSQLSelectOneRecord()
	{
		//		@formatter:off
		return " select DELIVERYTERM_ID"+ 
						", FROMWEIGHT"+ 
						", STARTDATE"+ 
						", UNITPRICE"+ 
						", SYSTEMUSER_ID"+ 
						", TIMESTAMP "+ 
						" from DELIVERYTERMPRICE "+
						" where DELIVERYTERMPRICE_ID = ? " ; 
//		@formatter:on
	}

//	@formatter:off
	private static String getSQLInsert()
	{
		return " insert into DELIVERYTERMPRICE "+
						" (DELIVERYTERMPRICE_ID"+ 
						", DELIVERYTERM_ID"+ 
						", FROMWEIGHT"+ 
						", STARTDATE"+ 
						", UNITPRICE"+ 
						", SYSTEMUSER_ID"+
						", TIMESTAMP ) "+ 
						" values ( "+getParams( 7)+" )"; 
	}
//	@formatter:on

//	@formatter:off
	private static String getSQLUpdate()
	{
		return " update DELIVERYTERMPRICE "+
							" set  DELIVERYTERM_ID = ?"+ 
							", FROMWEIGHT = ?"+ 
							", STARTDATE = ?"+ 
							", UNITPRICE = ?"+ 
							", SYSTEMUSER_ID = ?"+
							", TIMESTAMP = ? "+ 
							" where DELIVERYTERMPRICE_ID = ? "; 
	}
//	@formatter:on

	private static String getSQLDelete()
	{
		return " delete from DELIVERYTERMPRICE where DELIVERYTERMPRICE_ID = ? "; 
	}

	private static String getLockAndGetUpdateInfo()
	{
		return " select SYSTEMUSER_ID, TIMESTAMP from DELIVERYTERMPRICE where DELIVERYTERMPRICE_ID = ? for update " ;  
	}
}
