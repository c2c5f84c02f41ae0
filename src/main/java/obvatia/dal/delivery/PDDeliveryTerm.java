/*
 * Maps delivery terms between the DELIVERYTERM table and DeliveryTerm objects, with one bind
 * routine shared by insert and update. The constructor hands the insert, update, delete,
 * single-row select and lock statements to the inherited delegate. loadInfo fills one term from
 * the single-row select, getCollection lists terms joined to their currency, and loadDetails then
 * pulls in the currency and the child prices. Saving goes through createOrStore, which writes the
 * row, clears the default flag on the other terms when this one is the default, and stores the
 * descriptions; the after-create and after-store hooks then save the price list. Statements run on
 * the connection from Transaction.getConnection().
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.DeliveryTermPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryTerm extends PersistenceDelegate<DeliveryTerm>
{
	/**
	 * Loads and stores the translated descriptions; postConstruct binds it to its description
	 * table, so description calls depend on that having run.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	
	@Autowired
	public PDDeliveryTerm(DescriptionObjectPDHelper pdDescriptionObject) {
		
		this.pdDescriptionObject = pdDescriptionObject;
		// The builders are static and take no input, so every instance ends up with the same SQL
		// text in the inherited statement fields.
		CREATE = getSQLInsert();
		STORE  = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD   = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@PostConstruct
	public void postConstruct() {
		// Runs after constructor injection, so the helper is already set when it is told which
		// description table to use.
		this.pdDescriptionObject.initialize("DELIVERYTERM_DESC");
	}

	@Override
	public List<DeliveryTerm> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DeliveryTerm> al = null;
		try
		{
	        String sqlStatement = getSQLSelectAll();
	        // A null clause means the criteria add no filter, and the query then returns every
	        // term that has a matching currency.
	        final String sqlWhere = getSQLWhere(sc);
	        if (sqlWhere != null)
	        {
	            // The select already carries a WHERE for the currency join, so the criteria clause
	            // is appended with AND instead of a second WHERE.
	            sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
	        }
		        
	        stmt = con.prepareStatement(sqlStatement);
	        if (sqlWhere != null)
	        {
	        	// Binds only when a clause was added; without criteria the statement has no
	        	// placeholders to fill.
	        	doBindVariables(stmt, sc);
	        }
	        rs = stmt.executeQuery();
	         
            // The driver's fetch size is used only as the list's starting capacity; the list still
            // grows to hold every row.
            al = new ArrayList<>(rs.getFetchSize());
            
            //@formatter:off
            /*
	        1	  D.DELIVERYTERM_ID
	        2	, D.CODE
	        3	, D.CURRENCY_ID
	        4	, D.MAXNETORDERVALUE
	        5	, D.ACTIVE
	        6	, D.DEFAULTDELIVERYTERM
	        7	, D.SYSTEMUSER_ID
	        8	, D.TIMESTAMP 
	        9	, C.CODE
	         */
            //@formatter:on
             
	        while (rs.next()) 
	        {
	        	long id = rs.getLong(1);
	        	// index starts at 1 and is pre-incremented, so the first read is column 2 (code)
	        	// and the eighth read is column 9, the joined currency code.
	        	int index = 1;
	        	DeliveryTerm deliveryTerm = new DeliveryTerm(id);
	        	deliveryTerm.setCode(rs.getString(++index));
	        	deliveryTerm.setCurrency(new Currency(rs.getLong(++index)));
	        	deliveryTerm.setMaxNetOrderValue(rs.getDouble(++index));
	        	deliveryTerm.setActive("Y".equals(rs.getString(++index)));
	        	deliveryTerm.setDefaultDeliveryTerm("Y".equals(rs.getString(++index)));
	        	deliveryTerm.setSystemUserID(rs.getLong(++index));
	        	deliveryTerm.setTimestamp(rs.getTimestamp(++index));
				// The currency is built from its ID alone; only its code is filled here, taken
				// from the join rather than from a separate load.
				deliveryTerm.getCurrency().setCode(rs.getString(++index));

				// Runs one description query per row, on the same transaction connection.
				deliveryTerm.setAllDescriptions((ArrayList) this.pdDescriptionObject.loadDescriptions(deliveryTerm.getID()));
	            
	            al.add(deliveryTerm);
	        }
		}
		catch (SQLException e)
		{
			// If the failure comes before the list is built and the handler returns, al is still
			// null when it is returned.
			ExceptionHandlerServer.handle( e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}	

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryTerm po) throws Exception
	{
		int index = 1;
		DeliveryTerm deliveryTerm = po;
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, deliveryTerm.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				// An empty result becomes an SQLException, so the caller never receives an object
				// that was only partly filled.
				throw new SQLException("","",1403);
			}
			// Column 1 is the ID the object already holds, so reading starts at column 2 and ends
			// at column 8 with the timestamp; this query has no currency code.
			index = 2;
        	deliveryTerm.setCode(rs.getString(index++));
        	deliveryTerm.setCurrency(new Currency(rs.getLong(index++)));
        	deliveryTerm.setMaxNetOrderValue(rs.getDouble(index++));
        	deliveryTerm.setActive("Y".equals(rs.getString(index++)));
        	deliveryTerm.setDefaultDeliveryTerm("Y".equals(rs.getString(index++)));
        	deliveryTerm.setSystemUserID(rs.getLong(index++));
        	deliveryTerm.setTimestamp(rs.getTimestamp(index++));

			deliveryTerm.setAllDescriptions((ArrayList) this.pdDescriptionObject.loadDescriptions(deliveryTerm.getID()));
			// Picks the description in the session's language; when that language has none, the
			// user-language text is cleared instead of keeping an old value.
			if (deliveryTerm.getDescription(getSession().getCurrentLanguage()) != null)
			{
				deliveryTerm.setDescriptionUserLang(deliveryTerm.getDescription(getSession().getCurrentLanguage()).getDescription());
			}
			else
			{
				deliveryTerm.setDescriptionUserLang(null);
			}
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(DeliveryTerm po) throws ServerArchipelException
	{
		final DeliveryTerm deliveryTerm = po;
		// Currency and prices are loaded only here, not by loadInfo, so a term from loadInfo has
		// an ID-only currency until this runs.
		genericLoadInfo(deliveryTerm.getCurrency());
		deliveryTerm.setAllDeliveryTermPrices(genericLoadAll(deliveryTerm.getID(), DeliveryTermPrice.class));
	}	
	
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
    {
	    long id = 0;
	    int index = 1;		
		DeliveryTerm deliveryTerm = (DeliveryTerm) po;

		if (createOperation)
		{
			try
			{
			    // The new ID is taken before the insert and set on the object, so the descriptions
			    // and the child prices saved later use it.
			    id = getTableNextID(Transaction.getConnection(), "DELIVERYTERM");
			}
			catch (SQLException ex)         
			{
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);              
			}
			deliveryTerm.setID(id);
			stmt.setLong(1, deliveryTerm.getID());
			// Create binds the ID at 1, so the fields fill placeholders 2 to 8 of the insert;
			// update starts at 1, fills 1 to 7 and binds the ID at 8 for its WHERE.
			++index;
		}
		stmt.setString(index++, deliveryTerm.getCode());
		stmt.setLong(index++, deliveryTerm.getCurrency().getID());
		stmt.setDouble(index++, deliveryTerm.getMaxNetOrderValue());
		stmt.setString(index++, deliveryTerm.isActive() ? "Y" : "N");
		stmt.setString(index++, deliveryTerm.isDefaultDeliveryTerm() ? "Y" : "N");		
		stmt.setLong(index++, sysUserID);
		// The audit timestamp is the current time at save, not the timestamp held by the object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(index, po.getID());
		}
		
		int rows = stmt.executeUpdate();
			
		// An update that matches no row is reported as an SQLException; a create relies on
		// executeUpdate itself to fail.
		if (!createOperation && rows == 0)
		{
			throw new SQLException("","",1403);
		}
		
		// Runs after this row is written and excludes its ID, so after a save that sets the flag,
		// only this term keeps DEFAULTDELIVERYTERM = Y.
		if (deliveryTerm.isDefaultDeliveryTerm()) {
			uncheckPreviousDefaultDeliveryTerm(Transaction.getConnection(), deliveryTerm);
		}
		
		this.pdDescriptionObject.storeDescriptions(deliveryTerm.getID(), sysUserID, deliveryTerm.getAllDescriptions());
		
		// Stays 0 on the update path, where store discards it.
		return id;
    }


	private void uncheckPreviousDefaultDeliveryTerm(Connection conn, DeliveryTerm deliveryTerm) throws Exception 
	{
		PreparedStatement stmt = null;
		try
        {
            // Sets every other term flagged Y to N; the audit user comes from the session profile,
            // not from the sysUserID passed to createOrStore.
            String sqlStatement = 	"    UPDATE DELIVERYTERM\n" + 
									"    SET DEFAULTDELIVERYTERM = ?,\n" + 
									"        SYSTEMUSER_ID = ?,\n" +
									"        TIMESTAMP = ?\n" +
									"    WHERE DEFAULTDELIVERYTERM = ?\n" +
									"      AND DELIVERYTERM_ID <> ?\n";


            stmt = conn.prepareStatement(sqlStatement);
        	int idx = 1;
        	stmt.setString(idx++, "N");
    		stmt.setLong(idx++, getSession().getSysUserProfile().getID());
    		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setString(idx++, "Y");
			stmt.setLong(idx, deliveryTerm.getID());

			stmt.executeUpdate();		
        }
        catch (SQLException e)
        {
        	ExceptionHandlerServer.handle( e);
        }
        finally
        {
        	DbUtils.close(stmt);
        }
	}
	
	@Override
	protected void actionsAfterCreatePO(DeliveryTerm obj) throws ServerArchipelException
 	{
		final DeliveryTerm deliveryTerm = obj;
		// Runs after the parent row exists, so each price can be saved with this term's ID.
		genericStoreAll(deliveryTerm.getID(), deliveryTerm.getAllDeliveryTermPrices());
    }
	
	@Override
	protected void actionsAfterStorePO(DeliveryTerm obj) throws ServerArchipelException 
	{
		// Create and store both save the price list in the same way.
		actionsAfterCreatePO(obj);
	}
    
	@Override
	public long create(PreparedStatement stmt, DeliveryTerm po, long sysUserID) throws Exception 
	{
		return createOrStore(stmt, po, sysUserID, true);
	}
	
	@Override
	public void store(PreparedStatement stmt, DeliveryTerm po, long sysUserID) throws Exception 
	{
		createOrStore(stmt, po, sysUserID, false);
	}

	private static String getSQLSelectAll( )
	{
//        @formatter:off
		return " select D.DELIVERYTERM_ID"+ 
						", D.CODE"+ 
						", D.CURRENCY_ID"+ 
						", D.MAXNETORDERVALUE"+ 
						", D.ACTIVE"+ 
						", D.DEFAULTDELIVERYTERM"+ 
						", D.SYSTEMUSER_ID"+ 
						", D.TIMESTAMP"+ 
						", C.CODE "+
						" from DELIVERYTERM D, CURRENCY C where D.CURRENCY_ID = C.CURRENCY_ID";
//        @formatter:on
	}

	private static String getSQLSelectOneRecord()
	{
//		@formatter:off
		return " select DELIVERYTERM_ID"+ 
						", CODE"+ 
						", CURRENCY_ID"+ 
						", MAXNETORDERVALUE"+ 
						", ACTIVE"+ 
						", DEFAULTDELIVERYTERM"+ 
						", SYSTEMUSER_ID"+ 
						", TIMESTAMP "+ 
						" from DELIVERYTERM "+ 
						" where DELIVERYTERM_ID = ? " ; 
//		@formatter:on
	}

