/*
 * Reads and writes unique residential items in UNIQUERESIDENTIALITEM and answers the lookups that
 * scanning, batches, the web portal and the SI app make on them. The constructor sets the
 * statements whose parameter order create, store and loadInfo follow. The private read maps a row
 * the same way for loadInfo and for the private query. Items that carry a product are handed to
 * PDUniqueResidentialItemProduct on create. Collection reads always build
 * UniqueResidentialItemProduct objects so that product, size and finishing method can be attached.
 * The remaining methods are single queries or updates through DbUtils, many of which treat an ID
 * of 0 or less as "no filter" and give -1 or null when nothing matches.
 */
package obvatia.dal.pwb;

import java.util.Map;
import obvatia.bl.Main;
import java.util.LinkedHashMap;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.Stay;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.util.List;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.dto.si.SIUniqueResidentialItemDTO;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for UNIQUERESIDENTIALITEM. */
@Repository
public class PDUniqueResidentialItem extends PersistenceDelegate<UniqueResidentialItem> {

	/**
	 * The statements list the same twenty columns in one order. create and store bind their values
	 * in that order and read maps result columns by position from it, so a column added or moved
	 * here must change in all of them. The insert gets one placeholder per column from
	 * getParams(20).
	 */
	public PDUniqueResidentialItem() {
		CREATE = "insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, SECONDARYID, CLIENT_ID, BUSINESSUNIT_ID, STATUS_ID, LASTSTATUS_ID, STATUSCHANGEDATE, STAY_ID, LASTSTAY_ID, LASTSTAYDATE, LASTINSCANDATE, LASTOUTSCANDATE, NUMBEROFWASHES, NUMBEROFREWASHES, PRICE, DEPROOMNUMBER, REMARK, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(20) + ")";
		STORE = "update UNIQUERESIDENTIALITEM set PRIMARYID = ?, SECONDARYID = ?, CLIENT_ID = ?, BUSINESSUNIT_ID = ?, STATUS_ID = ?, LASTSTATUS_ID = ?, STATUSCHANGEDATE = ?, STAY_ID = ?, LASTSTAY_ID = ?, LASTSTAYDATE = ?, LASTINSCANDATE = ?, LASTOUTSCANDATE = ?, NUMBEROFWASHES = ?, NUMBEROFREWASHES = ?, PRICE = ?, DEPROOMNUMBER = ?, REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUERESIDENTIALITEM_ID = ?";
		LOAD = "select UNIQUERESIDENTIALITEM_ID, PRIMARYID, SECONDARYID, CLIENT_ID, BUSINESSUNIT_ID, STATUS_ID, LASTSTATUS_ID, STATUSCHANGEDATE, STAY_ID, LASTSTAY_ID, LASTSTAYDATE, LASTINSCANDATE, LASTOUTSCANDATE, NUMBEROFWASHES, NUMBEROFREWASHES, PRICE, DEPROOMNUMBER, REMARK, SYSTEMUSER_ID, TIMESTAMP from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?";
		REMOVE = "delete from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?";
	}

	/**
	 * An item whose product is set is passed to PDUniqueResidentialItemProduct.create, and that
	 * call's result is returned unchanged as the ID. An item without a product, or a plain
	 * UniqueResidentialItem, goes through the base create with this class's CREATE.
	 */
	@Override
	public long create(UniqueResidentialItem po) throws ServerArchipelException {
		// an item with a product gets its product part (UNIQUERESIDENTIALITEMPRODUCT) too
		if (po instanceof UniqueResidentialItemProduct && ((UniqueResidentialItemProduct) po).getProduct() != null) {
			return Main.getBean(PDUniqueResidentialItemProduct.class).create((UniqueResidentialItemProduct) po);
		}
		return super.create(po);
	}

	@Override
	public long create(PreparedStatement stmt, UniqueResidentialItem po, long sysUserID) throws Exception {
		// The key is fetched from the transaction's connection before the insert; the database
		// does not generate it during the insert.
		long id = getTableNextID(Transaction.getConnection(), "UNIQUERESIDENTIALITEM");
		// The ID is set before binding, so the caller's object carries the new key as well as the
		// return value.
		po.setID(id);
		// Values follow CREATE's column order. The ID comes first, then each related object as its
		// ID or null when unset, the counters, price, room and remark. The acting user and the
		// current time go last, into SYSTEMUSER_ID and TIMESTAMP.
		DbUtils.bind(stmt, id,
			po.getPrimaryid(),
			po.getSecondaryid(),
			po.getClient() != null ? (Object) po.getClient().getID() : null,
			po.getBusinessunit() != null ? (Object) po.getBusinessunit().getID() : null,
			po.getStatus() != null ? (Object) po.getStatus().getID() : null,
			po.getLastStatus() != null ? (Object) po.getLastStatus().getID() : null,
			po.getStatusChangeDate(),
			po.getStay() != null ? (Object) po.getStay().getID() : null,
			po.getLastStay() != null ? (Object) po.getLastStay().getID() : null,
			po.getLastStayDate(),
			po.getLastInScanDate(),
			po.getLastOutScanDate(),
			po.getNumberOfWashes(),
			po.getNumberOfRewashes(),
			po.getPrice(),
			po.getDepRoomNumber(),
			po.getRemark(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueResidentialItem po, long sysUserID) throws Exception {
		// The order matches create without the leading ID. The item's ID is bound last because it
		// fills the WHERE placeholder of STORE. TIMESTAMP always becomes the current time,
		// whatever the object holds.
		DbUtils.bind(stmt,
			po.getPrimaryid(),
			po.getSecondaryid(),
			po.getClient() != null ? (Object) po.getClient().getID() : null,
			po.getBusinessunit() != null ? (Object) po.getBusinessunit().getID() : null,
			po.getStatus() != null ? (Object) po.getStatus().getID() : null,
			po.getLastStatus() != null ? (Object) po.getLastStatus().getID() : null,
			po.getStatusChangeDate(),
			po.getStay() != null ? (Object) po.getStay().getID() : null,
			po.getLastStay() != null ? (Object) po.getLastStay().getID() : null,
			po.getLastStayDate(),
			po.getLastInScanDate(),
			po.getLastOutScanDate(),
			po.getNumberOfWashes(),
			po.getNumberOfRewashes(),
			po.getPrice(),
			po.getDepRoomNumber(),
			po.getRemark(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// An update that touches no row means the item is gone. This is reported as an
		// SQLException with vendor code 1403, the same code loadInfo throws for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueResidentialItem po) throws Exception {
		// LOAD has a single placeholder, so the object must already carry the ID of the item to
		// load.
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// read starts at column 2 because column 1 is the ID the object already has.
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
		// The related lookups run after the item's result set is closed. Each one fills only a
		// stub that read left set, so an unset stay, status or client skips its lookup.
		if (po.getStay() != null) {
			// the stay with its descriptions (a list of items shows it in the session's language)
			DescriptionObjectPDHelper stayDescriptions = new DescriptionObjectPDHelper();
			stayDescriptions.initialize("STAY_DESC");
			po.getStay().setAllDescriptions(stayDescriptions.loadDescriptions(po.getStay().getID()));
		}
		if (po.getStatus() != null) {
			// the status with its code (an item in status 20 goes into circulation when it gets its product)
			for (Object[] r : DbUtils.queryRows("select CODE from STATUS where STATUS_ID = ?", po.getStatus().getID())) {
				// When no STATUS row matches, the code stays as it was.
				po.getStatus().setCode((String) r[0]);
			}
		}
		if (po.getClient() != null) {
			// the client's type (a resident's items move with other rules), name, number and customer (its number and currency)
			for (Object[] r : DbUtils.queryRows("select C.CLIENTTYPE, C.NAME, C.CLIENTNUMBER, C.CUSTOMER_ID, CU.CUSTOMERNUMBER, CU.CURRENCY_ID, CUR.CODE from CLIENT C "
					+ "left outer join CUSTOMER CU on CU.CUSTOMER_ID = C.CUSTOMER_ID left outer join CURRENCY CUR on CUR.CURRENCY_ID = CU.CURRENCY_ID where C.CLIENT_ID = ?", po.getClient().getID())) {
				// CLIENTTYPE goes through DbUtils.asLong and is then narrowed to int.
				po.getClient().setClientType((int) DbUtils.asLong(r[0]));
				po.getClient().setName((String) r[1]);
				po.getClient().setClientNumber(DbUtils.asLong(r[2]));
				// The left joins keep the client's row when it has no customer. In that case the
				// customer is null and the customer number and currency are not touched.
				po.getClient().setCustomer(r[3] == null ? null : new Customer(DbUtils.asLong(r[3])));
				if (r[3] != null) {
					po.getClient().getCustomer().setNumber(DbUtils.asLong(r[4]));
					// A customer without a currency gets a null currency. Otherwise the currency
					// is built from its ID and code, with 0 for the other two constructor
					// arguments.
					po.getClient().getCustomer().setCurrency(r[5] == null ? null : new Currency(DbUtils.asLong(r[5]), (String) r[6], 0, 0));
				}
			}
		}
	}

	/**
	 * Maps result columns 2 to 20, in the order of LOAD, onto the item; the ID in column 1 is left
	 * to the caller. Related objects become ID-only stubs (Client, BusinessUnit, Status, Stay)
	 * whose details the callers fill in.
	 */
	private static void read(ResultSet rs, UniqueResidentialItem po) throws SQLException {
		po.setPrimaryid(rs.getString(2));
		po.setSecondaryid(rs.getString(3));
		// getObject is checked first because getLong returns 0 for SQL NULL. Without the check a
		// missing client would become a stub with ID 0 instead of null. The same check guards
		// every foreign key below.
		po.setClient(rs.getObject(4) != null ? new Client(rs.getLong(4)) : null);
		po.setBusinessunit(rs.getObject(5) != null ? new BusinessUnit(rs.getLong(5)) : null);
		po.setStatus(rs.getObject(6) != null ? new Status(rs.getLong(6)) : null);
		po.setLastStatus(rs.getObject(7) != null ? new Status(rs.getLong(7)) : null);
		po.setStatusChangeDate(rs.getTimestamp(8));
		po.setStay(rs.getObject(9) != null ? new Stay(rs.getLong(9)) : null);
		po.setLastStay(rs.getObject(10) != null ? new Stay(rs.getLong(10)) : null);
		po.setLastStayDate(rs.getTimestamp(11));
		po.setLastInScanDate(rs.getTimestamp(12));
		po.setLastOutScanDate(rs.getTimestamp(13));
		// The counters and price have no null check: a NULL value reads as 0 through getInt and
		// getDouble, while a NULL date reads as null.
		po.setNumberOfWashes(rs.getInt(14));
		po.setNumberOfRewashes(rs.getInt(15));
		po.setPrice(rs.getDouble(16));
		po.setDepRoomNumber(rs.getString(17));
		po.setRemark(rs.getString(18));
		po.setSystemUserID(rs.getLong(19));
		po.setTimestamp(rs.getTimestamp(20));
	}

	/**
	 * Translates property names used by selection criteria into column names. Only client and
	 * status are known; any other property gives null.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "client": return "CLIENT_ID";
			case "status": return "STATUS_ID";
			default: return null;
		}
	}

	/**
	 * Without criteria every item is returned. With criteria, the WHERE text comes from
	 * getSQLWhere and its values are bound inside query. Rows come back in ID order.
	 */
	@Override
	public List<UniqueResidentialItem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select UNIQUERESIDENTIALITEM_ID, PRIMARYID, SECONDARYID, CLIENT_ID, BUSINESSUNIT_ID, STATUS_ID, LASTSTATUS_ID, STATUSCHANGEDATE, STAY_ID, LASTSTAY_ID, LASTSTAYDATE, LASTINSCANDATE, LASTOUTSCANDATE, NUMBEROFWASHES, NUMBEROFREWASHES, PRICE, DEPROOMNUMBER, REMARK, SYSTEMUSER_ID, TIMESTAMP from UNIQUERESIDENTIALITEM" + (where != null ? " where " + where : "") + " order by UNIQUERESIDENTIALITEM_ID", sc);
	}

	/** The rows of a select of all columns of UNIQUERESIDENTIALITEM (in the order of LOAD), the criteria bound when given. */
	private List<UniqueResidentialItem> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<UniqueResidentialItem> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Positional params take the first placeholders, so the criteria values start right
			// after them. With two params they bind from index 3; with none, as getCollection
			// passes, from index 1. The criteria are bound only when they produced WHERE text,
			// which matches how getCollection built the SQL.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Every row becomes a UniqueResidentialItemProduct, even for an item with no
				// product part. This keeps the cast below valid and lets product, size and
				// finishing method be attached.
				UniqueResidentialItem po = new UniqueResidentialItemProduct(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
			// the readers take each item as a UniqueResidentialItemProduct with its client (customer), stay descriptions,
			// status code and product, size and finishing method with their codes
			for (UniqueResidentialItem po : result) {
				// Details are fetched only after the main result set has been read completely.
				// loadInfo(po) and the lookup below then run once for each item.
				loadInfo(po);
				UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) po;
				// Every join from the item's row is a left outer join, so one row comes back even
				// when the item has no status or product part; the null checks below then leave
				// those fields unset. The product part is found by the item's own ID in
				// UNIQUERESIDENTIALITEMPRODUCT_ID.
				for (Object[] r : DbUtils.queryRows("select S.CODE, URIP.PRODUCT_ID, P.CODE, URIP.SIZEDEFINITION_ID, SD.CODE, URIP.FINISHINGMETHOD_ID, FM.CODE from UNIQUERESIDENTIALITEM URI "
						+ "left outer join STATUS S on S.STATUS_ID = URI.STATUS_ID left outer join UNIQUERESIDENTIALITEMPRODUCT URIP on URIP.UNIQUERESIDENTIALITEMPRODUCT_ID = URI.UNIQUERESIDENTIALITEM_ID "
						+ "left outer join PRODUCT P on P.PRODUCT_ID = URIP.PRODUCT_ID left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = URIP.SIZEDEFINITION_ID "
						+ "left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = URIP.FINISHINGMETHOD_ID where URI.UNIQUERESIDENTIALITEM_ID = ?", po.getID())) {
					// The status code is written only onto an existing Status stub; an item
					// without a status keeps a null status.
					if (po.getStatus() != null) {
						po.getStatus().setCode((String) r[0]);
					}
					if (r[1] != null) {
						urip.setProduct(new Product(DbUtils.asLong(r[1])));
						urip.getProduct().setCode((String) r[2]);
					}
					if (r[3] != null) {
						urip.setSizeDefinition(new SizeDefinition(DbUtils.asLong(r[3])));
						urip.getSizeDefinition().setCode((String) r[4]);
					}
					if (r[5] != null) {
						urip.setFinishingMethod(new FinishingMethod(DbUtils.asLong(r[5])));
						urip.getFinishingMethod().setCode((String) r[6]);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including one from loadInfo or the per-item lookup, goes to
			// ExceptionHandlerServer.handle. The statement and result set are closed either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}



	/**
	 * DEPROOMNUMBER comes from the client's resident rooms: the highest room number when there are
	 * several, and null when the client has no CLIENTRESIDENT row. businessUnitID is bound twice
	 * for the case expression, so 0 keeps the current business unit just as -1 does.
	 */
	public void moveToClient(long clientID, long businessUnitID, UniqueResidentialItem uniqueResidentialItem, boolean resetStatus) throws ServerArchipelException {
		// The item goes to the client (and its room number); with resetStatus its status and last status change date are reset
		// to "in circulation" (UR 10). businessUnitID is the business unit to move to (-1: keep it).
		DbUtils.update("update UNIQUERESIDENTIALITEM set CLIENT_ID = ?, DEPROOMNUMBER = (select max(DR.ROOMNUMBER) from CLIENTRESIDENT CR "
				+ "join DEPARTMENTROOM DR on DR.DEPARTMENTROOM_ID = CR.DEPARTMENTROOM_ID where CR.CLIENT_ID = ?), "
				+ "BUSINESSUNIT_ID = case when ? > 0 then ? else BUSINESSUNIT_ID end where UNIQUERESIDENTIALITEM_ID = ?",
				clientID, clientID, businessUnitID, businessUnitID, uniqueResidentialItem.getID());
		// The status reset is a second update on the same item, issued only after the move.
		if (resetStatus) {
			// LASTSTATUS_ID = STATUS_ID reads the status from before this update, since SQL
			// evaluates every SET expression against the old row. The new status is the lowest
			// STATUS_ID matching the type and code, or null when none matches.
			DbUtils.update("update UNIQUERESIDENTIALITEM set LASTSTATUS_ID = STATUS_ID, STATUS_ID = (select min(STATUS_ID) from STATUS where STATUSTYPE = ? and CODE = ?), "
					+ "STATUSCHANGEDATE = ? where UNIQUERESIDENTIALITEM_ID = ?", "UR", "10",
					new Timestamp(System.currentTimeMillis()), uniqueResidentialItem.getID());
		}
	}

	/**
	 * Returns each product carried by some of the client's items once, ordered by code. The inner
	 * joins leave out items without a product part.
	 */
	public List<Product> getAllProductsPerClientForResidentialItems(long clientID) throws ServerArchipelException {
		List<Product> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select distinct P.PRODUCT_ID, P.CODE from UNIQUERESIDENTIALITEM URI join UNIQUERESIDENTIALITEMPRODUCT URIP "
				+ "on URIP.UNIQUERESIDENTIALITEMPRODUCT_ID = URI.UNIQUERESIDENTIALITEM_ID join PRODUCT P on P.PRODUCT_ID = URIP.PRODUCT_ID where URI.CLIENT_ID = ? order by P.CODE", clientID)) {
			Product p = new Product(((Number) row[0]).longValue());
			p.setCode((String) row[1]);
			result.add(p);
		}
		return result;
	}

	/**
	 * The inner joins leave out items without a finishing method. distinct returns each method
	 * once even when many items share it.
	 */
	public List<FinishingMethod> getAllFinishingMethods(long product_ID, long sizeDefinition_ID, long client_ID) throws ServerArchipelException {
		// The finishing methods that the client's items of the product and size have.
		List<FinishingMethod> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select distinct FM.FINISHINGMETHOD_ID, FM.CODE from UNIQUERESIDENTIALITEM URI join UNIQUERESIDENTIALITEMPRODUCT URIP "
				+ "on URIP.UNIQUERESIDENTIALITEMPRODUCT_ID = URI.UNIQUERESIDENTIALITEM_ID join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = URIP.FINISHINGMETHOD_ID "
				+ "where URIP.PRODUCT_ID = ? and URIP.SIZEDEFINITION_ID = ? and URI.CLIENT_ID = ? order by FM.CODE", product_ID, sizeDefinition_ID, client_ID)) {
			FinishingMethod fm = new FinishingMethod(((Number) row[0]).longValue());
			fm.setCode((String) row[1]);
			result.add(fm);
		}
		return result;
	}

	/**
	 * Searches all business units; the two-argument form can limit the search to the session's
	 * unit.
	 */
	public long getUniqueResidentialItemID(String idCodeStr) throws ServerArchipelException {
		return getUniqueResidentialItemID(idCodeStr, false);
	}

	/**
	 * min picks the lowest ID when the code matches several items, such as the primary ID of one
	 * item and the secondary ID of another. With checkBU, the session must have a current business
	 * unit.
	 */
	public long getUniqueResidentialItemID(String idCodeStr, boolean checkBU) throws ServerArchipelException {
		// The item with the primary or secondary ID code, or -1; with checkBU only an item of the session's business unit.
		if (checkBU) {
			return DbUtils.queryLong(-1, "select min(UNIQUERESIDENTIALITEM_ID) from UNIQUERESIDENTIALITEM where (PRIMARYID = ? or SECONDARYID = ?) and BUSINESSUNIT_ID = ?",
					idCodeStr, idCodeStr, getSession().getCurrentBusinessUnit().getID());
		}
		// The code is bound twice, once for each of the two columns.
		return DbUtils.queryLong(-1, "select min(UNIQUERESIDENTIALITEM_ID) from UNIQUERESIDENTIALITEM where PRIMARYID = ? or SECONDARYID = ?", idCodeStr, idCodeStr);
	}

	public void changeUniqueItemIDCode(long uniqueResidentialItemID, String newIDCode, boolean isPrimary) throws ServerArchipelException {
		// Only one of two fixed column names goes into the SQL text; the new code itself is bound
		// as a parameter.
		DbUtils.update("update UNIQUERESIDENTIALITEM set " + (isPrimary ? "PRIMARYID" : "SECONDARYID") + " = ? where UNIQUERESIDENTIALITEM_ID = ?", newIDCode,
				uniqueResidentialItemID);
	}

	public String getPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select " + (primary ? "PRIMARYID" : "SECONDARYID") + " from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?", id);
		// Gives null both when the item does not exist and when the chosen column is NULL.
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	/**
	 * Overwrites any existing secondary ID, the same as changeUniqueItemIDCode with isPrimary
	 * false.
	 */
	public void addSecondaryID(long uniqueResidentialItemID, String newIDCode) throws ServerArchipelException {
		DbUtils.update("update UNIQUERESIDENTIALITEM set SECONDARYID = ? where UNIQUERESIDENTIALITEM_ID = ?", newIDCode, uniqueResidentialItemID);
	}

	/**
	 * presortNumber is bound twice, so a value of 0 or less turns off the presort filter. A value
	 * of 0 counts the scans on every note of the batch; 3 counts only notes with PRESORTNUMBER 3.
	 * Each scan row joined through its in-scan line counts once.
	 */
	public int countItemsScannedInForBatch(long batchID, int presortNumber) throws ServerArchipelException {
		// The items scanned in on the batch's notes (of the presort, > 0).
		return (int) DbUtils.queryLong(0, "select count(*) from CLIENTDELIVERYNOTELINESCAN S join CLIENTDELIVERYNOTELINE L on L.CLIENTDELIVERYNOTELINE_ID = S.INSCANCLIENTDELIVERYNOTELINE_ID "
				+ "join CLIENTDELIVERYNOTE CDN on CDN.CLIENTDELIVERYNOTE_ID = L.CLIENTDELIVERYNOTE_ID where CDN.BATCH_ID = ? and (? <= 0 or CDN.PRESORTNUMBER = ?)",
				batchID, presortNumber, presortNumber);
	}

	public int existsURIForCustomerScreenOutscan(long customer_id, int mode) throws ServerArchipelException {
		// The number of the customer's items that the out-scan screen can show: mode 1 only those scanned in and not out yet.
		String sql = "select count(*) from UNIQUERESIDENTIALITEM URI join CLIENT C on C.CLIENT_ID = URI.CLIENT_ID where C.CUSTOMER_ID = ?";
		// Any mode other than 1 counts all the customer's items. With mode 1, an item counts when
		// it has an in-scan and either no out-scan or one older than that in-scan. In at 10:00 and
		// out at 09:00 is counted; in at 09:00 and out at 10:00 is not.
		if (mode == 1) {
			sql += " and URI.LASTINSCANDATE is not null and (URI.LASTOUTSCANDATE is null or URI.LASTOUTSCANDATE < URI.LASTINSCANDATE)";
		}
		return (int) DbUtils.queryLong(0, sql, customer_id);
	}

	public List<DTOUniqueResidentialItemWeb> getGarmentsPerClient(long clientID, boolean delayedProducts, WebLanguagesDTO languages) throws ServerArchipelException {
		// The client's items for the web portal; with delayedProducts only those scanned in and not out yet.
		List<DTOUniqueResidentialItemWeb> result = new ArrayList<>();
		// Uses the same in-but-not-out rule as existsURIForCustomerScreenOutscan mode 1. Items
		// come in primary ID order, and each one is loaded by its own
		// loadUniqueResidentialItemForWeb query.
		for (Long id : DbUtils.queryLongs("select UNIQUERESIDENTIALITEM_ID from UNIQUERESIDENTIALITEM where CLIENT_ID = ?"
				+ (delayedProducts ? " and LASTINSCANDATE is not null and (LASTOUTSCANDATE is null or LASTOUTSCANDATE < LASTINSCANDATE)" : "")
				+ " order by PRIMARYID", clientID)) {
			result.add(loadUniqueResidentialItemForWeb(id, languages));
		}
		return result;
	}

	public boolean clientHasInvoices(long clientID) throws ServerArchipelException {
		// An invoice header belongs to the client through CLIENTINVOICEHEADER, whose ID is stored
		// in INVOICEHEADER.INVOICEHEADERCLIENT_ID.
		return DbUtils.queryLong(0, "select count(*) from INVOICEHEADER IH, CLIENTINVOICEHEADER CIH where CIH.CLIENTINVOICEHEADER_ID = IH.INVOICEHEADERCLIENT_ID and CIH.CLIENT_ID = ?", clientID) > 0;
	}

	public List<InvoiceHeader> getClientInvoices(long clientID) throws ServerArchipelException {
		List<InvoiceHeader> result = new ArrayList<>();
		// Newest invoice date first. Each InvoiceHeader is built from its ID alone; no other field
		// is read here.
		for (Long id : DbUtils.queryLongs("select IH.INVOICEHEADER_ID from INVOICEHEADER IH, CLIENTINVOICEHEADER CIH where CIH.CLIENTINVOICEHEADER_ID = IH.INVOICEHEADERCLIENT_ID"
				+ " and CIH.CLIENT_ID = ? order by IH.INVOICEDATE desc", clientID)) {
			result.add(new InvoiceHeader(id));
		}
		return result;
	}

	public Client getClientInfoForUniqueResidentialItem(long uniqueResidentialItemId) throws ServerArchipelException {
		// The item's client, with its name, number and customer, or null.
		List<Object[]> rows = DbUtils.queryRows("select C.CLIENT_ID, C.NAME, C.CLIENTNUMBER, C.CUSTOMER_ID from UNIQUERESIDENTIALITEM URI join CLIENT C on C.CLIENT_ID = URI.CLIENT_ID "
				+ "where URI.UNIQUERESIDENTIALITEM_ID = ?", uniqueResidentialItemId);
		// Because of the inner join, the result is null both for an unknown item and for an item
		// without a client.
		if (rows.isEmpty()) {
			return null;
		}
		Object[] row = rows.get(0);
		Client client = new Client(((Number) row[0]).longValue());
		client.setName((String) row[1]);
		// A missing client number becomes 0 and a missing customer becomes null; the customer is
		// an ID-only stub.
		client.setClientNumber(row[2] == null ? 0 : ((Number) row[2]).longValue());
		client.setCustomer(row[3] == null ? null : new Customer(((Number) row[3]).longValue()));
		return client;
	}

	/**
	 * Each filter value is bound twice for the "? <= 0 or" pattern, so 0 or -1 turns that filter
	 * off. For example, clientID 5 with customerID -1 searches only client 5's items in the plant.
	 * The inner joins skip items without a business unit or client, and the lowest ID wins when
	 * several match.
	 */
	public long existsUniqueResidentialItemForIDcode(String idCode, long webUserPlantID, long clientID, boolean seqOne, long customerID, UniqueIdConfiguration foundConfiguration) throws ServerArchipelException {
		// The item with the primary ID code in the web user's plant (of the client when clientID > 0, of the customer when
		// customerID > 0); -1 when there is none. seqOne and the configuration only matter to the ID code's format.
		return DbUtils.queryLong(-1, "select min(URI.UNIQUERESIDENTIALITEM_ID) from UNIQUERESIDENTIALITEM URI join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = URI.BUSINESSUNIT_ID "
				+ "join CLIENT C on C.CLIENT_ID = URI.CLIENT_ID where URI.PRIMARYID = ? and BU.PLANT_ID = ? and (? <= 0 or C.CLIENT_ID = ?) and (? <= 0 or C.CUSTOMER_ID = ?)",
				idCode, webUserPlantID, clientID, clientID, customerID, customerID);
	}

	/**
	 * Same lookup on SECONDARYID, with the same filter rules and -1 when nothing matches.
	 */
	public long existsSecondaryUniqueResidentialItemForIDcode(String idCode, long webUserPlantID, long clientID, long customerID) throws ServerArchipelException {
		return DbUtils.queryLong(-1, "select min(URI.UNIQUERESIDENTIALITEM_ID) from UNIQUERESIDENTIALITEM URI join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = URI.BUSINESSUNIT_ID "
				+ "join CLIENT C on C.CLIENT_ID = URI.CLIENT_ID where URI.SECONDARYID = ? and BU.PLANT_ID = ? and (? <= 0 or C.CLIENT_ID = ?) and (? <= 0 or C.CUSTOMER_ID = ?)",
				idCode, webUserPlantID, clientID, clientID, customerID, customerID);
	}

	public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcode(String idCode, long customerID, boolean seqOne, long webUserPlantID) throws ServerArchipelException {
		// A clientID of -1 turns off the client filter, so only plant and customer limit the
		// search; no configuration is passed.
		long id = existsUniqueResidentialItemForIDcode(idCode, webUserPlantID, -1, seqOne, customerID, null);
		// When the lookup gives -1 the result is null, not a DTO. A found item is loaded without
		// languages.
		return id > 0 ? loadUniqueResidentialItemForWeb(id, null) : null;
	}

	public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcode(String idCode, long customerID, long webUserPlantID) throws ServerArchipelException {
		// Like the primary-ID overload: no client filter, and null when no item has this secondary
		// ID.
		long id = existsSecondaryUniqueResidentialItemForIDcode(idCode, webUserPlantID, -1, customerID);
		return id > 0 ? loadUniqueResidentialItemForWeb(id, null) : null;
	}

	public DTOUniqueResidentialItemWeb loadUniqueResidentialItemForWeb(long itemID, WebLanguagesDTO webLanguages) throws ServerArchipelException {
		// The item as the web portal shows it; descriptions are the codes (webLanguages may be null).
		List<Object[]> rows = DbUtils.queryRows("select URI.PRIMARYID, URI.LASTINSCANDATE, URI.LASTOUTSCANDATE, URI.NUMBEROFWASHES, URI.NUMBEROFREWASHES, URI.PRICE, "
				+ "URI.DEPROOMNUMBER, URI.REMARK, C.NAME, C.CLIENTNUMBER, P.CODE, SD.CODE, FM.CODE, URIP.ASSIGNDATE from UNIQUERESIDENTIALITEM URI "
				+ "left outer join CLIENT C on C.CLIENT_ID = URI.CLIENT_ID left outer join UNIQUERESIDENTIALITEMPRODUCT URIP on URIP.UNIQUERESIDENTIALITEMPRODUCT_ID = URI.UNIQUERESIDENTIALITEM_ID "
				+ "left outer join PRODUCT P on P.PRODUCT_ID = URIP.PRODUCT_ID left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = URIP.SIZEDEFINITION_ID "
				+ "left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = URIP.FINISHINGMETHOD_ID where URI.UNIQUERESIDENTIALITEM_ID = ?", itemID);
		// All joins are left outer joins, so an item without a client or product part still gives
		// a row. Only an unknown item ID gives null.
		if (rows.isEmpty()) {
			return null;
		}
		Object[] r = rows.get(0);
		DTOUniqueResidentialItemWeb dto = new DTOUniqueResidentialItemWeb(itemID);
		dto.setPrimaryID((String) r[0]);
		dto.setLastInScanDate((Timestamp) r[1]);
		dto.setLastOutScanDate((Timestamp) r[2]);
		// NULL numbers become 0 in the DTO instead of failing on the Number cast.
		dto.setNumberOfWashes(r[3] == null ? 0 : ((Number) r[3]).intValue());
		dto.setNumberOfRewashes(r[4] == null ? 0 : ((Number) r[4]).intValue());
		dto.setPrice(r[5] == null ? 0 : ((Number) r[5]).doubleValue());
		dto.setRoomNumber((String) r[6]);
		dto.setRemark((String) r[7]);
		dto.setClientName((String) r[8]);
		dto.setClientNumber(r[9] == null ? 0 : ((Number) r[9]).longValue());
		dto.setProductCode((String) r[10]);
		// The product code doubles as the product description; size and finishing method below are
		// likewise given their codes.
		dto.setProductDesc((String) r[10]);
		dto.setSizeDefinitionDesc((String) r[11]);
		dto.setFinishingMethodDesc((String) r[12]);
		// ASSIGNDATE belongs to the product part, so this column is NULL for an item without one.
		dto.setAssignDate(DbUtils.asDate(r[13]));
		return dto;
	}

	public List<DTOCustomerSpecialScansOnBatch> getAllResidentialSpecialScansForBatch(long batchID, boolean outscan) throws ServerArchipelException {
		// Per customer of the batch, the clients whose items have special scans still to do (on out-scan: done on in-scan);
		// each such client needs a box of its own.
		Map<Long, DTOCustomerSpecialScansOnBatch> byCustomer = new LinkedHashMap<>();
		// The query is distinct and sorted by customer, then client. Each client therefore appears
		// once under its customer, and the LinkedHashMap keeps customers in ascending order. Items
		// are tied to the batch through delivery notes whose CLIENT_LINK_ID is the item's client.
		for (Object[] row : DbUtils.queryRows("select distinct CDN.CUSTOMER_LINK_ID, URI.CLIENT_ID from URISPECIALSCAN SS "
				+ "join UNIQUERESIDENTIALITEM URI on URI.UNIQUERESIDENTIALITEM_ID = SS.UNIQUERESIDENTIALITEM_ID "
				+ "join CLIENTDELIVERYNOTE CDN on CDN.CLIENT_LINK_ID = URI.CLIENT_ID where CDN.BATCH_ID = ? and SS.DONE = ? order by CDN.CUSTOMER_LINK_ID, URI.CLIENT_ID",
				batchID, outscan ? "Y" : "N")) {
			long customerID = ((Number) row[0]).longValue();
			// A customer's first row creates its DTO with an empty client list, and later rows
			// reuse that DTO.
			DTOCustomerSpecialScansOnBatch dto = byCustomer.computeIfAbsent(customerID, id -> {
				DTOCustomerSpecialScansOnBatch d = new DTOCustomerSpecialScansOnBatch();
				d.setID(id);
				d.setClientsSpecialScans(new ArrayList<>());
				return d;
			});
			dto.getClientsSpecialScans().add(((Number) row[1]).longValue());
			// This is recomputed on every row, so after the loop it equals the number of clients.
			// For example, customer 7 with clients 11 and 12 ends with [11, 12] and 2 boxes.
			dto.setNeededBoxes(dto.getClientsSpecialScans().size());
		}
		// A customer with no matching client does not appear; an empty list means no pending
		// special scans for the batch.
		return new ArrayList<>(byCustomer.values());
	}

	public boolean existsResidentialSpecialScansForBatch(long batchID) throws ServerArchipelException {
		// Counts special scans whether done or not, unlike getAllResidentialSpecialScansForBatch,
		// which filters on DONE; one match is enough for true.
		return DbUtils.queryLong(0, "select count(*) from URISPECIALSCAN SS join UNIQUERESIDENTIALITEM URI on URI.UNIQUERESIDENTIALITEM_ID = SS.UNIQUERESIDENTIALITEM_ID "
				+ "join CLIENTDELIVERYNOTE CDN on CDN.CLIENT_LINK_ID = URI.CLIENT_ID where CDN.BATCH_ID = ?", batchID) > 0;
	}

	public List<SIUniqueResidentialItemDTO> retrieveUniqueResItemsForSIApp(long webUserID, String idCode) throws ServerArchipelException {
		// The items with the ID code (primary or secondary) whose clients belong to the web user's customers.
		List<SIUniqueResidentialItemDTO> result = new ArrayList<>();
		// The inner joins keep only items whose client has a customer, and the subquery limits
		// those to the customers linked to the web user in WEBUSERCUSTOMER. Product, size and
		// finishing method are left joined, so their codes are null when missing. There is one DTO
		// per matching item, in ID order.
		for (Object[] r : DbUtils.queryRows("select U.UNIQUERESIDENTIALITEM_ID, U.PRIMARYID, U.SECONDARYID, C.CLIENT_ID, C.CLIENTNUMBER, C.NAME, U.DEPROOMNUMBER, "
				+ "CU.CUSTOMERNUMBER, CU.NAME, P.CODE, SD.CODE, FM.CODE from UNIQUERESIDENTIALITEM U join CLIENT C on C.CLIENT_ID = U.CLIENT_ID "
				+ "join CUSTOMER CU on CU.CUSTOMER_ID = C.CUSTOMER_ID "
				+ "left outer join UNIQUERESIDENTIALITEMPRODUCT UP on UP.UNIQUERESIDENTIALITEMPRODUCT_ID = U.UNIQUERESIDENTIALITEM_ID "
				+ "left outer join PRODUCT P on P.PRODUCT_ID = UP.PRODUCT_ID left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = UP.SIZEDEFINITION_ID "
				+ "left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = UP.FINISHINGMETHOD_ID "
				+ "where (U.PRIMARYID = ? or U.SECONDARYID = ?) and C.CUSTOMER_ID in (select CUSTOMER_ID from WEBUSERCUSTOMER where WEBUSER_ID = ?) "
				+ "order by U.UNIQUERESIDENTIALITEM_ID", idCode, idCode, webUserID)) {
			SIUniqueResidentialItemDTO dto = new SIUniqueResidentialItemDTO();
			dto.setUniqueResidentialItemID(DbUtils.asLong(r[0]));
			dto.setPrimaryID((String) r[1]);
			dto.setSecondaryID((String) r[2]);
			dto.setClientID(DbUtils.asLong(r[3]));
			dto.setClientNumber(DbUtils.asLong(r[4]));
			dto.setClientName((String) r[5]);
			dto.setRoomNumber((String) r[6]);
			dto.setCustomerNumber(DbUtils.asLong(r[7]));
			dto.setCustomerName((String) r[8]);
			dto.setProductCode((String) r[9]);
			dto.setSizeCode((String) r[10]);
			dto.setFinishingMethodCode((String) r[11]);
			result.add(dto);
		}
		return result;
	}
}
