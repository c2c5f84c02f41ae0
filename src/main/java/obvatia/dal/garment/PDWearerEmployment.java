/*
 * Reads and writes wearer employments, together with the budget and LCT bookings that belong to
 * them. create and store bind the columns in COLUMNS order through setValues, and read maps a
 * result row back in the same order, so all three must change together. storeAll applies each
 * employment's flag after filling in the parent wearer. The budget methods derive a balance by
 * summing WEARERBUDGETTRANSACTION amounts up to a date and book any difference as a new
 * transaction. The LCT methods make sure the sequence 1 employment exists and give it an inventory
 * line from the customer's product list.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.IPDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for WEAREREMPLOYMENT, the employments of a wearer (numbered by SEQUENCENUMBER). The
 * wearer whose employments are stored is handed in with setWearer before genericStoreAll.
 */
@Repository
public class PDWearerEmployment extends PersistenceDelegate<WearerEmployment> implements IPDPOChild<WearerEmployment> {

	/**
	 * Fifteen columns, ID first; read takes them as result columns 1 to 15 and setValues binds
	 * them from WEARER_ID on, in this same order.
	 */
	private static final String COLUMNS = "WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, CARDNUMBER, DELIVERYPOINT_ID, DISPENSECREDIT, "
			+ "DISTRIBUTIONPOINT_ID, EXTERNALLOCKER_ID, FLAG_ID, FLAGSTARTDATE, GARMENTDISPENSER_ID, LOCKER_ID, WEARERFUNCTION_ID, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Fallback wearer for setValues when an employment has none of its own; it stays set on this
	 * instance until the next setWearer.
	 */
	private Wearer wearer;

	/**
	 * Receives the dispenser transaction built by createGDTransactionsForChangeWearer.
	 */
	private PDGDTransaction pdGDTransaction;

	public PDWearerEmployment() {
		// One placeholder for each of the 15 columns, with the new ID bound first.
		CREATE = "insert into WEAREREMPLOYMENT (" + COLUMNS + ") values (" + getParams(15) + ")";
		// The fourteen set columns come first and the ID is the fifteenth placeholder, which is
		// exactly the index setValues returns when it starts at 1.
		STORE = "update WEAREREMPLOYMENT set WEARER_ID = ?, SEQUENCENUMBER = ?, CARDNUMBER = ?, DELIVERYPOINT_ID = ?, DISPENSECREDIT = ?, "
				+ "DISTRIBUTIONPOINT_ID = ?, EXTERNALLOCKER_ID = ?, FLAG_ID = ?, FLAGSTARTDATE = ?, GARMENTDISPENSER_ID = ?, LOCKER_ID = ?, "
				+ "WEARERFUNCTION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENT_ID = ?";
		LOAD = "select " + COLUMNS + " from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID = ?";
		REMOVE = "delete from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID = ?";
	}

	/** The wearer whose employments are stored next. */
	public void setWearer(Wearer wearer) {
		this.wearer = wearer;
	}

