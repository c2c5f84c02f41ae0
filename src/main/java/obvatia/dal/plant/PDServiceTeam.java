package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for SERVICETEAM rows as children of a Plant, with plant_id as the parent
 * key.
 */
@Repository
public class PDServiceTeam extends PDPOChild<ServiceTeam>{
	
	/**
	 * Load query used by load(); its column order matches the reads starting at column 2.
	 */
	private static final String LOAD =
	"select serviceteam_id, code, description, sortaddress, plant_id, systemuser_id " +
	"\t, timestamp from SERVICETEAM where serviceteam_id = ? ";
	
	public PDServiceTeam() {
		super("insert into SERVICETEAM (serviceteam_id, code, description, sortaddress, plant_id, systemuser_id " +
		"\t, timestamp) values (?, ?, ?, ?, ?, ?, ?)"

		,  "update SERVICETEAM set code = ?, description = ?, sortaddress = ?, plant_id = ?,  " +
		"\tsystemuser_id = ?, timestamp = ?   where serviceteam_id = ?"

		,  "delete from SERVICETEAM where serviceteam_id = ?");
	}
	
	/**
     * Stores a ServiceTeam and his informations in the DB.
     * @param obj The ServiceTeam to be stored.
     * @throws Exception
     */
	@Override
    public void store(PreparedStatement stmt, ServiceTeam obj, long sysUserID) throws Exception
    	{
		// The parent id comes from the team's own plant; a team with no plant fails here.
		store(stmt, obj.getPlant().getID(), obj, sysUserID);
    }
	
	@Override
    protected void store(PreparedStatement stmt, long parentID, ServiceTeam po, long sysUserID) throws SQLException
    	{
        ServiceTeam st = po;
		// Bind order follows the update: five fields, then user and timestamp, then the id for the
		// where clause (seven parameters).
		int index = 1;

        stmt.setString(index++, st.getCode());
        stmt.setString(index++, st.getDescription());
        stmt.setString(index++, st.getSortAddress());
        stmt.setLong(index++, parentID);
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp( index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index++, po.getID());
       
        int rows = stmt.executeUpdate();
        
        // Zero rows means the team id does not exist; reported with code 1403.
        if (rows == 0)
            throw new SQLException("", "", 1403);

    }
	