//	@formatter:off
	private static String getSQLInsert()
	{
		return " insert into DELIVERYTERM "+
						" (DELIVERYTERM_ID"+ 
						", CODE"+ 
						", CURRENCY_ID"+ 
						", MAXNETORDERVALUE"+ 
						", ACTIVE"+ 
						", DEFAULTDELIVERYTERM"+ 
						", SYSTEMUSER_ID"+ 
						", TIMESTAMP ) "+ 
						" values ( "+getParams( 8)+" )"; 
	}
//	@formatter:on

//	@formatter:off
	private static String getSQLUpdate()
	{
		return " update DELIVERYTERM "+ 
							" set  CODE = ?"+ 
							", CURRENCY_ID = ?"+ 
							", MAXNETORDERVALUE = ?"+ 
							", ACTIVE = ?"+
							", DEFAULTDELIVERYTERM = ?" +
							", SYSTEMUSER_ID = ?"+ 
							", TIMESTAMP = ? "+ 
							" where DELIVERYTERM_ID = ? "; 
	}
//	@formatter:on

	private static String getSQLDelete()
	{
		return " delete from DELIVERYTERM where DELIVERYTERM_ID = ? "; 
	}

	private static String getLockAndGetUpdateInfo()
	{
		return " select SYSTEMUSER_ID, TIMESTAMP from DELIVERYTERM where DELIVERYTERM_ID = ? for update " ;  
	}
	
	@Override
	public String getDBColumnByProperty(String property)
	{
		// Both comparisons are case-sensitive; any other property returns null.
		if (property.equals("active")) {
			return "D.ACTIVE";
		} else if (property.equals("CURRENCY")) {
			return "C.CURRENCY_ID";
		}
		return null;
	}

	public DeliveryTerm getDeliveryTermForOneOffOrdering() throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Asks for every term flagged as default, but only the first row returned is used.
			String sqlStatement = "select DT.DELIVERYTERM_ID" + "\r\n" + 
								"  from DELIVERYTERM DT" + "\r\n" + 
								" where DT.DEFAULTDELIVERYTERM = ?";
					 

  	        stmt = con.prepareStatement(sqlStatement);
  	        stmt.setString(1, "Y");
			
	        rs = stmt.executeQuery();
	         
	        DeliveryTerm ddt = null;
	        if (rs.next()) {
	        	// The term carries only its ID; callers must load the other fields themselves.
	        	ddt = new DeliveryTerm(rs.getLong(1));
	        }
	        return ddt;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle( e);
			// When the handler returns, a database error gives the same null as finding no default
			// term.
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