	@Override
	public long create(PreparedStatement stmt, WearerEmployment po, long sysUserID) throws Exception {
		// The ID takes placeholder 1 and setValues fills 2 to 15; the object gets its ID only
		// after the insert succeeds.
		long id = getTableNextID(Transaction.getConnection(), "WEAREREMPLOYMENT");
		stmt.setLong(1, id);
		setValues(stmt, po, 2, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WearerEmployment po, long sysUserID) throws Exception {
		stmt.setLong(setValues(stmt, po, 1, sysUserID), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int setValues(PreparedStatement stmt, WearerEmployment po, int idx, long sysUserID) throws SQLException {
		// The employment's own wearer wins, then the one handed to setWearer; with neither,
		// WEARER_ID is stored as null.
		Wearer w = po.getWearer() != null ? po.getWearer() : wearer;
		stmt.setObject(idx++, w != null ? w.getID() : null);
		stmt.setShort(idx++, po.getSequenceNumber());
		stmt.setString(idx++, po.getCardNumber());
		stmt.setObject(idx++, id(po.getDeliveryPoint()));
		stmt.setInt(idx++, po.getDispenseCredit());
		stmt.setObject(idx++, id(po.getDistributionPoint()));
		stmt.setObject(idx++, id(po.getExternalLocker()));
		stmt.setObject(idx++, id(po.getFlag()));
		stmt.setTimestamp(idx++, po.getFlagStartDate() != null ? new Timestamp(po.getFlagStartDate().getTime()) : null);
		stmt.setObject(idx++, id(po.getGarmentDispenser()));
		stmt.setObject(idx++, id(po.getLocker()));
		stmt.setObject(idx++, id(po.getWearerFunction()));
		// The user and the timestamp are overwritten on every create and store, with the caller's
		// user and the current time.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/**
	 * Null objects and objects not yet saved (ID 0 or below) both give a null foreign key; for
	 * example, a delivery point with ID 0 is stored as null.
	 */
	private static Long id(PersistentObject po) {
		return po != null && po.getID() > 0 ? po.getID() : null;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerEmployment po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * getLong gives 0 for a null column, so each foreign key is checked with getObject first; that
	 * way a missing link stays null instead of becoming an object with ID 0, and only the linked
	 * object's ID is filled.
	 */
	private void read(ResultSet rs, WearerEmployment po) throws SQLException {
		po.setID(rs.getLong(1));
		po.setWearer(rs.getObject(2) != null ? new Wearer(rs.getLong(2)) : null);
		po.setSequenceNumber(rs.getShort(3));
		po.setCardNumber(rs.getString(4));
		po.setDeliveryPoint(rs.getObject(5) != null ? new DeliveryPoint(rs.getLong(5)) : null);
		po.setDispenseCredit(rs.getInt(6));
		po.setDistributionPoint(rs.getObject(7) != null ? new DistributionPoint(rs.getLong(7)) : null);
		po.setExternalLocker(rs.getObject(8) != null ? new Locker(rs.getLong(8)) : null);
		po.setFlag(rs.getObject(9) != null ? new Flag(rs.getLong(9)) : null);
		po.setFlagStartDate(rs.getDate(10));
		po.setGarmentDispenser(rs.getObject(11) != null ? new GarmentDispenser(rs.getLong(11)) : null);
		po.setLocker(rs.getObject(12) != null ? new Locker(rs.getLong(12)) : null);
		po.setWearerFunction(rs.getObject(13) != null ? new WearerFunction(rs.getLong(13)) : null);
		// A null SYSTEMUSER_ID is read as 0.
		po.setSystemUserID(rs.getLong(14));
		po.setTimestamp(rs.getTimestamp(15));
	}

	/** The wearer's employments in sequence order. */
	public ArrayList<WearerEmployment> getInfoCollection(Wearer wearer, boolean sortCustomer, Customer customer) throws ServerArchipelException {
		// Only the wearer's ID is used.
		return loadEveryting(wearer.getID());
	}

	/** All employments of the wearer in sequence order. */
	public ArrayList<WearerEmployment> loadEveryting(long wearerID) throws ServerArchipelException {
		ArrayList<WearerEmployment> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// All columns are read in one query, unlike getCollection, which issues one load per
			// row.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from WEAREREMPLOYMENT where WEARER_ID = ? order by SEQUENCENUMBER");
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				WearerEmployment we = new WearerEmployment();
				read(rs, we);
				result.add(we);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer.handle; the finally block closes the result set
			// and the statement either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** All rows (the criteria are not applied), each loaded with loadInfo. */
	@Override
	public List<WearerEmployment> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<WearerEmployment> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select WEAREREMPLOYMENT_ID from WEAREREMPLOYMENT order by WEAREREMPLOYMENT_ID");
			rs = stmt.executeQuery();
			// IDs are collected and the statement is closed before any loadInfo runs, so no cursor
			// stays open while each row issues its own query.
			while (rs.next()) {
				result.add(new WearerEmployment(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		for (WearerEmployment po : result) {
			loadInfo(po);
		}
		return result;
	}
	/** The ID of the wearer's employment with the sequence number, or -1. */
	public long getWearerEmploymentForWearerAndSequence(long wearerID, long sequenceNumber) throws ServerArchipelException {
		// -1 when the wearer has no employment with that sequence number.
		return DbUtils.queryLong(-1L, "select WEAREREMPLOYMENT_ID from WEAREREMPLOYMENT where WEARER_ID = ? and SEQUENCENUMBER = ?", wearerID, sequenceNumber);
	}

	/** Loads the employment's own columns (no related objects); SQLException 1403 when it does not exist. */
	public void loadJustInfo(WearerEmployment we) throws SQLException, ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Prepares its own statement from LOAD and lets SQLException through instead of
			// handing it to the exception handler.
			stmt = Transaction.getConnection().prepareStatement(LOAD);
			stmt.setLong(1, we.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, we);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** Loads the employment with its wearer (number, name and customer). */
	public void loadRelatedInfo(WearerEmployment we) throws ServerArchipelException {
		loadInfo(we);
		if (we.getWearer() == null) {
			return;
		}
		// Only the wearer's number, name and customer ID are filled; when no row matches, the
		// wearer keeps only its ID.
		for (Object[] row : DbUtils.queryRows("select WEARERNUMBER, FULLNAME, CUSTOMER_ID from WEARER where WEARER_ID = ?", we.getWearer().getID())) {
			we.getWearer().setWearerNumber(DbUtils.asLong(row[0]));
			we.getWearer().setFullName((String) row[1]);
			we.getWearer().setCustomer(row[2] != null ? new Customer(DbUtils.asLong(row[2])) : null);
		}
	}

	/** The main customer's delivery point at which the employment of a sort customer's wearer is delivered, or -1. */
	public long getMainCustomerDeliveryPointID(long wearerEmploymentID) throws ServerArchipelException {
		return DbUtils.queryLong(-1L, "select MAINCUSTDELIVERYPOINT_ID from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID = ?", wearerEmploymentID);
	}

	/** The budget balance of the employment up to the date (the sum of its budget transactions). */
	private double budgetBalance(long wearerEmploymentID, java.util.Date date) throws ServerArchipelException {
		// The left outer join returns the employment's row even when it has no transactions, and
		// transactions after the date are excluded. An unknown employment returns no row and gives
		// 0. For example, a credit of 200 and an issue of -35 give 165.
		List<Object[]> rows = DbUtils.queryRows("select sum(AMOUNT) from WEAREREMPLOYMENT WE left outer join WEARERBUDGETTRANSACTION T"
				+ " on T.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and T.TRANSACTIONDATE <= ? where WE.WEAREREMPLOYMENT_ID = ?", date, wearerEmploymentID);
		return rows.isEmpty() ? 0d : DbUtils.asDouble(rows.get(0)[0]);
	}

	/**
	 * The budget of the employment: its actual balance, and from its wearer budget the periodic
	 * credit and the next credit date; null without a budget.
	 */
	public WearerEmployment loadWEBudgetInfo(long wearerEmploymentID) throws ServerArchipelException {
		// No WEARERBUDGET row means no budget, and null is returned; when there are several rows,
		// only the first is used.
		List<Object[]> rows = DbUtils.queryRows("select PERIODAMOUNT, NEXTCREDITDATE from WEARERBUDGET where WEAREREMPLOYMENT_ID = ?", wearerEmploymentID);
		if (rows.isEmpty()) {
			return null;
		}
		WearerEmployment we = new WearerEmployment(wearerEmploymentID);
		we.setActualBudget(budgetBalance(wearerEmploymentID, new java.util.Date()));
		we.setAnnualBudgetIncrease(DbUtils.asDouble(rows.get(0)[0]));
		we.setAnnualBudgetDueDate((java.util.Date) rows.get(0)[1]);
		return we;
	}

	/**
	 * The budget of the employment: [0] the credits up to the second date, [1] the balance on the
	 * first date, [2] the balance on the second date, [3] what was spent up to the second date.
	 */
	public long[] getWearerActualBudget(long wearerEmploymentID, java.util.Date date1, java.util.Date date2) throws ServerArchipelException {
		long[] result = new long[4];
		// Positive amounts are summed as credits and negative ones as spending. For example, 200,
		// -35 and -15.5 give [0] = 200 and [3] = 51, since Math.round rounds 50.5 up.
		List<Object[]> rows = DbUtils.queryRows("select sum(case when AMOUNT > 0 then AMOUNT else 0 end), sum(case when AMOUNT < 0 then -AMOUNT else 0 end)"
				+ " from WEARERBUDGETTRANSACTION where WEAREREMPLOYMENT_ID = ? and TRANSACTIONDATE <= ?", wearerEmploymentID, date2);
		if (!rows.isEmpty()) {
			result[0] = Math.round(DbUtils.asDouble(rows.get(0)[0]));
			result[3] = Math.round(DbUtils.asDouble(rows.get(0)[1]));
		}
		result[1] = Math.round(budgetBalance(wearerEmploymentID, date1));
		result[2] = Math.round(budgetBalance(wearerEmploymentID, date2));
		return result;
	}

	/** Books the difference between the employment's actual budget and its balance as a budget transaction. */
	public void storeGarmentBudgetTransaction(WearerEmployment we) throws ServerArchipelException {
		// Books exactly what brings the balance to the actual budget: an actual budget of 150 on a
		// balance of 165 books -15. A zero difference books nothing.
		double difference = we.getActualBudget() - budgetBalance(we.getID(), new java.util.Date());
		if (difference != 0) {
			DbUtils.update("insert into WEARERBUDGETTRANSACTION (WEAREREMPLOYMENT_ID, TRANSACTIONDATE, AMOUNT, SYSTEMUSER_ID) values (?, ?, ?, ?)", we.getID(),
					new java.util.Date(), difference, getSysUserID());
		}
	}

	/** The wearer quits: the remaining budget of the employment is booked off (by the web user, or -1 for the session's user). */
	public void storeGarmentBudgetTransactionForQuitWearer(WearerEmployment we, long webUserID) throws ServerArchipelException {
		// Booking minus the balance leaves a balance of 0; a balance that is already 0 books
		// nothing.
		double balance = budgetBalance(we.getID(), new java.util.Date());
		if (balance != 0) {
			DbUtils.update("insert into WEARERBUDGETTRANSACTION (WEAREREMPLOYMENT_ID, TRANSACTIONDATE, AMOUNT, SYSTEMUSER_ID) values (?, ?, ?, ?)", we.getID(),
					new java.util.Date(), -balance, webUserID > 0 ? webUserID : getSysUserID());
		}
	}

	/**
	 * The wearer of the employment changed: a transaction for its garment dispenser (of the
	 * dispenser's interface type) with the wearer's number, name and credit.
	 */
	public void createGDTransactionsForChangeWearer(WearerEmployment we) throws ServerArchipelException {
		// The inner joins need both a dispenser and a wearer on the employment; without either
		// there is no row and nothing is created.
		List<Object[]> rows = DbUtils.queryRows("select GD.CODE, GD.INTERFACEI, W.WEARERNUMBER, W.FULLNAME, W.CUSTOMER_ID from GARMENTDISPENSER GD, WEAREREMPLOYMENT WE, WEARER W"
				+ " where GD.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID and W.WEARER_ID = WE.WEARER_ID and WE.WEAREREMPLOYMENT_ID = ?", we.getID());
		if (rows.isEmpty()) {
			return;
		}
		Object[] row = rows.get(0);
		GDTransaction gdt = new GDTransaction();
		gdt.setGarmentDispenserCode((String) row[0]);
		// The dispenser's INTERFACEI value becomes the transaction type.
		gdt.setGdTransactionType((int) DbUtils.asLong(row[1]));
		// The wearer number is sent as text in the admin number.
		gdt.setAdminNr(String.valueOf(DbUtils.asLong(row[2])));
		gdt.setWearerName((String) row[3]);
		gdt.setCustomer(row[4] != null ? new Customer(DbUtils.asLong(row[4])) : null);
		gdt.setCredit(we.getDispenseCredit());
		gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
		pdGDTransaction.create(gdt);
	}

	/** The LCT transaction's wearer already exists: its first employment gets the product; whether the product is in the customer's product list. */
	public boolean updateWearerEmploymentForLctTransaction(long customerID, long wearerID, long productID, java.util.Date deliveryDate, String transactionNumber)
			throws ServerArchipelException {
		// Only the employment with sequence number 1 is used; when it is missing, one is created
		// first.
		long weID = getWearerEmploymentForWearerAndSequence(wearerID, 1);
		if (weID <= 0) {
			return createEmploymentForLct(customerID, wearerID, productID, deliveryDate);
		}
		return addProductForLct(customerID, weID, productID, deliveryDate);
	}

	/** The LCT transaction's new wearer gets its first employment with the product; whether the product is in the customer's product list. */
	public boolean createWearerEmploymentForLctTransaction(long customerID, Wearer wearer, long productID, java.util.Date deliveryDate, String transactionNumber)
			throws ServerArchipelException {
		return createEmploymentForLct(customerID, wearer.getID(), productID, deliveryDate);
	}

	private boolean createEmploymentForLct(long customerID, long wearerID, long productID, java.util.Date deliveryDate) throws ServerArchipelException {
		// A bare employment with sequence 1 and the session's user; all other columns get no
		// value.
		long weID = getTableNextID("WEAREREMPLOYMENT");
		DbUtils.update("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 1, ?, ?)", weID, wearerID,
				getSysUserID(), new Timestamp(System.currentTimeMillis()));
		return addProductForLct(customerID, weID, productID, deliveryDate);
	}

	/** A wearer inventory line of the product from the customer's product list (its size and finishing method), active from the delivery date. */
	private boolean addProductForLct(long customerID, long wearerEmploymentID, long productID, java.util.Date deliveryDate) throws ServerArchipelException {
		List<Object[]> plpc = DbUtils.queryRows("select SIZEDEFINITION_ID, FINISHINGMETHOD_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ?"
				+ " order by PRODUCTLISTPERCUSTOMER_ID", customerID, productID);
		// Without a product list row nothing is inserted and false is returned; an employment
		// created just before by createEmploymentForLct remains.
		if (plpc.isEmpty()) {
			return false;
		}
		// A product already on the employment is left as it is and still gives true. A new line
		// uses the first product list row's size and finishing method, zero maximum and
		// circulating inventory, and the ABS maximum date as its inactive date.
		if (DbUtils.queryLong(0L, "select count(*) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = ? and PRODUCT_ID = ?", wearerEmploymentID, productID) == 0) {
			DbUtils.update("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, MAXINVENTORY,"
					+ " CIRCINVENTORY, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, 0, 0, ?, ?, ?, ?)", getTableNextID("WEARERINVENTORY"),
					wearerEmploymentID, productID, plpc.get(0)[0], plpc.get(0)[1], deliveryDate, obvatia.util.ABSDateUtils.getABSMaxDate(), getSysUserID(),
					new Timestamp(System.currentTimeMillis()));
		}
		return true;
	}
	/** The wearer's employments (the wearer is the parent). */
	@Override
	public List<WearerEmployment> loadAll(long wearerID) throws ServerArchipelException {
		return loadEveryting(wearerID);
	}

	/** Stores the wearer's employments by their flag: 'I' create, 'U' store, 'D' remove, else nothing. */
	@Override
	public void storeAll(long wearerID, List<WearerEmployment> employments) throws ServerArchipelException {
		storeAll(wearerID, employments, false);
	}

	@Override
	public void storeAll(long wearerID, List<WearerEmployment> employments, boolean onlyInfo) throws ServerArchipelException {
		for (WearerEmployment we : employments) {
			// Filling in the parent wearer here means setValues uses it instead of the setWearer
			// field.
			if (we.getWearer() == null) {
				we.setWearer(new Wearer(wearerID));
			}
			switch (we.getDbFlag()) {
			case 'I':
				create(we);
				break;
			case 'U':
				store(we);
				break;
			case 'D':
				remove(we);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void remove(WearerEmployment we) throws ServerArchipelException {
		remove(we.getID());
	}

	@Override
	public void removeAll(long wearerID) throws ServerArchipelException {
		removeAll(wearerID, false);
	}

	@Override
	public void removeAll(long wearerID, boolean throwNoDataFound) throws ServerArchipelException {
		// Deletes all the wearer's employments in one statement; deleting none throws only when
		// throwNoDataFound is set.
		if (DbUtils.update("delete from WEAREREMPLOYMENT where WEARER_ID = ?", wearerID) == 0 && throwNoDataFound) {
			throw new ServerArchipelException("No wearer employment of wearer " + wearerID);
		}
	}
}