	/**
     * Gets the ServiceTeams matching the selection criteria.
     * @param sc The Criteria used to restrict the collection.
     * @return a List of ServiceTeam or null.
     */
	@Override
	public List<ServiceTeam> getCollection(SelectionCriteria sc) throws ServerArchipelException
		{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ServiceTeam> al = null;

		try {
			// Without criteria no WHERE is appended and every team is returned.
			String sqlStatement = "SELECT SERVICETEAM_ID, CODE, DESCRIPTION ,SORTADDRESS, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP FROM SERVICETEAM ";

			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			al = new ArrayList<ServiceTeam>(rs.getFetchSize());
			ServiceTeam st;

			while (rs.next()) {
				st = new ServiceTeam(rs.getLong(1));

				st.setCode(rs.getString(2));
				st.setDescription(rs.getString(3));
				st.setSortAddress(rs.getString(4));
				// Only the plant id is filled in; the Plant is a placeholder with its other fields
				// not loaded.
				st.setPlant(new Plant(rs.getLong(5)));
				st.setSystemUserID(rs.getLong(6));
				st.setTimestamp(rs.getTimestamp(7));

				al.add(st);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	} // end getCollection(SelectionCriteria)

	@Override
	public void load(ServiceTeam obj) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Kept at 0 and not read in this method.
		long sysUserID = 0;
		
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD);
			ServiceTeam st = obj;
			stmt.setLong(1, st.getID());
			rs = stmt.executeQuery();

			if (!rs.next())
				throw new SQLException("", "", 1403);
			

			st.setCode(rs.getString(2));
			st.setDescription(rs.getString(3));
			st.setSortAddress(rs.getString(4));
			st.setPlant(new Plant(rs.getLong(5)));
			st.setSystemUserID(rs.getLong(6));
			st.setTimestamp(rs.getTimestamp(7));

		} catch (Exception ex) {
			// A missing row (1403) is passed to the handler rather than to the caller directly.
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		} // end finally
	}
	
	/**
     * Inserts the ServiceTeam in the DB. The new ID is returned.
     * @param stmt
     * @param obj
     * @param sysUserID
     * @throws Exception
     */
	@Override
	public long create(PreparedStatement stmt, final ServiceTeam obj, long sysUserID) throws Exception
	{
		ServiceTeam st = obj;
		long id = 0;
		// Get next available ID value.
		id = getTableNextID(Transaction.getConnection(), "SERVICETEAM");

		stmt.setLong(1, id);
		stmt.setString(2, st.getCode());

		  stmt.setString(3, st.getDescription());
		
		stmt.setString(4,st.getSortAddress()); 
		stmt.setLong(5, st.getPlant().getID());
		
		stmt.setLong(6, sysUserID);
		stmt.setTimestamp(7, Timestamp.valueOf(LocalDateTime.now()));

		stmt.execute();
		
		return id;
	}
	
	/**
     * Inserts the ServiceTeam in the DB under a specified parentID.
     * The new ID is returned.
     * @param stmt A PreparedStatement to be used
     * @param parentID The parentID.
     * @param obj The ServiceTeam to be inserted in the DB.
     * @param sysUserID The ID of the user performing the operation
     * @throws SQLException
     */
	@Override
    public long create(PreparedStatement stmt, long parentID,
                       final ServiceTeam obj, long sysUserID)
            throws SQLException
    	{
        ServiceTeam st = obj;
        long id = 0;

        try {
            // Get next available ID value.
            id = getTableNextID(Transaction.getConnection(), "SERVICETEAM");
        } catch(Exception ex) {
            throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
        } // end catch(Exception)

        
        stmt.setLong(1, id);
        stmt.setString(2, st.getCode());

		stmt.setString(3, st.getDescription());
		
		stmt.setString(4, st.getSortAddress()); 
		stmt.setLong(5, parentID);
		
		stmt.setLong(6, sysUserID);
		stmt.setTimestamp(7, Timestamp.valueOf(LocalDateTime.now()));
		

        stmt.execute();
        
        return id;

    }
	
	/**
     * Loads the information from a specified parentID.
     * @param parentID The persistence delegate parentID.
     * @throws ServerArchipelException
     * @return ServiceTeams collection.
     */
	@Override
	public List<ServiceTeam> loadAll(long parentID) throws ServerArchipelException
    	{
        SelectionCriteria sc = new SelectionCriteria();
		// Restricts to teams of the given plant; the meaning of the numeric arguments is defined
		// by SelectionCriteria.
		sc.addCondition("plant", 1, Long.valueOf(parentID), 9);
        return getCollection(sc);
    } // end loadAll( long )
	
	
	/**
     * Gets the corresponding DB Column Name that matches the specified property
     * @param property A String representing a property of the corresponding persistence object
     * @return The DB column name
     */
	@Override
    public String getDBColumnByProperty(String property)
    	{
        // "plant" is checked first with a constant receiver, so a null property reaches
        // property.equals and throws NullPointerException.
        if("plant".equals(property))
            return "PLANT_ID";
        else 
        if(property.equals("code"))
            return "code";
        else
            throw new IllegalArgumentException("Wrong property : " + property);
    } // end getDBColumnByProperty

	@Override
	protected long getParentID(PersistentObject po)
    	{
		ServiceTeam st = (ServiceTeam)po;
        return st.getPlant().getID();
    } // end getParentID(PersistentObject)
	
	/**
     * Get a collection of all ServiceTeam objects related to a customer.
     * If the Customer ID is 0, just get the ServiceTeams from the default BU
     * @param customerID Customer Unique ID value
     * @param defaultBusinessUnitID Default Business Unit ID value
     * @return ArrayList of ServiceTeam objects or null.
     */
	public List<ServiceTeam> getAllServiceTeamsForCustomersBU(long customerID,
            long defaultBusinessUnitID) throws ServerArchipelException
    	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ServiceTeam> al = null;

		try {
			String sqlStatement = 
					" select st.serviceteam_id, st.code, st.description, st.sortaddress, st.plant_id, p.code, " +
					"st.systemuser_id, st.timestamp " +
					"   from serviceteam st, plant p " +
					" where st.plant_id = p.plant_id " +
					" and st.plant_id in " +
					"       ( " +
					"         select bu.plant_id " +
					"           from businessunit bu " +
					"         where bu.businessunit_id = ? ";

			if (customerID > 0) {
				sqlStatement = sqlStatement +
						"       union all " +
						"         select bu.plant_id " +
						"           from businessunit bu, customeractivities ca, customer c " +
						"         where bu.businessunit_id = ca.processbusinessunit_id " +
						"           and ca.customer_id = c.customer_id " +
						"           and c.customer_id = ? ";
			}
			
			// Closes the "in (" sub-select in both branches.
			sqlStatement = sqlStatement + " ) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, defaultBusinessUnitID);

			// The second parameter exists only when the union branch was appended; binding it
			// otherwise would fail.
			if (customerID > 0) {
				stmt.setLong(2, customerID);
			}

			rs = stmt.executeQuery();
			al = new ArrayList<ServiceTeam>(rs.getFetchSize());
			ServiceTeam st;

			while (rs.next()) {
				st = new ServiceTeam(rs.getLong(1));

				st.setCode(rs.getString(2));
				st.setDescription(rs.getString(3));
				st.setSortAddress(rs.getString(4));
				st.setPlant(new Plant(rs.getLong(5)));
				// Plant code comes from the join, so here the Plant carries both id and code.
				st.getPlant().setCode(rs.getString(6));
				st.setSystemUserID(rs.getLong(7));
				st.setTimestamp(rs.getTimestamp(8));

				al.add(st);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	} // end getAllServiceTeamsForCustomersBU(long, long)

}
