/*
 * Maps scan records of unique residential items to and from RESIDENTIALITEMSCAN and answers the
 * scan queries the plant needs. create, store and loadInfo fill and run statements built from the
 * SQL the constructor sets, binding or reading the same 26 columns in one fixed order. read and
 * the private query helper share that order, so every select here lists the columns as LOAD does.
 * Linked objects are kept by ID only and come back as ID-only instances.
 * processCreateResidentialInscan turns pending in-scan requests into scan rows, and the other
 * methods read scan history per item, delivery note or client.
 */
package obvatia.dal.pwb;

import obvatia.bl.garment.Stay;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.bl.pwb.UniqueResidentialItem;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.util.List;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.pwb.ResidentialItemScan;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.pwb.DTOResidentialItemScan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/** Persistence for RESIDENTIALITEMSCAN. */
@Repository
public class PDResidentialItemScan extends PersistenceDelegate<ResidentialItemScan> {

	public PDResidentialItemScan() {
		// The 26 placeholders line up one-to-one with the listed columns, and create binds in
		// exactly this order. Adding a column means changing the list, the count and both bind
		// calls together.
		CREATE = "insert into RESIDENTIALITEMSCAN (RESIDENTIALITEMSCAN_ID, SCANTIMESTAMP, UNIQUERESIDENTIALITEM_ID, BUSINESSUNIT_ID, PRIMARYID, CUSTOMER_ID, CLIENT_ID, DEPARTMENTROOM_ID, STATUS_ID, STAY_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SCANSTATION, ROUTE_ID, YEAR, WEEK, DAYNO, EMPLOYEENUMBER, TRANSACTIONTYPE_ID, BATCH_ID, BATCHNUMBER, CLIENTDELIVERYNOTENUMBER, CLIENTDELIVERYNOTELINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(26) + ")";
		// The ID is the last placeholder, after the 25 updated columns, which is why store binds
		// po.getID() at the end.
		STORE = "update RESIDENTIALITEMSCAN set SCANTIMESTAMP = ?, UNIQUERESIDENTIALITEM_ID = ?, BUSINESSUNIT_ID = ?, PRIMARYID = ?, CUSTOMER_ID = ?, CLIENT_ID = ?, DEPARTMENTROOM_ID = ?, STATUS_ID = ?, STAY_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, SCANSTATION = ?, ROUTE_ID = ?, YEAR = ?, WEEK = ?, DAYNO = ?, EMPLOYEENUMBER = ?, TRANSACTIONTYPE_ID = ?, BATCH_ID = ?, BATCHNUMBER = ?, CLIENTDELIVERYNOTENUMBER = ?, CLIENTDELIVERYNOTELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RESIDENTIALITEMSCAN_ID = ?";
		// Column positions here are the indexes read uses. getResidentialItemScansForClient reuses
		// this text by replacing its where clause, so that clause must stay exactly as written.
		LOAD = "select RESIDENTIALITEMSCAN_ID, SCANTIMESTAMP, UNIQUERESIDENTIALITEM_ID, BUSINESSUNIT_ID, PRIMARYID, CUSTOMER_ID, CLIENT_ID, DEPARTMENTROOM_ID, STATUS_ID, STAY_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SCANSTATION, ROUTE_ID, YEAR, WEEK, DAYNO, EMPLOYEENUMBER, TRANSACTIONTYPE_ID, BATCH_ID, BATCHNUMBER, CLIENTDELIVERYNOTENUMBER, CLIENTDELIVERYNOTELINE_ID, SYSTEMUSER_ID, TIMESTAMP from RESIDENTIALITEMSCAN where RESIDENTIALITEMSCAN_ID = ?";
		REMOVE = "delete from RESIDENTIALITEMSCAN where RESIDENTIALITEMSCAN_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ResidentialItemScan po, long sysUserID) throws Exception {
		// The key comes from the table's next ID on the current transaction's connection. It is
		// set on po before binding, so the caller's object carries its ID once the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "RESIDENTIALITEMSCAN");
		po.setID(id);
		// Each linked object is stored as its ID, or as SQL NULL when it is absent. SYSTEMUSER_ID
		// and TIMESTAMP come from the caller's sysUserID and the current time, not from po.
		DbUtils.bind(stmt, id,
			po.getScanTimestamp(),
			po.getUniqueResidentialItem() != null ? (Object) po.getUniqueResidentialItem().getID() : null,
			po.getBusinessUnit() != null ? (Object) po.getBusinessUnit().getID() : null,
			po.getPrimaryID(),
			po.getCustomer() != null ? (Object) po.getCustomer().getID() : null,
			po.getClient() != null ? (Object) po.getClient().getID() : null,
			po.getDepartmentRoom() != null ? (Object) po.getDepartmentRoom().getID() : null,
			po.getStatus() != null ? (Object) po.getStatus().getID() : null,
			po.getStay() != null ? (Object) po.getStay().getID() : null,
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			po.getSizeDefinition() != null ? (Object) po.getSizeDefinition().getID() : null,
			po.getFinishingMethod() != null ? (Object) po.getFinishingMethod().getID() : null,
			po.getScanStation(),
			po.getRoute() != null ? (Object) po.getRoute().getID() : null,
			po.getYear(),
			po.getWeek(),
			po.getDayNo(),
			po.getEmployeeNumber(),
			po.getTransactionType() != null ? (Object) po.getTransactionType().getID() : null,
			po.getBatch() != null ? (Object) po.getBatch().getID() : null,
			po.getBatchNumber(),
			po.getClientDeliveryNoteNumber(),
			po.getClientDeliveryNoteLine() != null ? (Object) po.getClientDeliveryNoteLine().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()));
		// Unlike store, the update count is not checked here.
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ResidentialItemScan po, long sysUserID) throws Exception {
		// Same values and order as create without the leading ID, which goes last for the where
		// clause. The stored timestamp is reset to now on every store.
		DbUtils.bind(stmt,
			po.getScanTimestamp(),
			po.getUniqueResidentialItem() != null ? (Object) po.getUniqueResidentialItem().getID() : null,
			po.getBusinessUnit() != null ? (Object) po.getBusinessUnit().getID() : null,
			po.getPrimaryID(),
			po.getCustomer() != null ? (Object) po.getCustomer().getID() : null,
			po.getClient() != null ? (Object) po.getClient().getID() : null,
			po.getDepartmentRoom() != null ? (Object) po.getDepartmentRoom().getID() : null,
			po.getStatus() != null ? (Object) po.getStatus().getID() : null,
			po.getStay() != null ? (Object) po.getStay().getID() : null,
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			po.getSizeDefinition() != null ? (Object) po.getSizeDefinition().getID() : null,
			po.getFinishingMethod() != null ? (Object) po.getFinishingMethod().getID() : null,
			po.getScanStation(),
			po.getRoute() != null ? (Object) po.getRoute().getID() : null,
			po.getYear(),
			po.getWeek(),
			po.getDayNo(),
			po.getEmployeeNumber(),
			po.getTransactionType() != null ? (Object) po.getTransactionType().getID() : null,
			po.getBatch() != null ? (Object) po.getBatch().getID() : null,
			po.getBatchNumber(),
			po.getClientDeliveryNoteNumber(),
			po.getClientDeliveryNoteLine() != null ? (Object) po.getClientDeliveryNoteLine().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// No updated row means no scan with this ID exists, and this is reported as an
		// SQLException instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ResidentialItemScan po) throws Exception {
		// Only the key is bound, so po must already carry the ID of the row to load.
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row raises an SQLException, so po is never left partly filled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			// Only the result set is closed here; the statement came from the caller.
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads columns 2 to 26 by position. Column 1, the ID, is already in po: the caller of
	 * loadInfo set it, or query passed it to the constructor.
	 */
	private static void read(ResultSet rs, ResidentialItemScan po) throws SQLException {
		po.setScanTimestamp(rs.getTimestamp(2));
		// getObject detects SQL NULL before getLong is called, since getLong would turn NULL into
		// 0. A non-null ID becomes an ID-only instance, not a loaded object.
		po.setUniqueResidentialItem(rs.getObject(3) != null ? new UniqueResidentialItem(rs.getLong(3)) : null);
		po.setBusinessUnit(rs.getObject(4) != null ? new BusinessUnit(rs.getLong(4)) : null);
		po.setPrimaryID(rs.getString(5));
		po.setCustomer(rs.getObject(6) != null ? new Customer(rs.getLong(6)) : null);
		po.setClient(rs.getObject(7) != null ? new Client(rs.getLong(7)) : null);
		po.setDepartmentRoom(rs.getObject(8) != null ? new DepartmentRoom(rs.getLong(8)) : null);
		po.setStatus(rs.getObject(9) != null ? new Status(rs.getLong(9)) : null);
		po.setStay(rs.getObject(10) != null ? new Stay(rs.getLong(10)) : null);
		po.setProduct(rs.getObject(11) != null ? new Product(rs.getLong(11)) : null);
		po.setSizeDefinition(rs.getObject(12) != null ? new SizeDefinition(rs.getLong(12)) : null);
		po.setFinishingMethod(rs.getObject(13) != null ? new FinishingMethod(rs.getLong(13)) : null);
		po.setScanStation(rs.getString(14));
		po.setRoute(rs.getObject(15) != null ? new Route(rs.getLong(15)) : null);
		// Year, week, day number and employee number are read as primitives, so NULL comes back as
		// 0.
		po.setYear(rs.getInt(16));
		po.setWeek(rs.getInt(17));
		po.setDayNo(rs.getInt(18));
		po.setEmployeeNumber(rs.getLong(19));
		po.setTransactionType(rs.getObject(20) != null ? new TransactionType(rs.getLong(20)) : null);
		po.setBatch(rs.getObject(21) != null ? new Batch(rs.getLong(21)) : null);
		// Batch number and delivery note number stay null when the column is NULL, unlike the
		// primitive fields above.
		po.setBatchNumber(rs.getObject(22) != null ? Long.valueOf(rs.getLong(22)) : null);
		po.setClientDeliveryNoteNumber(rs.getObject(23) != null ? Long.valueOf(rs.getLong(23)) : null);
		po.setClientDeliveryNoteLine(rs.getObject(24) != null ? new ClientDeliveryNoteLine(rs.getLong(24)) : null);
		po.setSystemUserID(rs.getLong(25));
		po.setTimestamp(rs.getTimestamp(26));
	}

	@Override
	public List<ResidentialItemScan> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With no criteria, or criteria that give no where text, the select runs unfiltered. Rows
		// come in ID order.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select RESIDENTIALITEMSCAN_ID, SCANTIMESTAMP, UNIQUERESIDENTIALITEM_ID, BUSINESSUNIT_ID, PRIMARYID, CUSTOMER_ID, CLIENT_ID, DEPARTMENTROOM_ID, STATUS_ID, STAY_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SCANSTATION, ROUTE_ID, YEAR, WEEK, DAYNO, EMPLOYEENUMBER, TRANSACTIONTYPE_ID, BATCH_ID, BATCHNUMBER, CLIENTDELIVERYNOTENUMBER, CLIENTDELIVERYNOTELINE_ID, SYSTEMUSER_ID, TIMESTAMP from RESIDENTIALITEMSCAN" + (where != null ? " where " + where : "") + " order by RESIDENTIALITEMSCAN_ID", sc);
	}

	/** The rows of a select of all columns of RESIDENTIALITEMSCAN (in the order of LOAD), the criteria bound when given. */
	private List<ResidentialItemScan> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ResidentialItemScan> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit params take placeholders 1 to n, and the criteria variables start at n + 1.
			// Any SQL passed here must therefore put its own placeholders before the criteria
			// text. For example, a client query binds the client ID at 1 and the criteria from 2.
			DbUtils.bind(stmt, params);
			// This test must match how the caller decided to append the where text; otherwise the
			// placeholders and the bound values no longer line up.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID is read here because read starts at column 2.
				ResidentialItemScan po = new ResidentialItemScan(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer; the finally block closes the result set and
			// statement either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}



	public void processCreateResidentialInscan(PlantProcess plantprocess) throws ServerArchipelException {
		// The plant process turns the in-scans registered by the plant's workstations (table RESIDENTIALINSCANREQUEST) into
		// scans of transaction type 34, and marks the requests done.
		for (Object[] row : DbUtils.queryRows("select R.RESIDENTIALINSCANREQUEST_ID, R.UNIQUERESIDENTIALITEM_ID, R.SCANTIMESTAMP, R.SCANSTATION from RESIDENTIALINSCANREQUEST R "
				+ "join UNIQUERESIDENTIALITEM URI on URI.UNIQUERESIDENTIALITEM_ID = R.UNIQUERESIDENTIALITEM_ID join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = URI.BUSINESSUNIT_ID "
				+ "where R.PROCESSED = 'N' and BU.PLANT_ID = ? order by R.SCANTIMESTAMP", plantprocess.getPlant().getID())) {
			// Requests are handled oldest scan first across the plant, which is reached through
			// the item's business unit. Only requests still marked 'N' are picked up, so a later
			// run skips those already done.
			ResidentialItemScan ris = new ResidentialItemScan();
			// The row holds request ID, item ID, scan time and station at indexes 0 to 3. Only
			// item, time, station and transaction type are set; every other scan field stays null.
			ris.setUniqueResidentialItem(new UniqueResidentialItem(((Number) row[1]).longValue()));
			ris.setScanTimestamp((Timestamp) row[2]);
			ris.setScanStation((String) row[3]);
			ris.setTransactionType(new TransactionType(34L));
			create(ris);
			// Because requests come oldest first, an item with several pending requests ends with
			// the latest one's time. For example, requests at t1 < t2 leave LASTINSCANDATE at t2.
			DbUtils.update("update UNIQUERESIDENTIALITEM set LASTINSCANDATE = ? where UNIQUERESIDENTIALITEM_ID = ?", row[2], row[1]);
			// Marking the request 'Y' after its scan row and item update keeps the PROCESSED = 'N'
			// filter from selecting it again.
			DbUtils.update("update RESIDENTIALINSCANREQUEST set PROCESSED = 'Y' where RESIDENTIALINSCANREQUEST_ID = ?", row[0]);
		}
	}

	public List<DTOResidentialItemScan> getScansForUniqueItem(long residentialItemID, long languageID) throws ServerArchipelException {
		List<DTOResidentialItemScan> result = new ArrayList<>();
		// Scans of the item come newest first. The transaction type shows its description in the
		// given language, or its numeric ID as text when no description row exists. The client
		// name is null for scans without a client because of the outer join.
		for (Object[] row : DbUtils.queryRows("select S.RESIDENTIALITEMSCAN_ID, S.SCANTIMESTAMP, S.SCANSTATION, coalesce(TD.DESCRIPTION, cast(S.TRANSACTIONTYPE_ID as varchar(20))), "
				+ "C.NAME, S.BATCHNUMBER, S.CLIENTDELIVERYNOTENUMBER from RESIDENTIALITEMSCAN S left outer join CLIENT C on C.CLIENT_ID = S.CLIENT_ID "
				+ "left outer join TRANSACTIONTYPE_DESC TD on TD.TRANSACTIONTYPE_ID = S.TRANSACTIONTYPE_ID and TD.LANGUAGE_ID = ? "
				+ "where S.UNIQUERESIDENTIALITEM_ID = ? order by S.SCANTIMESTAMP desc", languageID, residentialItemID)) {
			// A NULL batch number or delivery note number becomes 0, so 0 stands for none in the
			// DTO.
			result.add(new DTOResidentialItemScan(((Number) row[0]).longValue(), (java.util.Date) row[1], (String) row[2], (String) row[3], (String) row[4],
					row[5] == null ? 0 : ((Number) row[5]).longValue(), row[6] == null ? 0 : ((Number) row[6]).longValue()));
		}
		return result;
	}

	public List<String> getOutscanWorkstationsCodes(long clientDelNoteID) throws ServerArchipelException {
		// The scan stations that scanned items out on the note's lines.
		List<String> result = new ArrayList<>();
		// distinct and the not-null filter give each station once, sorted. Scans not linked to a
		// line of this note are left out.
		for (Object[] row : DbUtils.queryRows("select distinct S.SCANSTATION from RESIDENTIALITEMSCAN S join CLIENTDELIVERYNOTELINE L on L.CLIENTDELIVERYNOTELINE_ID = S.CLIENTDELIVERYNOTELINE_ID "
				+ "where L.CLIENTDELIVERYNOTE_ID = ? and S.SCANSTATION is not null order by S.SCANSTATION", clientDelNoteID)) {
			result.add((String) row[0]);
		}
		return result;
	}

	public List<ResidentialItemScan> getResidentialItemScansForClient(SelectionCriteria sc, long clientID) throws ServerArchipelException {
		// Criteria text, when present, is appended after the client condition, so the client ID
		// takes placeholder 1 and the criteria variables follow, as query binds them.
		String where = sc != null ? getSQLWhere(sc) : null;
		// Unlike getCollection, rows come newest scan first.
		return query(LOAD.replace("where RESIDENTIALITEMSCAN_ID = ?", "where CLIENT_ID = ?" + (where != null ? " and " + where : "") + " order by SCANTIMESTAMP desc"), sc, clientID);
	}
}
