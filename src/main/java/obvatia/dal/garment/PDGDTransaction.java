/*
 * Stores dispenser transactions in GDTRANSACTION through the PersistenceDelegate hooks. The
 * constructor derives the insert, update, load and delete SQL from FIELDS; bindFields writes the
 * twenty columns for both insert and update, and loadInfo reads them back in the same order.
 * createGDTransactionSendToGD builds one transaction from a packing note and a dispenser and
 * inserts it. deleteAllGDTransactions clears all of a customer's transactions with a single
 * statement.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for the transactions sent to and read from the garment dispensers (GDTRANSACTION). */
@Repository
public class PDGDTransaction extends PersistenceDelegate<GDTransaction> {

	/**
	 * Twenty columns. Their order fixes the positions used by bindFields and loadInfo and the
	 * placeholder count in CREATE.
	 */
	private static final String FIELDS = "ADMINNR, BUSINESSUNIT_ID, CUSTOMER_ID, STATUS_ID, GARMENTDISPENSERCODE, GDTRANSACTIONTYPE, PRIMARYID, SECONDARYID, PRODUCTCODE, SIZECODE, WEARERNAME, COSTCENTERCODE, CHANGESPERWEEK, CREDIT, NUMBEROFWASHINGS, CUSTOMEROWNED, DUMMYFORPOOL, PERSONALIZEDITEM, CREATIONDATE, LASTISSUEDATE";

	public PDGDTransaction() {
		// Twenty-one placeholders: the generated ID first, then the twenty FIELDS columns.
		CREATE = "insert into GDTRANSACTION (GDTRANSACTION_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update GDTRANSACTION set " + FIELDS.replace(",", " = ?,") + " = ? where GDTRANSACTION_ID = ?";
		LOAD = "select " + FIELDS + " from GDTRANSACTION where GDTRANSACTION_ID = ?";
		REMOVE = "delete from GDTRANSACTION where GDTRANSACTION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, GDTransaction po, long sysUserID) throws Exception {
		// The ID comes from getTableNextID and is given to the object only after the insert
		// succeeds.
		long id = getTableNextID(Transaction.getConnection(), "GDTRANSACTION");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GDTransaction po, long sysUserID) throws Exception {
		// bindFields fills placeholders 1 to 20 and returns 21, the position of the ID in the
		// where clause. If no row matches, the same SQLException is raised as for a failed load.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, GDTransaction po) throws SQLException {
		stmt.setString(i++, po.getAdminNr());
		stmt.setObject(i++, DbUtils.idOf(po.getBusinessUnit()));
		stmt.setObject(i++, DbUtils.idOf(po.getCustomer()));
		stmt.setObject(i++, DbUtils.idOf(po.getStatus()));
		stmt.setString(i++, po.getGarmentDispenserCode());
		stmt.setInt(i++, po.getGdTransactionType());
		stmt.setString(i++, po.getPrimaryID());
		stmt.setString(i++, po.getSecondaryID());
		stmt.setString(i++, po.getProductCode());
		stmt.setString(i++, po.getSizeCode());
		stmt.setString(i++, po.getWearerName());
		stmt.setString(i++, po.getCostCenterCode());
		stmt.setInt(i++, po.getChangesPerWeek());
		stmt.setInt(i++, po.getCredit());
		stmt.setInt(i++, po.getNumberOfWashings());
		// The three flags are stored as 'Y' or 'N' and read back as true only for 'Y'.
		stmt.setString(i++, po.isCustomerOwned() ? "Y" : "N");
		stmt.setString(i++, po.isDummyForPool() ? "Y" : "N");
		stmt.setString(i++, po.isPersonalizedItem() ? "Y" : "N");
		stmt.setTimestamp(i++, po.getCreationDate());
		// LASTISSUEDATE is bound as a java.sql.Date built from the same milliseconds, or as null
		// when there is none; CREATIONDATE goes in as the Timestamp itself.
		stmt.setObject(i++, po.getLastIssueDate() == null ? null : new java.sql.Date(po.getLastIssueDate().getTime()));
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GDTransaction po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setAdminNr(rs.getString(1));
			// References are null-checked with getObject because getLong would give 0 for NULL;
			// the objects built here carry only the ID.
			po.setBusinessUnit(rs.getObject(2) == null ? null : new BusinessUnit(rs.getLong(2)));
			po.setCustomer(rs.getObject(3) == null ? null : new Customer(rs.getLong(3)));
			po.setStatus(rs.getObject(4) == null ? null : new Status(rs.getLong(4)));
			po.setGarmentDispenserCode(rs.getString(5));
			po.setGdTransactionType(rs.getInt(6));
			po.setPrimaryID(rs.getString(7));
			po.setSecondaryID(rs.getString(8));
			po.setProductCode(rs.getString(9));
			po.setSizeCode(rs.getString(10));
			po.setWearerName(rs.getString(11));
			po.setCostCenterCode(rs.getString(12));
			po.setChangesPerWeek(rs.getInt(13));
			po.setCredit(rs.getInt(14));
			po.setNumberOfWashings(rs.getInt(15));
			po.setCustomerOwned("Y".equals(rs.getString(16)));
			po.setDummyForPool("Y".equals(rs.getString(17)));
			po.setPersonalizedItem("Y".equals(rs.getString(18)));
			po.setCreationDate(rs.getTimestamp(19));
			// The creation date comes back as a Timestamp and the last issue date as a
			// java.sql.Date.
			po.setLastIssueDate(rs.getDate(20));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<GDTransaction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Returns every transaction of every customer in ID order, with one query per row.
		return load(DbUtils.queryLongs("select GDTRANSACTION_ID from GDTRANSACTION order by GDTRANSACTION_ID"));
	}

	private List<GDTransaction> load(List<Long> ids) throws ServerArchipelException {
		List<GDTransaction> result = new ArrayList<>();
		for (long id : ids) {
			GDTransaction po = new GDTransaction(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	/** A transaction sending the delivery note to the garment dispenser of its delivery point (into its general pool, when it has one). */
	public void createGDTransactionSendToGD(PackingNote pn, GarmentDispenser gd, int interfaceI, boolean isGeneralPool) throws ServerArchipelException {
		GDTransaction gdt = new GDTransaction();
		// The note number becomes the admin number as text; for example, note 1234 gives "1234".
		gdt.setAdminNr(String.valueOf(pn.getNoteNumber()));
		// The business unit is the note's process unit, and the transaction type is the interface
		// number passed in.
		gdt.setBusinessUnit(pn.getProcessBU());
		gdt.setCustomer(pn.getCustomer());
		gdt.setGarmentDispenserCode(gd.getCode());
		gdt.setGdTransactionType(interfaceI);
		// The dummy-for-pool flag records whether the dispenser is a general pool. Status,
		// product, size, wearer and the counters are left unset.
		gdt.setDummyForPool(isGeneralPool);
		gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
		// The row is inserted through the delegate's create, and the new transaction is not handed
		// back to the caller.
		create(gdt);
	}

	public void deleteAllGDTransactions(long customerID) throws ServerArchipelException {
		// Removes every transaction of the customer in one statement, whatever its status or type.
		DbUtils.update("delete from GDTRANSACTION where CUSTOMER_ID = ?", customerID);
	}
}
