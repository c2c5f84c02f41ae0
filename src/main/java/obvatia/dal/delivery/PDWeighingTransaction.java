/*
 * Reads and writes weighing transactions in the WEIGHINGTRANSACTION table over plain JDBC, plus a
 * few joined lookups, cancellations and a stored-procedure call. The constructor stores the SQL
 * strings in the inherited CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO fields. create
 * and store both go through createOrStore, which binds values in the column order of the insert
 * and update strings, while getCollection and loadInfo read columns by a running index that must
 * follow the select order. The other public methods build their own statements on the connection
 * from Transaction.getConnection() and pass failures to ExceptionHandlerServer.
 */
package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.delivery.WeighingTransaction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.webservices.eca.dto.WeighingCategoryDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Each method that prepares its own statement gets its connection from Transaction.getConnection()
 * and closes only its own statement or result set, never the connection.
 */
@Repository
public class PDWeighingTransaction extends PersistenceDelegate<WeighingTransaction> {

	/**
	 * The SQL is built once per instance, and these five strings fix the column and parameter
	 * order that loadInfo and createOrStore rely on.
	 */
	public PDWeighingTransaction() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();

	}


	/**
	 * Reads every row that matches the criteria and maps its 32 columns in select order into a
	 * WeighingTransaction. Nullable foreign keys are only set when the column is not SQL NULL.
	 */
	@Override
	public List<WeighingTransaction> getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<WeighingTransaction> weighingTransactions = new ArrayList<WeighingTransaction>();

		int index;
		WeighingTransaction weighingTransaction;

		try {

			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			// The base select ends in "where 0 = 0", so any criteria can be appended with AND
			// without checking whether a WHERE clause already exists.
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);
			// Values are bound only when getSQLWhere produced a clause; with no criteria the
			// statement has no placeholders to fill.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();

			while (rs.next()) {

				// The index restarts at 1 for each row and must advance once per column in
				// getSQLSelectAll order, ending at TIMESTAMP, column 32.
				index = 1;

				weighingTransaction = new WeighingTransaction(rs.getLong(index++));
				weighingTransaction.setWeighingDate(rs.getDate(index++));
				weighingTransaction.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				// getLong returns 0 for SQL NULL, so wasNull decides whether a reference is set.
				// On NULL the setter is skipped and the field keeps whatever the new object holds.
				long id = rs.getLong(index++);
				if (!rs.wasNull())
					weighingTransaction.setContainer(new Container(id));
				// Container type, customer, department and creation user are wrapped without a
				// null check, so a NULL in one of those columns would become an object with ID 0.
				weighingTransaction.setContainerType(new ContainerType(rs.getLong(index++)));
				weighingTransaction.setCustomer(new Customer(rs.getLong(index++)));
				weighingTransaction.setDepartment(new Department(rs.getLong(index++)));
				id = rs.getLong(index++);
				if (!rs.wasNull())
					weighingTransaction.setDistributionPoint(new DistributionPoint(id));
				id = rs.getLong(index++);
				if (!rs.wasNull())
					weighingTransaction.setWeighingCategory(new WeighingCategory(id));
				weighingTransaction.setGrossWeight(rs.getDouble(index++));
				weighingTransaction.setTareWeight(rs.getDouble(index++));
				weighingTransaction.setWeightDecimals(rs.getInt(index++));
				weighingTransaction.setWeighingSequenceNr(rs.getString(index++));
				id = rs.getLong(index++);
				if (!rs.wasNull())
					weighingTransaction.setEmployee(new Employee(id));
				weighingTransaction.setWeighingTransactionType(rs.getInt(index++));
				weighingTransaction.setOrigin(rs.getInt(index++));
				weighingTransaction.setCreationWorkstation(rs.getString(index++));
				weighingTransaction.setBrandType(rs.getString(index++));
				weighingTransaction.setLastInDate(rs.getDate(index++));
				id = rs.getLong(index++);
				if (!rs.wasNull())
					weighingTransaction.setLastInRoute(new Route(id));
				weighingTransaction.setDeliveryDate(rs.getDate(index++));
				weighingTransaction.setCreationTimestamp(rs.getTimestamp(index++));
				weighingTransaction.setCreationUser(new SysUserProfile(rs.getLong(index++)));
				id = rs.getLong(index++);
				if (!rs.wasNull())
					weighingTransaction.setCancellationUser(new SysUserProfile(id));
				weighingTransaction.setCancellationTimestamp(rs.getTimestamp(index++));
				id = rs.getLong(index++);
				if (!rs.wasNull())
					weighingTransaction.setWeighingTicketLine(new WeighingTicketLine(id));
				weighingTransaction.setTransferStatus(rs.getInt(index++));
				// The parent is always wrapped. A top-level transaction stores its own ID here,
				// because createOrStore binds the new ID when no parent is set.
				weighingTransaction.setParentWeighingTransaction(new WeighingTransaction(rs.getLong(index++)));
				// The stored integer is turned back into the enum constant through valueOf.
				// createOrStore writes it with getValue.
				weighingTransaction.setExchangeCartUndeliverable(WeighingTransaction.ExchangeCartUndeliverable.valueOf(rs.getInt(index++)));
				id = rs.getLong(index++);
				if (!rs.wasNull())
					weighingTransaction.setPackingNoteID(id);
				weighingTransaction.setSystemUserID(rs.getLong(index++));
				// The last column is read without incrementing, since no column follows.
				weighingTransaction.setTimestamp(rs.getTimestamp(index));

				weighingTransactions.add(weighingTransaction);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the caller gets the rows that were
			// mapped before the failure.
			ExceptionHandlerServer.handle(e);
			return weighingTransactions;
		} finally {
			// Only the result set and the statement are closed; the connection from Transaction
			// stays open.
			DbUtils.close(rs, stmt);
		}

		return weighingTransactions;
	}


	/**
	 * Fills an existing object from the LOAD statement, which the caller supplies. The object's ID
	 * is bound as the only parameter and every other field is overwritten from the single row.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, WeighingTransaction weighingTransaction) throws SQLException {

        int index = 1;

        ResultSet rs = null;

        try {
            // After binding, index is 2, and column 1 of the result is the ID that is already
            // known, so reading continues at WEIGHINGDATE without resetting the counter.
            stmt.setLong(index++, weighingTransaction.getID());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                // A missing row becomes an SQLException with error code 1403, the same code
                // createOrStore raises when an update touches no row, so callers can treat both
                // alike.
                throw new SQLException("", "", 1403);
            }

            weighingTransaction.setWeighingDate(rs.getDate(index++));
            weighingTransaction.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));

            // CONTAINER
            long id = rs.getLong(index++);
            // Unlike getCollection, NULL explicitly clears the reference, so reloading an object
            // drops a container it held before.
            if (rs.wasNull())
                weighingTransaction.setContainer(null);
            else {
				weighingTransaction.setContainer(new Container(id));
			}

            weighingTransaction.setContainerType(new ContainerType(rs.getLong(index++)));

            // CUSTOMER
            weighingTransaction.setCustomer(new Customer(rs.getLong(index++)));

            // DEPARTMENT
            weighingTransaction.setDepartment(new Department(rs.getLong(index++)));

            // DISTRIBUTIONPOINT
            id = rs.getLong(index++);
            if (rs.wasNull())
                weighingTransaction.setDistributionPoint(null);
            else {
				weighingTransaction.setDistributionPoint(new DistributionPoint(id));
			}

            // WEIGHINGCATEGORY
            id = rs.getLong(index++);
            if (rs.wasNull())
                weighingTransaction.setWeighingCategory(null);
            else {
				weighingTransaction.setWeighingCategory(new WeighingCategory(id));
			}

            weighingTransaction.setGrossWeight(rs.getDouble(index++));
            weighingTransaction.setTareWeight(rs.getDouble(index++));
            weighingTransaction.setWeightDecimals(rs.getInt(index++));
            weighingTransaction.setWeighingSequenceNr(rs.getString(index++));

            // EMPLOYEE
            id = rs.getLong(index++);
            if (rs.wasNull())
                weighingTransaction.setEmployee(null);
            else {
				weighingTransaction.setEmployee(new Employee(id));
			}

            weighingTransaction.setWeighingTransactionType(rs.getInt(index++));
            weighingTransaction.setOrigin(rs.getInt(index++));
            weighingTransaction.setCreationWorkstation(rs.getString(index++));
            weighingTransaction.setBrandType(rs.getString(index++));
            weighingTransaction.setLastInDate(rs.getDate(index++));

            // LASTINROUTE
            id = rs.getLong(index++);
            if (rs.wasNull())
                weighingTransaction.setLastInRoute(null);
            else {
				weighingTransaction.setLastInRoute(new Route(id));
			}

            weighingTransaction.setDeliveryDate(rs.getDate(index++));
            weighingTransaction.setCreationTimestamp(rs.getTimestamp(index++));
            weighingTransaction.setCreationUser(new SysUserProfile(rs.getLong(index++)));

            // CANCELLATIONUSER
            id = rs.getLong(index++);
            if (rs.wasNull())
                weighingTransaction.setCancellationUser(null);
            else {
				weighingTransaction.setCancellationUser(new SysUserProfile(id));
			}

            weighingTransaction.setCancellationTimestamp(rs.getTimestamp(index++));

            // WEIGHINGTICKETLINE
            id = rs.getLong(index++);
            if (rs.wasNull())
                weighingTransaction.setWeighingTicketLine(null);
            else {
				weighingTransaction.setWeighingTicketLine(new WeighingTicketLine(id));
			}

            weighingTransaction.setTransferStatus(rs.getInt(index++));
            weighingTransaction.setParentWeighingTransaction(new WeighingTransaction(rs.getLong(index++)));
            weighingTransaction.setExchangeCartUndeliverable(WeighingTransaction.ExchangeCartUndeliverable.valueOf(rs.getInt(index++)));

            id = rs.getLong(index++);
            if (rs.wasNull()) {
				// A NULL packing note is kept as 0, and createOrStore writes any value of 0 or
				// below back as NULL, so the value survives a load and store cycle.
				weighingTransaction.setPackingNoteID(0L);
			} else {
				weighingTransaction.setPackingNoteID(id);
			}

            weighingTransaction.setSystemUserID(rs.getLong(index++));
            weighingTransaction.setTimestamp(rs.getTimestamp(index));
        } finally {
        	// Only the result set is closed; the statement belongs to the caller.
        	DbUtils.close(rs);
        }
    }

	/**
	 * Binds one WeighingTransaction to the insert or update statement; both share the 31 data
	 * columns in the same order. On insert the new key goes first as parameter 1 and the data fill
	 * 2 to 32. On update the data fill 1 to 31 and the key is parameter 32 for the WHERE clause.
	 * Returns the new ID on insert and 0 on update.
	 */
	private long createOrStore(PreparedStatement stmt, WeighingTransaction weighingTransaction,
			long sysUserID, boolean createOperation) throws SQLException {

		long id = 0;
		int index = 1;
		if (createOperation) {
			try {
				// The next key comes from getTableNextID, and any failure there is rethrown as an
				// SQLException whose message is taken from the resource bundle.
				id = getTableNextID("WEIGHINGTRANSACTION");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// The key is written into the caller's object before binding, so after create the
			// object already carries its new ID.
			weighingTransaction.setID(id);
			stmt.setLong(index++, weighingTransaction.getID());
		}

		// One timestamp is taken for the whole call, so on insert CREATIONTIMESTAMP and TIMESTAMP
		// get the same value.
		java.sql.Timestamp currentTimestamp = java.sql.Timestamp.valueOf(LocalDateTime.now());

		int numRows;

		stmt.setDate(index++, weighingTransaction.getWeighingDate());
		// Business unit, container type, customer and department are dereferenced without a null
		// check and must be set before create or store.
		stmt.setLong(index++, weighingTransaction.getBusinessUnit().getID());

		if (weighingTransaction.getContainer() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else {
			stmt.setLong(index++, weighingTransaction.getContainer().getID());
		}

		stmt.setLong(index++, weighingTransaction.getContainerType().getID());
		stmt.setLong(index++, weighingTransaction.getCustomer().getID());
		stmt.setLong(index++, weighingTransaction.getDepartment().getID());

		if (weighingTransaction.getDistributionPoint() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else {
			stmt.setLong(index++, weighingTransaction.getDistributionPoint().getID());
		}

		if (weighingTransaction.getWeighingCategory() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else {
			stmt.setLong(index++, weighingTransaction.getWeighingCategory().getID());
		}

		stmt.setDouble(index++, weighingTransaction.getGrossWeight());
		stmt.setDouble(index++, weighingTransaction.getTareWeight());
		stmt.setInt(index++, weighingTransaction.getWeightDecimals());
		stmt.setString(index++, weighingTransaction.getWeighingSequencenr());

		if (weighingTransaction.getEmployee() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else {
			stmt.setLong(index++, weighingTransaction.getEmployee().getID());
		}

		stmt.setInt(index++, weighingTransaction.getWeighingTransactionType());
		stmt.setInt(index++, weighingTransaction.getOrigin());

		// On insert the creating workstation comes from the current session. On update the value
		// already on the object is written back unchanged.
		stmt.setString(index++, createOperation ? getSession().getWorkstationCode() : weighingTransaction.getCreationWorkstation());

		stmt.setString(index++, weighingTransaction.getBrandType());

		stmt.setDate(index++, weighingTransaction.getLastInDate());

		if (weighingTransaction.getLastInRoute() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else {
			stmt.setLong(index++, weighingTransaction.getLastInRoute().getID());
		}

		stmt.setDate(index++, weighingTransaction.getDeliveryDate());

		// Creation timestamp and creation user are set only on insert; an update rewrites the
		// values the object already holds.
		stmt.setTimestamp(index++, createOperation ? currentTimestamp : weighingTransaction.getCreationTimestamp());
		stmt.setLong(index++, createOperation ? sysUserID : weighingTransaction.getCreationUser().getID());
		if (weighingTransaction.getCancellationUser() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else {
			stmt.setLong(index++, weighingTransaction.getCancellationUser().getID());
		}
		stmt.setTimestamp(index++, weighingTransaction.getCancellationTimestamp());

		if (weighingTransaction.getWeighingTicketLine() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else {
			stmt.setLong(index++, weighingTransaction.getWeighingTicketLine().getID());
		}

		stmt.setInt(index++, weighingTransaction.getTransferStatus());
		// With no parent, id is bound: on insert that is the new key, so the row becomes its own
		// parent (for example, key 5001 gets parent 5001). On update id is still 0.
		stmt.setLong(index++, weighingTransaction.getParentWeighingTransaction() == null ?
				id : weighingTransaction.getParentWeighingTransaction().getID());
		// The enum must be non-null, because its value is read without a check.
		stmt.setInt(index++, weighingTransaction.getExchangeCartUndeliverable().getValue());

		// A packing note ID of 0 or less is written as NULL; only positive IDs are stored.
		if (weighingTransaction.getPackingNoteID() <= 0) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, weighingTransaction.getPackingNoteID());
		}

		// Both paths stamp the audit pair, SYSTEMUSER_ID and TIMESTAMP, with the calling user and
		// the current time.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, currentTimestamp);

		if (!createOperation)
			stmt.setLong(index, weighingTransaction.getID());

		numRows = stmt.executeUpdate();
		// Only an update is checked. Zero affected rows means the key was not found and raises
		// code 1403; an insert is trusted to have added its row.
		if (!createOperation && numRows == 0)
			throw new SQLException("", "", 1403);

		return id;
	}


	@Override
    public long create(PreparedStatement stmt, WeighingTransaction weighingTransaction, long sysUserID ) throws SQLException {

        // Returns the key generated inside createOrStore, which is also set on the object.
        return createOrStore(stmt, weighingTransaction, sysUserID, true);
    }


    @Override
    public void store(PreparedStatement stmt, WeighingTransaction weighingTransaction, long sysUserID ) throws SQLException {

    	// The return value of createOrStore is ignored, since on update it is always 0.
    	createOrStore(stmt, weighingTransaction, sysUserID, false);
    }


	/**
	 * Lists the 32 columns in the order getCollection reads them; the trailing "where 0 = 0" lets
	 * criteria be appended with AND.
	 */
	private static String getSQLSelectAll( ) {

		return "select WEIGHINGTRANSACTION_ID,\r\n"
	+ "       WEIGHINGDATE,\r\n"
	+ "       BUSINESSUNIT_ID,\r\n"
	+ "       CONTAINER_ID,\r\n"
	+ "       CONTAINERTYPE_ID,\r\n"
	+ "       CUSTOMER_LINK_ID,\r\n"
	+ "       DEPARTMENT_LINK_ID,\r\n"
	+ "       DISTRIBUTIONPOINT_LINK_ID,\r\n"
	+ "       WEIGHINGCATEGORY_LINK_ID,\r\n"
	+ "       GROSSWEIGHT,\r\n"
	+ "       TAREWEIGHT,\r\n"
	+ "       WEIGHTDECIMALS,\r\n"
	+ "       WEIGHINGSEQUENCENR,\r\n"
	+ "       EMPLOYEE_ID,\r\n"
	+ "       WEIGHINGTRANSACTIONTYPE,\r\n"
	+ "       ORIGIN,\r\n"
	+ "       CREATIONWORKSTATION,\r\n"
	+ "       BRANDTYPE,\r\n"
	+ "       LASTINDATE,\r\n"
	+ "       LASTINROUTE_ID,\r\n"
	+ "       DELIVERYDATE,\r\n"
	+ "       CREATIONTIMESTAMP,\r\n"
	+ "       CREATIONUSER_ID,\r\n"
	+ "       CANCELLATIONUSER_ID,\r\n"
	+ "       CANCELLATIONTIMESTAMP,\r\n"
	+ "       WEIGHINGTICKETLINE_ID,\r\n"
	+ "       TRANSFERSTATUS,\r\n"
	+ "       PARENTWEIGHINGTRANSACTION_ID,\r\n"
	+ "       EXCHANGECARTUNDELIVERABLE,\r\n"
	+ "       PACKINGNOTE_ID,\r\n"
	+ "       SYSTEMUSER_ID,\r\n"
	+ "       TIMESTAMP\r\n"
	+ "  from WEIGHINGTRANSACTION\r\n"
	+ " where 0 = 0 ";
	}


    private static String getSQLSelectOneRecord() {

        // Has the same column list as the full select but is restricted to one key. loadInfo binds
        // that key and starts reading at column 2.
        return "select WEIGHINGTRANSACTION_ID,\r\n"
		+ "       WEIGHINGDATE,\r\n"
		+ "       BUSINESSUNIT_ID,\r\n"
		+ "       CONTAINER_ID,\r\n"
		+ "       CONTAINERTYPE_ID,\r\n"
		+ "       CUSTOMER_LINK_ID,\r\n"
		+ "       DEPARTMENT_LINK_ID,\r\n"
		+ "       DISTRIBUTIONPOINT_LINK_ID,\r\n"
		+ "       WEIGHINGCATEGORY_LINK_ID,\r\n"
		+ "       GROSSWEIGHT,\r\n"
		+ "       TAREWEIGHT,\r\n"
		+ "       WEIGHTDECIMALS,\r\n"
		+ "       WEIGHINGSEQUENCENR,\r\n"
		+ "       EMPLOYEE_ID,\r\n"
		+ "       WEIGHINGTRANSACTIONTYPE,\r\n"
		+ "       ORIGIN,\r\n"
		+ "       CREATIONWORKSTATION,\r\n"
		+ "       BRANDTYPE,\r\n"
		+ "       LASTINDATE,\r\n"
		+ "       LASTINROUTE_ID,\r\n"
		+ "       DELIVERYDATE,\r\n"
		+ "       CREATIONTIMESTAMP,\r\n"
		+ "       CREATIONUSER_ID,\r\n"
		+ "       CANCELLATIONUSER_ID,\r\n"
		+ "       CANCELLATIONTIMESTAMP,\r\n"
		+ "       WEIGHINGTICKETLINE_ID,\r\n"
		+ "       TRANSFERSTATUS,\r\n"
		+ "       PARENTWEIGHINGTRANSACTION_ID,\r\n"
		+ "       EXCHANGECARTUNDELIVERABLE,\r\n"
		+ "       PACKINGNOTE_ID,\r\n"
		+ "       SYSTEMUSER_ID,\r\n"
		+ "       TIMESTAMP\r\n"
		+ "  from WEIGHINGTRANSACTION\r\n"
		+ " where WEIGHINGTRANSACTION_ID = ? ";
    }

    private static String getSQLInsert( ) {

        // The argument 1 + 31 counts the key plus the 31 data columns, matching the 32 values
        // createOrStore binds on insert.
        return  "insert into WEIGHINGTRANSACTION\r\n"
				+ "  (WEIGHINGTRANSACTION_ID,\r\n"
				+ "   WEIGHINGDATE,\r\n"
				+ "   BUSINESSUNIT_ID,\r\n"
				+ "   CONTAINER_ID,\r\n"
				+ "   CONTAINERTYPE_ID,\r\n"
				+ "   CUSTOMER_LINK_ID,\r\n"
				+ "   DEPARTMENT_LINK_ID,\r\n"
				+ "   DISTRIBUTIONPOINT_LINK_ID,\r\n"
				+ "   WEIGHINGCATEGORY_LINK_ID,\r\n"
				+ "   GROSSWEIGHT,\r\n"
				+ "   TAREWEIGHT,\r\n"
				+ "   WEIGHTDECIMALS,\r\n"
				+ "   WEIGHINGSEQUENCENR,\r\n"
				+ "   EMPLOYEE_ID,\r\n"
				+ "   WEIGHINGTRANSACTIONTYPE,\r\n"
				+ "   ORIGIN,\r\n"
				+ "   CREATIONWORKSTATION,\r\n"
				+ "   BRANDTYPE,\r\n"
				+ "   LASTINDATE,\r\n"
				+ "   LASTINROUTE_ID,\r\n"
				+ "   DELIVERYDATE,\r\n"
				+ "   CREATIONTIMESTAMP,\r\n"
				+ "   CREATIONUSER_ID,\r\n"
				+ "   CANCELLATIONUSER_ID,\r\n"
				+ "   CANCELLATIONTIMESTAMP,\r\n"
				+ "   WEIGHINGTICKETLINE_ID,\r\n"
				+ "   TRANSFERSTATUS,\r\n"
				+ "   PARENTWEIGHINGTRANSACTION_ID,\r\n"
				+ "   EXCHANGECARTUNDELIVERABLE,\r\n"
				+ "   PACKINGNOTE_ID,\r\n"
				+ "   SYSTEMUSER_ID,\r\n"
				+ "   TIMESTAMP)\r\n"
				+ "values ( "
				+ getParams( 1 +
		             	    31 ) + " )";
    }

     private static String getSQLUpdate( ) {

        // The SET order is the insert order without the key, which createOrStore binds as
        // parameters 1 to 31 before the key in the WHERE clause.
        return "update WEIGHINGTRANSACTION\r\n"
	+ "   set WEIGHINGDATE                 = ?,\r\n"
	+ "       BUSINESSUNIT_ID              = ?,\r\n"
	+ "       CONTAINER_ID                 = ?,\r\n"
	+ "       CONTAINERTYPE_ID             = ?,\r\n"
	+ "       CUSTOMER_LINK_ID             = ?,\r\n"
	+ "       DEPARTMENT_LINK_ID           = ?,\r\n"
	+ "       DISTRIBUTIONPOINT_LINK_ID    = ?,\r\n"
	+ "       WEIGHINGCATEGORY_LINK_ID     = ?,\r\n"
	+ "       GROSSWEIGHT                  = ?,\r\n"
	+ "       TAREWEIGHT                   = ?,\r\n"
	+ "       WEIGHTDECIMALS               = ?,\r\n"
	+ "       WEIGHINGSEQUENCENR           = ?,\r\n"
	+ "       EMPLOYEE_ID                  = ?,\r\n"
	+ "       WEIGHINGTRANSACTIONTYPE      = ?,\r\n"
	+ "       ORIGIN                       = ?,\r\n"
	+ "       CREATIONWORKSTATION          = ?,\r\n"
	+ "       BRANDTYPE                    = ?,\r\n"
	+ "       LASTINDATE                   = ?,\r\n"
	+ "       LASTINROUTE_ID               = ?,\r\n"
	+ "       DELIVERYDATE                 = ?,\r\n"
	+ "       CREATIONTIMESTAMP            = ?,\r\n"
	+ "       CREATIONUSER_ID              = ?,\r\n"
	+ "       CANCELLATIONUSER_ID          = ?,\r\n"
	+ "       CANCELLATIONTIMESTAMP        = ?,\r\n"
	+ "       WEIGHINGTICKETLINE_ID        = ?,\r\n"
	+ "       TRANSFERSTATUS               = ?,\r\n"
	+ "       PARENTWEIGHINGTRANSACTION_ID = ?,\r\n"
	+ "       EXCHANGECARTUNDELIVERABLE    = ?,\r\n"
	+ "       PACKINGNOTE_ID               = ?,\r\n"
	+ "       SYSTEMUSER_ID                = ?,\r\n"
	+ "       TIMESTAMP                    = ?\r\n"
	+ " where WEIGHINGTRANSACTION_ID = ? ";
    }

    private static String getSQLDelete( ) {

        // Deletes by primary key, with the key as the only parameter.
        return "delete from WEIGHINGTRANSACTION " +
               " where WEIGHINGTRANSACTION_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo( ) {

        // Locks the row with FOR UPDATE until the surrounding transaction ends and returns the
        // audit pair that createOrStore and the update methods write.
        return "select SYSTEMUSER_ID, TIMESTAMP\r\n"
		+ "  from WEIGHINGTRANSACTION\r\n"
		+ " where WEIGHINGTRANSACTION_ID = ?\r\n"
		+ "   for update";
    }

	/**
	 * Creates a log part record first, so that its generated ID can be passed to the
	 * GENERATE_WEIGHING_TICKETS procedure along with the plant and user. All failures are only
	 * logged, so the caller gets no sign that generation failed.
	 */
	public void generateWeighingTickets(PlantProcess plantProcess) throws ServerArchipelException {

		AbsLogProcessJobPart absLogProcessJobPart;
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try{
			absLogProcessJobPart = new AbsLogProcessJobPart();
			// The log part points to the job only through a new object built from the job's ID.
			absLogProcessJobPart.setAbsLogProcessJob(new AbsLogProcessJob(plantProcess.getAbsLogProcessJob().getID()));
			absLogProcessJobPart.setProcessName(plantProcess.getProcess().getDescription());
			//persist record
			absLogProcessJobPart = Main.<LogProcessJob>getBean(LogProcessJob.class).createAbsLogProcessJobPart(absLogProcessJobPart);
			//call procedure
			stmt = conn.prepareCall("{call GENERATE_WEIGHING_TICKETS(?,?,?)}");
			// Procedure parameters in order: plant ID, log part ID, system user ID.
			int index = 1;
			stmt.setLong(index++, plantProcess.getPlant().getID());
			stmt.setLong(index++, absLogProcessJobPart.getID());
			stmt.setLong(index++, plantProcess.getSystemUserID());
			stmt.execute();
		}
		catch(Exception e){
			// The exception is logged and not rethrown, so the method returns normally after any
			// failure.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		finally {
			try {
				// A failure while closing is also only logged, so it cannot hide or replace an
				// earlier error.
				DbUtils.close(stmt);
			}
			catch(Exception e){
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}

	}

	/**
	 * Builds a query for the newest transactions created at one workstation within the last 12
	 * hours, limited to 50. Customer and department use inner joins, so rows without those links
	 * are left out. Container, descriptions, category and distribution point use left joins and
	 * may come back NULL.
	 */
	private static String getSQLStatementFortLatestWeighingTransactionsFromCurrentWorkstation(List<Integer> weighingTransactionTypeList) {
		String sqlStatement;

		sqlStatement =  "select WT.WEIGHINGTRANSACTION_ID,\n" +
						"       WT.CREATIONTIMESTAMP,\n" +
						"       WT.CONTAINER_ID,\n" +
						"       CO.PRIMARYID,\n" +
						"       CTD.CONTAINERTYPE_ID,\n" +
						"       CTD.DESCRIPTION,\n" +
						"       WT.CUSTOMER_LINK_ID,\n" +
						"       CUST.CUSTOMERNUMBER,\n" +
						"       CUST.NAME,\n" +
						"       WT.DEPARTMENT_LINK_ID,\n" +
						"       D.DEPARTMENTNUMBER,\n" +
						"       D.DESCRIPTION,\n" +
						"       WT.WEIGHINGCATEGORY_LINK_ID,\n" +
						"       WCL.CODE,\n" +
						"       WCD.DESCRIPTION,\n" +
						"       WT.GROSSWEIGHT,\n" +
						"       WT.WEIGHTDECIMALS,\n" +
						"       WT.TAREWEIGHT,\n" +
						"       WT.PARENTWEIGHINGTRANSACTION_ID,\n" +
						"       WT.TRANSFERSTATUS,\n" +
						"       WT.CANCELLATIONTIMESTAMP,\n" +
						"       DP.DISTRIBUTIONPOINT_ID,\n" +
						"       DP.DISTRIBUTIONPOINTNUMBER,\n" +
						"       DP.DESCRIPTION\n" +
						"  from WEIGHINGTRANSACTION WT\n" +
						"  left join CONTAINER CO\n" +
						"    on WT.CONTAINER_ID = CO.CONTAINER_ID\n" +
						"  left join CONTAINERTYPE_DESC CTD\n" +
						"\t on WT.CONTAINERTYPE_ID = CTD.CONTAINERTYPE_ID\n" +
						"\tand CTD.LANGUAGE_ID = ?\n" +
						"  join CUSTOMER_LINK CUST\n" +
						"    on WT.CUSTOMER_LINK_ID = CUST.CUSTOMER_LINK_ID\n" +
						"  join DEPARTMENT_LINK D\n" +
						"    on WT.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID\n" +
						"  left join WEIGHINGCATEGORY_LINK WCL\n" +
						"    on WT.WEIGHINGCATEGORY_LINK_ID = WCL.WEIGHINGCATEGORY_LINK_ID\n" +
						"  left join WEIGHINGCATEGORY_DESC WCD\n" +
						"\t on WCL.WEIGHINGCATEGORY_ID = WCD.WEIGHINGCATEGORY_ID\n" +
						"\tand WCD.LANGUAGE_ID = ?\n" +
						"  left join DISTRIBUTIONPOINT DP\n" +
						"    on DP.DISTRIBUTIONPOINT_ID = WT.DISTRIBUTIONPOINT_LINK_ID\n" +
						" where WT.CREATIONWORKSTATION = ?\n" +
				        "   and WT.CREATIONTIMESTAMP > (? - 12 / 24)\n";

		// The caller binds one integer per list entry after the four fixed parameters, so this
		// condition must contain exactly weighingTransactionTypeList.size() placeholders.
		sqlStatement += " and " + prepareConditionsForSqlInSplitted("WT.WEIGHINGTRANSACTIONTYPE", weighingTransactionTypeList.size());

		// The newest rows come first, and at most 50 are returned.
		sqlStatement += "order by WT.CREATIONTIMESTAMP desc\n" +
						"fetch first 50 ROWS only\n";

		return sqlStatement;
	}

	/**
	 * Bind order: language ID twice (container type and category descriptions), workstation code,
	 * current time, then the transaction types. When an optional key is NULL its detail columns
	 * are skipped by moving the index. For example, a NULL CONTAINER_ID at column 3 moves the
	 * index from 4 to 5, so the container type is still read from column 5.
	 */
	public List<WeighingTransaction> getLatestWeighingTransactionsFromCurrentWorkstation(List<Integer> weighingTransactionTypeList) throws ServerArchipelException {

		int index;

		List<WeighingTransaction> weighingTransactionsList = new ArrayList<>();

		Connection conn = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = getSQLStatementFortLatestWeighingTransactionsFromCurrentWorkstation(weighingTransactionTypeList);

			stmt = conn.prepareStatement(sqlStatement);

			index = 1;
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			// The workstation is bound from the current session, so the query returns the calling
			// workstation's rows.
			stmt.setString(index++, ServerSessionMgr.getCurrentSession().getWorkstationCode());
			stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));

			for (int transactionType: weighingTransactionTypeList) {
				stmt.setInt(index++, transactionType);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;

				WeighingTransaction weighingTransaction = new WeighingTransaction(rs.getLong(index++));
				weighingTransaction.setCreationTimestamp(rs.getTimestamp(index++));

				long containerID = rs.getLong(index++);
				if (!rs.wasNull()) {
					Container container = new Container(containerID);
					container.setPrimaryID(rs.getString(index++));
					weighingTransaction.setContainer(container);
				} else {
					index++;
				}

				// The container type ID comes from the description join, so it reads as 0 if no
				// description exists in the current language.
				ContainerType containerType = new ContainerType(rs.getLong(index++));
				containerType.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				weighingTransaction.setContainerType(containerType);

				Customer customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				customer.setName(rs.getString(index++));
				weighingTransaction.setCustomer(customer);

				Department department = new Department(rs.getLong(index++));
				department.setNumber(rs.getLong(index++));
				department.setDescription(rs.getString(index++));
				weighingTransaction.setDepartment(department);

				// The category ID is at column 13. When it is NULL, the index jumps from 14 to 16
				// past code and description, landing on GROSSWEIGHT.
				long weighingCategoryID = rs.getLong(index++);
				if (!rs.wasNull()) {
					WeighingCategory weighingCategory = new WeighingCategory(weighingCategoryID);
					weighingCategory.setCode(rs.getString(index++));
					weighingCategory.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
					weighingTransaction.setWeighingCategory(weighingCategory);
				} else {
					index += 2;
				}

				weighingTransaction.setGrossWeight(rs.getDouble(index++));
				weighingTransaction.setWeightDecimals(rs.getInt(index++));

				double tareWeight = rs.getDouble(index++);
				// A NULL tare weight leaves the object's tare as initialised instead of setting 0.
				if (!rs.wasNull()) {
					weighingTransaction.setTareWeight(tareWeight);
				}

				weighingTransaction.setParentWeighingTransaction(new WeighingTransaction(rs.getLong(index++)));
				weighingTransaction.setTransferStatus(rs.getInt(index++));
				weighingTransaction.setCancellationTimestamp(rs.getTimestamp(index++));

				//fill distribution point object and not distribution point link id
				long distributionPointID = rs.getLong(index++);
				if (!rs.wasNull()) {
					DistributionPoint distributionPoint = new DistributionPoint(distributionPointID);
					distributionPoint.setDistributionPointNumber(rs.getLong(index++));
					// Column 24 is the last one, so the index is not incremented.
					distributionPoint.setDescription(rs.getString(index));
					weighingTransaction.setDistributionPoint(distributionPoint);
				}

				weighingTransactionsList.add(weighingTransaction);
			}
		} catch (Exception ex) {
			// If the handler returns, the rows mapped before the failure are returned.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

		return weighingTransactionsList;

	}

	/**
	 * Copies customer, department, distribution point and weighing category onto the parent row.
	 * The WHERE clause matches only a row whose parent is itself and equals the given ID. If the
	 * given transaction is not self-parented, nothing changes and no error is raised.
	 */
	public void updateParentWeighingTransactions(WeighingTransaction parentWeighingTransaction) throws ServerArchipelException {
		PreparedStatement stmt = null;

		try {
			String sqlStatement;
			int index;

			sqlStatement = "       update WEIGHINGTRANSACTION WT\n"+
							"          set\n" +
							"              WT.CUSTOMER_LINK_ID          = ?,\n" +
							"         WT.DEPARTMENT_LINK_ID        = ?,\n" +
							"              WT.DISTRIBUTIONPOINT_LINK_ID = ?,\n" +
							"              WT.WEIGHINGCATEGORY_LINK_ID  = ?,\n" +
							"              WT.SYSTEMUSER_ID             = ?,\n" +
							"              WT.TIMESTAMP                 = ?\n" +
							"        where WT.PARENTWEIGHINGTRANSACTION_ID = ?\n" +
							"          and WT.PARENTWEIGHINGTRANSACTION_ID = WT.WEIGHINGTRANSACTION_ID\n";

			stmt = Transaction.getConnection().prepareStatement(sqlStatement);

			index = 1;

			stmt.setLong(index++, parentWeighingTransaction.getCustomer().getID());
			stmt.setLong(index++, parentWeighingTransaction.getDepartment().getID());
			if (parentWeighingTransaction.getDistributionPoint() != null)
				stmt.setLong(index++, parentWeighingTransaction.getDistributionPoint().getID());
			else
				stmt.setNull(index++, Types.NUMERIC);
			if (parentWeighingTransaction.getWeighingCategory() != null)
				stmt.setLong(index++, parentWeighingTransaction.getWeighingCategory().getID());
			else
				stmt.setNull(index++, Types.NUMERIC);
			// The audit pair is stamped with the session user and the current time.
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, parentWeighingTransaction.getID());

			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Copies only department and distribution point from the parent onto every child row, meaning
	 * rows with this parent but a different ID of their own. Customer and category are not
	 * propagated here; updateParentWeighingTransactions handles the parent row itself.
	 */
	public void updateChildrenWeighingTransactions(WeighingTransaction parentWeighingTransaction) throws ServerArchipelException {
		PreparedStatement stmt = null;

		try {
			String sqlStatement;
			int index;

			sqlStatement = "       update WEIGHINGTRANSACTION WT\n"+
							"          set\n" +
							"         WT.DEPARTMENT_LINK_ID        = ?,\n" +
							"              WT.DISTRIBUTIONPOINT_LINK_ID = ?,\n" +
							"              WT.SYSTEMUSER_ID             = ?,\n" +
							"              WT.TIMESTAMP                 = ?\n" +
							"        where WT.PARENTWEIGHINGTRANSACTION_ID = ?\n" +
							"          and WT.PARENTWEIGHINGTRANSACTION_ID <> WT.WEIGHINGTRANSACTION_ID\n";

			stmt = Transaction.getConnection().prepareStatement(sqlStatement);

			index = 1;

			stmt.setLong(index++, parentWeighingTransaction.getDepartment().getID());
			if (parentWeighingTransaction.getDistributionPoint() != null)
				stmt.setLong(index++, parentWeighingTransaction.getDistributionPoint().getID());
			else
				stmt.setNull(index++, Types.NUMERIC);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, parentWeighingTransaction.getID());

			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Cancels one transaction by ID. The same user and timestamp go into both the cancellation
	 * columns and the audit columns. An unknown ID updates no row and raises no error.
	 */
	public void cancelWeighingTransaction(long weighingTransactionID) throws ServerArchipelException {
		PreparedStatement stmt = null;

		try {
			String sqlStatement;
			int index;

			sqlStatement = 	"update WEIGHINGTRANSACTION WT\n" +
							"  set WT.CANCELLATIONUSER_ID   = ?,\n" +
							"      WT.CANCELLATIONTIMESTAMP = ?,\n" +
							"      WT.SYSTEMUSER_ID         = ?,\n" +
							"      WT.TIMESTAMP             = ?\n" +
							"where WT.WEIGHINGTRANSACTION_ID = ?";

			stmt = Transaction.getConnection().prepareStatement(sqlStatement);

			index = 1;

			long systemUserID = getSession().getSysUserProfile().getID();
			stmt.setLong(index++, systemUserID);
			java.sql.Timestamp currentTimestamp = java.sql.Timestamp.valueOf(LocalDateTime.now());
			stmt.setTimestamp(index++, currentTimestamp);
			stmt.setLong(index++, systemUserID);
			stmt.setTimestamp(index++, currentTimestamp);
			stmt.setLong(index, weighingTransactionID);

			stmt.executeUpdate();
		}
		catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Cancels every transaction for the given packing note and container that also matches the
	 * fixed type and transfer-status literals. Any number of rows, including none, may be
	 * affected.
	 */
	public void cancelWeighingTransactionForPNAndContainer(long packingNoteID, long containerID) throws ServerArchipelException {
		PreparedStatement stmt = null;

		try {
			String sqlStatement;
			int index;

			sqlStatement = "update WEIGHINGTRANSACTION WT\n" +
						   "   set WT.CANCELLATIONUSER_ID   = ?,\n" +
						   "       WT.CANCELLATIONTIMESTAMP = ?,\n" +
						   "       WT.SYSTEMUSER_ID         = ?,\n" +
						   "       WT.TIMESTAMP             = ?\n" +
						   " where WT.PACKINGNOTE_ID = ?\n" +
						   "   and WT.WEIGHINGTRANSACTIONTYPE = %d\n" +
				           "   and WT.CONTAINER_ID = ?\n" +
						   "   and WT.TRANSFERSTATUS = %d\n";
			// The two %d slots are filled with constants through String.formatted before
			// preparing, so they are part of the SQL text. Only the six remaining ? placeholders
			// are bound below.
			sqlStatement = sqlStatement.formatted(5, 0);

			stmt = Transaction.getConnection().prepareStatement(sqlStatement);

			index = 1;

			long systemUserID = getSession().getSysUserProfile().getID();
			stmt.setLong(index++, systemUserID);
			java.sql.Timestamp currentTimestamp = java.sql.Timestamp.valueOf(LocalDateTime.now());
			stmt.setTimestamp(index++, currentTimestamp);
			stmt.setLong(index++, systemUserID);
			stmt.setTimestamp(index++, currentTimestamp);
			stmt.setLong(index++, packingNoteID);
			stmt.setLong(index, containerID);

			stmt.executeUpdate();
		}
		catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(stmt);
		}
	}


	/**
	 * Returns true when at least one row names this parent but is not the parent row itself; a
	 * parent with no children returns false.
	 */
	public boolean hasChildTransaction(long parentTransactionID) throws ServerArchipelException {
		boolean hasChild = false;

		Connection conn = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement;

			sqlStatement =  "select 1\n" +
							"\tfrom WEIGHINGTRANSACTION WT\n" +
							"\twhere WT.PARENTWEIGHINGTRANSACTION_ID = ?\n" +
							"\tand WT.WEIGHINGTRANSACTION_ID <> WT.PARENTWEIGHINGTRANSACTION_ID";

			stmt = conn.prepareStatement(sqlStatement);

			stmt.setLong(1, parentTransactionID);

			rs = stmt.executeQuery();
			if (rs.next())
				hasChild =true;
			else
				hasChild =false;


		} catch (Exception ex) {
			// If the handler returns, hasChild is still false, so an error looks like "no child".
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

		return hasChild;
	}

	/**
	 * Returns the newest self-parented transaction, meaning the highest ID, for the container that
	 * was weighed today in the session's business unit and has one of the listed types. Returns
	 * null when none exists. Customer and department come from inner joins, the category from a
	 * left join plus a description subquery.
	 */
	public WeighingTransaction getLastWeighingTransactionForContainer(long containerID, List<Integer> weighingTransactionTypeList) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement;
			int index;

			sqlStatement =	"select WT.WEIGHINGTRANSACTION_ID,\n" +
							"      WT.CREATIONTIMESTAMP,\n" +
							"      WT.CUSTOMER_LINK_ID,\n" +
							"      CUST.CUSTOMERNUMBER,\n" +
							"      CUST.NAME,\n" +
							"      WT.DEPARTMENT_LINK_ID,\n" +
							"      D.DEPARTMENTNUMBER,\n" +
							"      D.DESCRIPTION,\n" +
							"      WT.WEIGHINGCATEGORY_LINK_ID,\n" +
							"      WC.CODE,\n" +
			                "      (select WCD.DESCRIPTION from WEIGHINGCATEGORY_DESC WCD where WCD.WEIGHINGCATEGORY_ID = WT.WEIGHINGCATEGORY_LINK_ID and WCD.LANGUAGE_ID = ?),\n" +
			                "      WT.PARENTWEIGHINGTRANSACTION_ID,\n" +
							"      WT.TRANSFERSTATUS,\n" +
							"      WT.CANCELLATIONTIMESTAMP\n" +
							"  from WEIGHINGTRANSACTION WT\n" +
							"  join CUSTOMER CUST on WT.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID\n" +
							"  join DEPARTMENT D on D.DEPARTMENT_ID = WT.DEPARTMENT_LINK_ID\n" +
							"  left join WEIGHINGCATEGORY WC on WC.WEIGHINGCATEGORY_ID = WT.WEIGHINGCATEGORY_LINK_ID\n" +
			                "where WT.WEIGHINGDATE = ?\n" +
							"   and WT.WEIGHINGTRANSACTION_ID = WT.PARENTWEIGHINGTRANSACTION_ID\n" +
			                "   and WT.BUSINESSUNIT_ID = ?\n" +
			                "   and WT.CONTAINER_ID = ?";

			// One placeholder per listed type; these are bound after the four fixed parameters.
			sqlStatement += " and " + prepareConditionsForSqlInSplitted("WT.WEIGHINGTRANSACTIONTYPE", weighingTransactionTypeList.size());

			sqlStatement += "order by WT.WEIGHINGTRANSACTION_ID desc\n" +
							"fetch first row only";

			stmt = Transaction.getConnection().prepareStatement(sqlStatement);

			index = 1;

			// The language is bound first because the description subquery sits in the select
			// list, ahead of the WHERE placeholders.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// "Today" is the server JVM's local date, compared with WEIGHINGDATE.
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, containerID);

			for (int transactionType : weighingTransactionTypeList) {
				stmt.setInt(index++, transactionType);
			}

			rs = stmt.executeQuery();

			if (rs.next()) {

				index = 1;
				WeighingTransaction weighingTransaction = new WeighingTransaction(rs.getLong(index++));

				weighingTransaction.setCreationTimestamp(rs.getTimestamp(index++));

				long id = rs.getLong(index++);
				long customerNumber = rs.getLong(index++);
				String customerName = rs.getString(index++);
				weighingTransaction.setCustomer(new Customer(id, customerNumber, customerName));

				Department department = new Department(rs.getLong(index++));
				department.setNumber(rs.getLong(index++));
				department.setDescription(rs.getString(index++));
				weighingTransaction.setDepartment(department);

				// A NULL category at column 9 moves the index from 10 to 12, skipping code and
				// description and landing on PARENTWEIGHINGTRANSACTION_ID.
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					String weighingCategoryCode = rs.getString(index++);
					String weighingCategoryDescription = rs.getString(index++);
					WeighingCategory weighingCategory = new WeighingCategory(id, weighingCategoryCode,
							new DescriptionObject('X', getSession().getCurrentLanguage(), weighingCategoryDescription));
					weighingTransaction.setWeighingCategory(weighingCategory);
				} else {
					index += 2;
				}

				weighingTransaction.setParentWeighingTransaction(new WeighingTransaction(rs.getLong(index++)));
				weighingTransaction.setTransferStatus(rs.getInt(index++));
				weighingTransaction.setCancellationTimestamp(rs.getTimestamp(index++));

				// The container is taken from the argument, not from a column, since the query
				// already filters on it.
				weighingTransaction.setContainer(new Container(containerID));

				return weighingTransaction;
			}
			else {
				return null;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

		// This is reached only when the handler returns after an exception, so failures also yield
		// null.
		return null;
	}


	/**
	 * Get the latest uncancelled weighing transaction of the container that has no weighing ticket line yet
	 */
	public WeighingTransaction getWeighingTransactionForECA(long containerID) throws ServerArchipelException {
		// Looks only for transactions with transfer status 0 by passing false for isUnassign.
		return getWeighingTransactionForECA(containerID, false);
	}

	/**
	 * Finds the newest transaction of type 4 for the container in the current business unit. It
	 * must have no ticket line, must not be cancelled, and must have been created on or after the
	 * date seven days before today. isUnassign picks transfer status 1 instead of 0. Only the key
	 * is selected; the inherited load then fills the full record.
	 */
	public WeighingTransaction getWeighingTransactionForECA(long containerID, boolean isUnassign) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WeighingTransaction weighingTransaction = null;

		try {

			String sqlStatement;
			int index;

			sqlStatement = "select WTR.WEIGHINGTRANSACTION_ID\n" +
					"       from WEIGHINGTRANSACTION WTR\n" +
					"      where WTR.BUSINESSUNIT_ID = ?\n" +
					"        and WTR.CONTAINER_ID = ?\n" +
					"        and WTR.WEIGHINGTRANSACTIONTYPE = ?\n" +
					"        and WTR.TRANSFERSTATUS = ?\n" +
					"        and WTR.WEIGHINGTICKETLINE_ID is null\n" +
					"        and WTR.CANCELLATIONTIMESTAMP is null\n" +
					"        and WTR.CREATIONTIMESTAMP >= ?\n" +
					" order by WTR.CREATIONTIMESTAMP desc\n";

			stmt = Transaction.getConnection().prepareStatement(sqlStatement);

			index = 1;
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, containerID);
			stmt.setInt(index++, 4);
			stmt.setInt(index++, isUnassign ? 1 : 0);
			stmt.setDate(index, java.sql.Date.valueOf(LocalDate.now().minusDays(7)));

			rs = stmt.executeQuery();
			// Only the first row is used; the ordering makes it the most recently created match.
			if (rs.next()) {
				weighingTransaction = new WeighingTransaction(rs.getLong(1));
				load(weighingTransaction);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

		return weighingTransaction;
	}

	/**
	 * For each weighing category on a packing note, sums stock quantity times theoretical weight,
	 * using the size weight unless it is 0 or NULL, else the product weight. Example: quantity 10
	 * with size weight 0 and product weight 2.5 adds 25. Lines with quantity 0 or less, and lines
	 * without a matching PRODUCTSIZE row, are left out.
	 */
	public List<WeighingCategoryDTO> getWeighingCategoryList(long packingNoteID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WeighingCategoryDTO> weighingCategoryList = new ArrayList<>();

		try {

			String sqlStatement;
			int index;

			sqlStatement =	"select PR.WEIGHINGCATEGORY_ID,\n" +
				            "        sum(PNL.STOCKCOUNTQTY *\n" +
				            "            COALESCE(NULLIF(PS.THEORETICALWEIGHT, 0), PR.THEORETICALWEIGHT)) as WC_THEORETICALWEIGHT\n" +
				            "   from PACKINGNOTE PN\n" +
				            "   join PACKINGNOTELINE PNL\n" +
				            "     on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
				            "   join PRODUCT PR\n" +
				            "     on PR.PRODUCT_ID = PNL.PRODUCT_ID\n" +
				            "   join PRODUCTSIZE PS\n" +
				            "     on PS.PRODUCT_ID = PNL.PRODUCT_ID\n" +
				            "    and PS.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\n" +
				            "  where PN.PACKINGNOTE_ID = ?\n" +
				            "    and PNL.STOCKCOUNTQTY > 0\n" +
				            "  group by PR.WEIGHINGCATEGORY_ID\n";

			stmt = Transaction.getConnection().prepareStatement(sqlStatement);

			index = 1;

			stmt.setLong(index, packingNoteID);

			rs = stmt.executeQuery();
			// Produces one DTO per category group, with the category ID in column 1 and the summed
			// weight in column 2.
			while (rs.next()) {
				index = 1;

				WeighingCategoryDTO weighingCategory = new WeighingCategoryDTO();
				weighingCategory.setWeighingCategoryID(rs.getLong(index++));
				weighingCategory.setTheoreticalWeight(rs.getDouble(index));

				weighingCategoryList.add(weighingCategory);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

		return weighingCategoryList;
	}

	/**
	 * Sets a transfer status and stamps the audit pair. An unknown ID updates nothing and raises
	 * no error.
	 */
	public void updateWeighingTransactionTransferStatus(long weighingTransactionID, int status) throws ServerArchipelException {
		PreparedStatement stmt = null;

		try {
			String sqlStatement;
			int index;

			sqlStatement ="       update WEIGHINGTRANSACTION WT\n" +
						  "          set WT.TRANSFERSTATUS = ?, WT.SYSTEMUSER_ID = ?, WT.TIMESTAMP = ?\n" +
						  "        where WT.WEIGHINGTRANSACTION_ID = ?\n";

			stmt = Transaction.getConnection().prepareStatement(sqlStatement);

			index = 1;

			// The int status is widened to long for binding.
			stmt.setLong(index++, status);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, weighingTransactionID);

			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
