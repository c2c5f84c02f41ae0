/*
 * Maps rows of the UNIQUEBUNDLEHISTORY table to UniqueBundleHistory objects and back. The
 * constructor fills the inherited SQL fields from the private static builders, and loadInfo,
 * create and store bind parameters to statements they are handed, in exactly the column order of
 * those strings. getCollection, getUniqueBundleHistoryForIDCode and createAll each take the
 * connection from Transaction and run their own SQL. pdDescriptionObject must be initialized by
 * postConstruct before getUniqueBundleHistoryForIDCode asks it for transaction type descriptions.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueBundleHistory;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueBundleHistory extends PersistenceDelegate<UniqueBundleHistory>
{
	/**
	 * Each SQL string is built once per instance; any column added to one builder must be added to
	 * the others and to the index sequences in getCollection, loadInfo and createOrStore, or
	 * values land in the wrong columns.
	 */
	public PDUniqueBundleHistory(DescriptionObjectPDHelper pdDescriptionObject)
	{
		CREATE             = getSQLInsert(); 
		STORE              = getSQLUpdate();
		REMOVE             = getSQLDelete();
		LOAD               = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();

        this.pdDescriptionObject = pdDescriptionObject;
	}

    /**
     * Used only by getUniqueBundleHistoryForIDCode, to describe the transaction type of the entry
     * passed in by the caller.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    @PostConstruct
    public void postConstruct()
    {

        // Spring calls this once after construction, so the helper is set up for
        // TRANSACTIONTYPE_DESC before any request can ask it for a description.
        pdDescriptionObject.initialize("TRANSACTIONTYPE_DESC");
    }

	/**
	 * implements the abstract method of PersistenceDelegate
	 */
	public ArrayList<UniqueBundleHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection          con   = Transaction.getConnection();
		PreparedStatement   stmt  = null;
		ResultSet           rs    = null;
		ArrayList<UniqueBundleHistory>  al    = null;
        long                id    = 0;

		try 
		{
			// The base query ends in "where 0 = 0", so a criteria clause can always be joined with
			// AND; for a clause "X = ?" the result ends "where 0 = 0  AND X = ?".
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
			{
				sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);

			// Placeholders exist only when a criteria clause was appended, so binding is skipped
			// otherwise.
			if (sqlWhere != null)
			{
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();

			// The fetch size is only a starting capacity and may be 0; the list grows as rows are
			// added.
			al = new ArrayList<>(rs.getFetchSize());
			while(rs.next())
			{
                // Columns are read in the order of getSQLSelectAll: 1 is the history ID, 14 is
                // TIMESTAMP.
                int index = 1;
				UniqueBundleHistory uniqueBundleHistory = new UniqueBundleHistory(rs.getLong(index++));
				uniqueBundleHistory.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				uniqueBundleHistory.setUniqueBundle(new UniqueBundle(rs.getLong(index++)));
				uniqueBundleHistory.setScanTimestamp(rs.getTimestamp(index++));
				uniqueBundleHistory.setTransactionType(new TransactionType(rs.getLong(index++)));
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing distribution
                // point link from an ID of 0; with no link the distribution point stays unset. The
                // later ID columns come back as 0 when NULL, the value createOrStore writes as
                // NULL.
                id = rs.getLong(index++);
                if (!rs.wasNull())
                {
                    uniqueBundleHistory.setDistributionPoint(new DistributionPoint(id));
                }
				uniqueBundleHistory.setStatusId(rs.getLong(index++));
				uniqueBundleHistory.setStayId(rs.getLong(index++));
				uniqueBundleHistory.setPrevStatusId(rs.getLong(index++));
				uniqueBundleHistory.setPrevStayId(rs.getLong(index++));
				uniqueBundleHistory.setScanStation(rs.getString(index++));
				uniqueBundleHistory.setDeliveryNoteNumber(rs.getLong(index++));
				uniqueBundleHistory.setSystemUserID(rs.getLong(index++));
				// TIMESTAMP is the last column, so index is not advanced.
				uniqueBundleHistory.setTimestamp(rs.getTimestamp(index));
				al.add(uniqueBundleHistory);
			}
		}
		catch (Exception e)
		{
			// If the handler returns instead of throwing, the method returns whatever al holds:
			// null when the failure came before the list was created, otherwise the rows read so
			// far.
			ExceptionHandlerServer.handle(e);
		}
		finally 
		{
			// Only the result set and statement are closed here; the connection from Transaction
			// is left open.
			DbUtils.close(rs, stmt);
		} 

		return al;
	}

	/**
	 * implements the abstract method of PersistenceDelegate
	 */
	public void loadInfo(PreparedStatement stmt, UniqueBundleHistory uniqueBundleHistory) throws SQLException
	{
		// Index 1 binds the ID parameter and is then at 2, so reading starts at BUSINESSUNIT_ID
		// and column 1, the ID the object already has, is skipped.
		int index = 1;
        long id = 0;

		ResultSet rs = null;
		try 
		{
			stmt.setLong(index++, uniqueBundleHistory.getID());
			rs  = stmt.executeQuery();
			if (!rs.next()) 
			{
				// No matching row raises an SQLException with empty message and state and vendor
				// code 1403, the same code createOrStore uses when an update touches no row.
				throw new SQLException("", "", 1403);
			}
			uniqueBundleHistory.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
			uniqueBundleHistory.setUniqueBundle(new UniqueBundle(rs.getLong(index++)));
			uniqueBundleHistory.setScanTimestamp(rs.getTimestamp(index++));
			uniqueBundleHistory.setTransactionType(new TransactionType(rs.getLong(index++)));
            id = rs.getLong(index++);
            if (!rs.wasNull())
            {
                uniqueBundleHistory.setDistributionPoint(new DistributionPoint(id));
            }
			uniqueBundleHistory.setStatusId(rs.getLong(index++));
			uniqueBundleHistory.setStayId(rs.getLong(index++));
			uniqueBundleHistory.setPrevStatusId(rs.getLong(index++));
			uniqueBundleHistory.setPrevStayId(rs.getLong(index++));
			uniqueBundleHistory.setScanStation(rs.getString(index++));
			uniqueBundleHistory.setDeliveryNoteNumber(rs.getLong(index++));
			uniqueBundleHistory.setSystemUserID(rs.getLong(index++));
			uniqueBundleHistory.setTimestamp(rs.getTimestamp(index));
		}
		finally 
		{
			// The caller's statement is passed to DbUtils.close along with the result set.
			DbUtils.close(rs, stmt);
		}
	}

	/*
	 * creates or stores a  UniqueBundleHistory object
	 * @return the new ID when creating, otherwise 0
	 */
    private long createOrStore(PreparedStatement stmt, UniqueBundleHistory uniqueBundleHistory, long sysUserID, boolean createOperation) throws java.sql.SQLException
	{
        // Stays 0 for an update, which is why store has nothing to return.
        long id        = 0;
		int index = 1;
        if (createOperation)
		{
            try
            {
                // On create a fresh ID is fetched and written into the object before binding, so
                // the caller's object carries the new key afterwards; a failure becomes an
                // SQLException with a message from the resource bundle.
                id = getTableNextID("UNIQUEBUNDLEHISTORY");
            }
            catch (Exception ex)
            {
                throw new java.sql.SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
			uniqueBundleHistory.setID(id);
			stmt.setLong(index++, uniqueBundleHistory.getID());
		}

		// Parameter positions shift by one between modes: on insert the ID is 1 and TIMESTAMP 14;
		// on update BUSINESSUNIT_ID is 1, TIMESTAMP 13 and the ID 14 for the WHERE clause.
		// Business unit, unique bundle and transaction type must be non-null here.
		stmt.setLong(index++, uniqueBundleHistory.getBusinessUnit().getID());
		stmt.setLong(index++, uniqueBundleHistory.getUniqueBundle().getID());
		stmt.setTimestamp(index++, uniqueBundleHistory.getScanTimestamp());
		stmt.setLong(index++, uniqueBundleHistory.getTransactionType().getID());
        if (uniqueBundleHistory.getDistributionPoint() == null)
        {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else
        {
            stmt.setLong(index++, uniqueBundleHistory.getDistributionPoint().getID());
        }
        // Status and stay IDs of 0 or less are stored as NULL, for example a status of 0 is
        // written as NULL and read back as 0 by getLong.
        if (uniqueBundleHistory.getStatusId() <= 0)
        {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else
        {
            stmt.setLong(index++, uniqueBundleHistory.getStatusId());
        }
        if (uniqueBundleHistory.getStayId() <= 0)
        {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else
        {
            stmt.setLong(index++, uniqueBundleHistory.getStayId());
        }
        if (uniqueBundleHistory.getPrevStatusId() <= 0)
        {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else
        {
            stmt.setLong(index++, uniqueBundleHistory.getPrevStatusId());
        }
        if (uniqueBundleHistory.getPrevStayId() <= 0)
        {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else
        {
            stmt.setLong(index++, uniqueBundleHistory.getPrevStayId());
        }
		stmt.setString(index++, uniqueBundleHistory.getScanStation());
        // The delivery note number follows the same rule: only positive numbers are stored,
        // anything else becomes NULL.
        if (uniqueBundleHistory.getDeliveryNoteNumber() > 0)
        {
            stmt.setLong(index++, uniqueBundleHistory.getDeliveryNoteNumber());
        }
        else
        {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }

        // The user column comes from the sysUserID argument and TIMESTAMP from the current time,
        // not from the object's own fields.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation)
		{
			// The history ID fills the update's final WHERE placeholder, after the 13 SET values.
			stmt.setLong(index, uniqueBundleHistory.getID());
		}

		int rows = stmt.executeUpdate();
		// Only updates check the row count; an update that matches no row raises vendor code 1403,
		// while an insert's count is not checked.
		if (!createOperation && rows == 0)
		{
			throw new java.sql.SQLException("", "", 1403);
		}
		return id;
	}

	/**
	 * implements the abstract method of PersistenceDelegate
	 */
	public long create(PreparedStatement stmt, UniqueBundleHistory uniqueBundleHistory, long sysUserID) throws java.sql.SQLException
	{
		return createOrStore(stmt, uniqueBundleHistory, sysUserID, true);
	}

	/**
	 * implements the abstract method of PersistenceDelegate
	 */
	public void store(PreparedStatement stmt, UniqueBundleHistory uniqueBundleHistory, long sysUserID) throws java.sql.SQLException
	{
		createOrStore(stmt, uniqueBundleHistory, sysUserID, false);
	}

	/**
	 * Column order here is the read order used by getCollection.
	 */
	private static String getSQLSelectAll()
	{
		return 	" select "+
				"UNIQUEBUNDLEHISTORY_ID, "+
				"BUSINESSUNIT_ID, "+
				"UNIQUEBUNDLE_ID, "+
				"SCANTIMESTAMP, "+
				"TRANSACTIONTYPE_ID, "+
				"DISTRIBUTION_POINT_LINK_ID, "+
				"STATUS_ID, "+
				"STAY_ID, "+
				"PREVSTATUS_ID, "+
				"PREVSTAY_ID, "+
				"SCANSTATION, "+
				"DELIVERYNOTENUMBER, "+
				"SYSTEMUSER_ID, "+
				"TIMESTAMP "+
				" from UNIQUEBUNDLEHISTORY " +
				" where 0 = 0 ";
	}

	/**
	 * Same column order as getSQLSelectAll, keyed by the single ID placeholder that loadInfo
	 * binds.
	 */
	private static String getSQLSelectOneRecord()
	{
		return 	" select "+
				"UNIQUEBUNDLEHISTORY_ID, "+
				"BUSINESSUNIT_ID, "+
				"UNIQUEBUNDLE_ID, "+
				"SCANTIMESTAMP, "+
				"TRANSACTIONTYPE_ID, "+
				"DISTRIBUTION_POINT_LINK_ID, "+
				"STATUS_ID, "+
				"STAY_ID, "+
				"PREVSTATUS_ID, "+
				"PREVSTAY_ID, "+
				"SCANSTATION, "+
				"DELIVERYNOTENUMBER, "+
				"SYSTEMUSER_ID, "+
				"TIMESTAMP "+
				" from UNIQUEBUNDLEHISTORY "+
				" where UNIQUEBUNDLEHISTORY_ID = ? ";
	}

	/**
	 * The count passed to getParams must equal the 14 listed columns and the 14 parameters
	 * createOrStore binds on insert.
	 */
	private static String getSQLInsert()
	{
		return 	" insert into UNIQUEBUNDLEHISTORY " +
				" (UNIQUEBUNDLEHISTORY_ID, "+
				"BUSINESSUNIT_ID, " +
				"UNIQUEBUNDLE_ID, " +
				"SCANTIMESTAMP, " +
				"TRANSACTIONTYPE_ID, " +
				"DISTRIBUTION_POINT_LINK_ID, " +
				"STATUS_ID, " +
				"STAY_ID, " +
				"PREVSTATUS_ID, " +
				"PREVSTAY_ID, " +
				"SCANSTATION, " +
				"DELIVERYNOTENUMBER, " +
				"SYSTEMUSER_ID, "+
				"TIMESTAMP ) " + 
				" values ( " + 
				getParams(14) + " )";
	}

	/**
	 * The ID placeholder comes last, after the 13 SET values, matching createOrStore's update
	 * binding.
	 */
	private static String getSQLUpdate()
	{
		return 	" update UNIQUEBUNDLEHISTORY " +
				" set  BUSINESSUNIT_ID = ?, " +
				"UNIQUEBUNDLE_ID = ?, "+
				"SCANTIMESTAMP = ?, " +
				"TRANSACTIONTYPE_ID = ?, " +
				"DISTRIBUTION_POINT_LINK_ID = ?, "+
				"STATUS_ID = ?, " + 
				"STAY_ID = ?, " + 
				"PREVSTATUS_ID = ?, " + 
				"PREVSTAY_ID = ?, " + 
				"SCANSTATION = ?, "+
				"DELIVERYNOTENUMBER = ?, "+
				"SYSTEMUSER_ID = ?, "+
				"TIMESTAMP = ? " + 
				" where UNIQUEBUNDLEHISTORY_ID = ? ";
	}

	private static String getSQLDelete()
	{
		return  	" delete from UNIQUEBUNDLEHISTORY where UNIQUEBUNDLEHISTORY_ID = ? ";
	}

	/**
	 * Row-locking select that reads the last user and timestamp of one record inside the current
	 * transaction.
	 */
	private static String getLockAndGetUpdateInfo()
	{
		return 	" select SYSTEMUSER_ID, TIMESTAMP from UNIQUEBUNDLEHISTORY where UNIQUEBUNDLEHISTORY_ID = ? for update ";
	}

    /**
     * Returns every history row of the bundle whose PRIMARYID equals idCode, newest scan first,
     * preceded by the dummy entry when one is given. Transaction type descriptions are in the
     * session's current language.
     */
    public List<UniqueBundleHistory> getUniqueBundleHistoryForIDCode(String idCode, UniqueBundleHistory dummyUniqueBundleHistory) throws ServerArchipelException
    {
        Connection         conn  = Transaction.getConnection();
        PreparedStatement  stmt  = null;
        ResultSet          rs    = null;
        Language           currentLanguage  = super.getSession().getCurrentLanguage();
        List<UniqueBundleHistory> uniqueBundleHistoryList = new ArrayList<>();

        if (dummyUniqueBundleHistory != null)
        {
            try
            {
                // A failed description lookup is only logged, and the dummy entry is still added
                // at the head of the list.
                String transactionTypeDesc = pdDescriptionObject.getDescription(dummyUniqueBundleHistory.getTransactionType().getID(), currentLanguage.getID());
                dummyUniqueBundleHistory.getTransactionType().setDescription(transactionTypeDesc);
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Transaction Type description could not be loaded");
            }
            uniqueBundleHistoryList.add(dummyUniqueBundleHistory);
        }

        try
        {
            // The description sub-select carries its own "?" for the language, which comes before
            // the PRIMARYID placeholder; the left joins keep scans that have no distribution point
            // link.
            String sqlStatement = "select UBH.UNIQUEBUNDLEHISTORY_ID,\n" +
                                  "       UBH.SCANTIMESTAMP,\n" +
                                  "       UBH.TRANSACTIONTYPE_ID,\n" +
                                   getCFsDescriptionSubSelect("UBH.TRANSACTIONTYPE_ID", "TRANSACTIONTYPE", "?") +
                                  "       ,DP.DISTRIBUTIONPOINT_ID,\n" +
                                  "       D.DEPARTMENT_ID,\n" +
                                  "       C.CUSTOMER_ID,\n" +
                                  "       C.CUSTOMERNUMBER\n" +
                                  "  from UNIQUEBUNDLEHISTORY UBH\n" +
                                  "  join UNIQUEBUNDLE UB\n" +
                                  "    on UB.UNIQUEBUNDLE_ID = UBH.UNIQUEBUNDLE_ID\n" +
                                  "  left join DISTRIBUTIONPOINT_LINK DPL\n" +
                                  "    on UBH.DISTRIBUTION_POINT_LINK_ID = DPL.DISTRIBUTIONPOINT_LINK_ID\n" +
                                  "  left join DISTRIBUTIONPOINT DP\n" +
                                  "    on DPL.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" +
                                  "  left join DEPARTMENT D\n" +
                                  "    on DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" +
                                  "  left join CUSTOMER C\n" +
                                  "    on D.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                                  " where UB.PRIMARYID = ?\n" +
                                  " order by UBH.SCANTIMESTAMP desc\n";

            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            // Language binds first because its placeholder appears in the column list, ahead of
            // the WHERE clause.
            stmt.setLong(index++, currentLanguage.getID());
            stmt.setString(index, idCode);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                index = 1;
                UniqueBundleHistory uniqueBundleHistory = new UniqueBundleHistory(rs.getLong(index++));
                uniqueBundleHistory.setScanTimestamp(rs.getTimestamp(index++));
                TransactionType transactionType = new TransactionType(rs.getLong(index++));
                transactionType.setDescription(rs.getString(index++));
                uniqueBundleHistory.setTransactionType(transactionType);

                // A NULL distribution point ID means no link or no matching point, and the entry
                // gets no distribution point. If the point exists but department or customer is
                // missing, getLong yields 0, giving a Department or Customer with ID 0.
                long distributionPointID = rs.getLong(index++);
                if(!rs.wasNull())
                {
                    DistributionPoint distributionPoint = new DistributionPoint(distributionPointID);
                    Department department = new Department(rs.getLong(index++));
                    Customer customer = new Customer(rs.getLong(index++));
                    // The customer number is the last column, so index is not advanced.
                    customer.setNumber(rs.getLong(index));
                    department.setCustomer(customer);
                    distributionPoint.setDepartment(department);
                    uniqueBundleHistory.setDistributionPoint(distributionPoint);
                }
                uniqueBundleHistoryList.add(uniqueBundleHistory);
            }
        }
        catch (SQLException ex)
        {
            // Only SQLExceptions are caught; if the handler returns, the caller gets the entries
            // collected so far, including the dummy.
            ExceptionHandlerServer.handle(ex, true);
            return uniqueBundleHistoryList;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return uniqueBundleHistoryList;
    }

    /**
     * Inserts all given entries in one JDBC batch. Compared with getSQLInsert, the distribution
     * point link and delivery note number are left out, TIMESTAMP and SYSTEMUSER_ID are swapped
     * and taken from each object, and status and stay IDs are bound as they are, so 0 is written
     * as 0 rather than NULL.
     */
    public void createAll(List<UniqueBundleHistory> ubhs) throws ServerArchipelException
    {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            String sqlStatement = String.format (
                "insert into UNIQUEBUNDLEHISTORY UBH\n" +
                "\t(\n" +
                "\t\tUNIQUEBUNDLEHISTORY_ID,\n" +
                "\t\tBUSINESSUNIT_ID,\n" +
                "\t\tUNIQUEBUNDLE_ID,\n" +
                "\t\tSCANTIMESTAMP,\n" +
                "\t\tTRANSACTIONTYPE_ID,\n" +
                "\t\tSTATUS_ID,\n" +
                "\t\tSTAY_ID,\n" +
                "\t\tPREVSTATUS_ID,\n" +
                "\t\tPREVSTAY_ID,\n" +
                "\t\tSCANSTATION,\n" +
                "\t\tTIMESTAMP,\n" +
                "\t\tSYSTEMUSER_ID\n" +
                "\t) values\n" +
                "\t(%s)\n",
                getParams(12));
            stmt = conn.prepareStatement(sqlStatement);

            // One call reserves as many sequence values as there are entries; value i goes to
            // entry i, and the IDs are not written back into the objects.
            List<Long> ids = getSequenceNextValsOracle("UNIQUEBUNDLEHISTORY", ubhs.size());
            for (int i = 0; i < ubhs.size(); i++)
            {
                int index = 1;
                UniqueBundleHistory ubh = ubhs.get(i);
                stmt.setLong(index++, ids.get(i));
                stmt.setLong(index++, ubh.getBusinessUnit().getID());
                stmt.setLong(index++, ubh.getUniqueBundle().getID());
                stmt.setTimestamp(index++, ubh.getScanTimestamp());
                stmt.setLong(index++, ubh.getTransactionType().getID());
                stmt.setLong(index++, ubh.getStatusId());
                stmt.setLong(index++, ubh.getStayId());
                stmt.setLong(index++, ubh.getPrevStatusId());
                stmt.setLong(index++, ubh.getPrevStayId());
                stmt.setString(index++, ubh.getScanStation());
                stmt.setTimestamp(index++, ubh.getTimestamp());
                stmt.setLong(index, ubh.getSystemUserID());
                stmt.addBatch();
            }
            stmt.executeBatch();
        }
        catch (SQLException ex)
        {
            ExceptionHandlerServer.handle(ex, true);
            return;
        }
        finally
        {
            // Only the statement is closed; the connection stays with Transaction.
            DbUtils.close(stmt);
        }
    }
}
