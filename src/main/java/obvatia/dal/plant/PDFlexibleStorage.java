/*
 * Persists FLEXIBLESTORAGE rows as children of a flexible storage location, with the location's ID
 * doubling as the row's own ID. The constructor hands insert, update and delete SQL to the
 * PDPOChild base and sets LOAD, and create and store share createOrStore, which binds values in
 * the column order of those strings. loadAll and load read rows through readDataIntoObject and
 * then loadDetails, which pulls in the distribution point, its department and that department's
 * customer. existsFlexStorageForLocation and remove work directly on the location ID.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.FlexibleStorage;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDepartment;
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
public class PDFlexibleStorage extends PDPOChild<FlexibleStorage>  {

    private PDDepartment pdDepartment;
    
    private PDCustomer pdCustomer;

	/**
	 * Number of columns written by the insert; it sizes the placeholder list, so it must change
	 * together with that column list.
	 */
	public static final int NO_OF_COLUMNS = 6;

	public PDFlexibleStorage() {
		super( getSQLInsert(), getSQLUpdate(), getSQLDelete() );
		LOAD = getSQLSelectOneRecord();
	}

    /**
     * Returns every row for the location; each object's ID comes from column 1 and the rest from
     * column 2 onward, and loadDetails runs for each row, adding further lookups per object.
     */
    @Override
	public ArrayList<FlexibleStorage> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmtLoadAll = null; 
		ResultSet rs = null;
		ArrayList<FlexibleStorage> al = new ArrayList<FlexibleStorage>();
		
		try{
			String loadAll = getSQLSelectAll();
			stmtLoadAll = con.prepareStatement( loadAll );		
			stmtLoadAll.setLong( 1, parentID );
			rs = stmtLoadAll.executeQuery();
						 
			while (rs.next()){
				int index = 1;
				FlexibleStorage flexiblestorage = new FlexibleStorage(rs.getLong( index++ ));
				readDataIntoObject( rs, flexiblestorage, index );	
				loadDetails(flexiblestorage);	
				al.add(flexiblestorage);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}
	
    @Override
	public void load(FlexibleStorage flexiblestorage) throws ServerArchipelException{
		load(flexiblestorage, true);
	}
	
    @Override
	public void load(FlexibleStorage flexiblestorage, boolean logNoDataFoundException) throws ServerArchipelException{
		int index = 1;
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		try{				
			String sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, flexiblestorage.getID() );
			rs = stmt.executeQuery();
			if (rs.next()){
				// Column 1 is the key the object already holds, so reading starts at column 2.
				index = 2;
				readDataIntoObject( rs, flexiblestorage, index );
				loadDetails(flexiblestorage);
			} else {
				// With logNoDataFoundException false, a missing row leaves the object unchanged
				// and reports nothing; with it true, the SQLException goes to the exception
				// handler.
				if (!rs.next() && logNoDataFoundException)
					throw new SQLException( "", "", 1403);
			} 			
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

    /**
     * Loads the distribution point, then looks up the department for it and, when that department
     * has a customer, sets the storage's customer to that customer's minimal info.
     */
    @Override
	public void loadDetails(FlexibleStorage obj) throws ServerArchipelException {
        FlexibleStorage flexibleStorage = obj;
        
        genericLoadInfo(flexibleStorage.getDistributionPoint());
        if(flexibleStorage.getDistributionPoint() != null) {
            flexibleStorage.setDepartment(pdDepartment.getDepartmentForDistributionPointId(flexibleStorage.getDistributionPoint().getID()));
            if(flexibleStorage.getDepartment() != null && flexibleStorage.getDepartment().getCustomer() != null) {
                flexibleStorage.setCustomer(pdCustomer.getCustomerMinimalInfo(flexibleStorage.getDepartment().getCustomer().getID()));
            }
        }
    }

	/**
	 * On create the object's ID is set to parentID, so a storage entry takes its location's ID; on
	 * update that ID is bound last, for the WHERE clause. Always returns 0.
	 */
	private long createOrStore(PreparedStatement stmt, long parentID, FlexibleStorage flexiblestorage, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1; 
		if ( createOperation ){
			flexiblestorage.setID(parentID);
			stmt.setLong( index++, flexiblestorage.getID() );
		} 
		stmt.setLong( index++, flexiblestorage.getDistributionPoint().getID() );
		stmt.setString( index++, flexiblestorage.getItemDescription() );
		stmt.setTimestamp( index++, flexiblestorage.getStorageTimestamp() );
		stmt.setLong( index++, sysUserID );
		stmt.setTimestamp( index++, Timestamp.valueOf(LocalDateTime.now()) );
		if ( !createOperation )
			stmt.setLong( index, flexiblestorage.getID());
		int rows = stmt.executeUpdate();
		// An update that matches no row is raised as an SQLException rather than ignored.
		if (( !createOperation ) && ( rows == 0 ))
			throw new SQLException( "", "", 1403);
        return id;
	}

    @Override
	public long create( PreparedStatement stmt, long parentID, FlexibleStorage flexiblestorage, long sysUserID) throws SQLException{
		return createOrStore(stmt, parentID, flexiblestorage, sysUserID, true);
	}
	
    @Override
	public void store( PreparedStatement stmt, long parentID, FlexibleStorage flexiblestorage, long sysUserID) throws SQLException{
		createOrStore(stmt, parentID, flexiblestorage, sysUserID, false);
	}

    /**
     * The parent is the storage location; for a stored object this equals its own ID, as
     * createOrStore sets it.
     */
    @Override
	public long getParentID( PersistentObject po ) {
		FlexibleStorage flexiblestorage = (FlexibleStorage)po;
		return flexiblestorage.getFlexibleStorageLocation().getID();
	}

	private static String getSQLSelectAll() {
		return 	  " select FLEXIBLESTORAGELOCATION_ID, DISTRIBUTIONPOINT_ID, ITEMDESCRIPTION, STORAGETIMESTAMP, " +
				  "SYSTEMUSER_ID, TIMESTAMP " + 
				  " from FLEXIBLESTORAGE " +
				  " where FLEXIBLESTORAGELOCATION_ID = ?  " ;
	}

	private static String getSQLSelectOneRecord() {
		return 	  " select FLEXIBLESTORAGELOCATION_ID, DISTRIBUTIONPOINT_ID, ITEMDESCRIPTION, STORAGETIMESTAMP, " +
				  "SYSTEMUSER_ID, TIMESTAMP " + 
				  " from FLEXIBLESTORAGE " +
				  " where FLEXIBLESTORAGELOCATION_ID = ? " ;
	}

	private static String getSQLInsert() {
		return 	" insert into FLEXIBLESTORAGE " +
				" (FLEXIBLESTORAGELOCATION_ID, DISTRIBUTIONPOINT_ID, ITEMDESCRIPTION, STORAGETIMESTAMP, " +
				"SYSTEMUSER_ID, TIMESTAMP ) " +
				" values ( "
		        + getParams(NO_OF_COLUMNS) +
				" )" ;
	}

	private static String getSQLUpdate() {
		return   " update FLEXIBLESTORAGE " +
				 " set " +
				 	" DISTRIBUTIONPOINT_ID = ?, ITEMDESCRIPTION = ?, STORAGETIMESTAMP = ?, " +
				 	"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				 " where FLEXIBLESTORAGELOCATION_ID = ? " ;
	}

	private static String getSQLDelete() {
		return " delete from FLEXIBLESTORAGE where FLEXIBLESTORAGELOCATION_ID = ? " ;
	}

    /**
     * Reads the five non-key columns starting at idx and returns the next unread index; the
     * callers here pass 2 because column 1 is the key.
     */
    @Override
	public int readDataIntoObject ( ResultSet rs, FlexibleStorage po, int idx ) throws SQLException {
		FlexibleStorage flexibleStorage = po;
		flexibleStorage.setDistributionPoint( new DistributionPoint( rs.getLong( idx++ ) ) );
		flexibleStorage.setItemDescription( rs.getString( idx++ ) );
		flexibleStorage.setStorageTimestamp( rs.getTimestamp( idx++ ) );
		flexibleStorage.setSystemUserID( rs.getLong( idx++ ) );
		flexibleStorage.setTimestamp( rs.getTimestamp( idx++ ) );
		return idx;
	}
	
	/**
	 * True if at least one row exists for the location; if the handler deals with an SQLException
	 * without rethrowing, the answer is false.
	 */
	public boolean existsFlexStorageForLocation( long flexibleStorageLocID ) throws ServerArchipelException {
		String sqlStatement = " select 1\r\n" + 
									 "          from FLEXIBLESTORAGE FS\r\n" + 
									 "         where FS.FLEXIBLESTORAGELOCATION_ID = ? ";		
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		try{					
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, flexibleStorageLocID );
			rs = stmt.executeQuery();
			return rs.next();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt );
		}		
	}

    /**
     * Deletes by location ID with its own statement; the affected row count is not checked, so
     * removing an absent ID raises no error.
     */
    @Override
    public void remove(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(getSQLDelete());
            stmt.setLong(1, id);
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
