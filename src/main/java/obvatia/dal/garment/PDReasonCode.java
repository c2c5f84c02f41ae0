/*
 * Reads and writes REASONCODE rows together with their translated descriptions. The flag columns
 * are stored as "Y"/"N" and the numeric columns as ints. setValues is shared by create and store
 * and returns the next parameter index. Most lookups go through reasonCodes, which selects the IDs
 * matching a WHERE fragment ordered by CODE and then loads each code fully with one further query
 * per row. Special-purpose codes are found through the PURPOSE column, either as a loaded object
 * (the lowest CODE) or as a bare ID (the lowest ID).
 */
package obvatia.dal.garment;

import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.annotation.PostConstruct;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/** Persistence for REASONCODE, the reasons of garment and linen transactions. */
@Repository
public class PDReasonCode extends PersistenceDelegate<ReasonCode> {

	/**
	 * Descriptions helper bound to the REASONCODE_DESC table in initialize; loadInfo uses it to
	 * attach all descriptions of a code.
	 */
	@Autowired
	private DescriptionObjectPDHelper pdDescriptionObject;

	/**
	 * The column order after REASONCODE_ID in CREATE, and before the WHERE clause in STORE, is the
	 * order setValues binds in; changing one means changing all three.
	 */
	public PDReasonCode() {
		CREATE = "insert into REASONCODE (REASONCODE_ID, CODE, CHARGERESIDUALINSURANCE, INVOICECATEGORY, FIRSTISSUE, INVENTORYTRIGGER, LINENREASON, GARMENTREASON, "
				+ "INTERNETSELECTABLE) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update REASONCODE set CODE = ?, CHARGERESIDUALINSURANCE = ?, INVOICECATEGORY = ?, FIRSTISSUE = ?, INVENTORYTRIGGER = ?, LINENREASON = ?, "
				+ "GARMENTREASON = ?, INTERNETSELECTABLE = ? where REASONCODE_ID = ?";
		LOAD = "select REASONCODE_ID, CODE, CHARGERESIDUALINSURANCE, INVOICECATEGORY, FIRSTISSUE, INVENTORYTRIGGER, LINENREASON, GARMENTREASON, INTERNETSELECTABLE from REASONCODE where REASONCODE_ID = ?";
		REMOVE = "delete from REASONCODE where REASONCODE_ID = ?";
	}

	@PostConstruct
	public void initialize() {
		// Runs after injection, so the helper is set, and it must run before loadInfo asks for
		// descriptions.
		pdDescriptionObject.initialize("REASONCODE_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, ReasonCode po, long sysUserID) throws Exception {
		// A fresh ID is taken from getTableNextID, bound as the first parameter and put on po only
		// after the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "REASONCODE");
		stmt.setLong(1, id);
		// Starting at 2, setValues fills parameters 2 to 9, matching the nine placeholders of
		// CREATE.
		setValues(stmt, po, 2);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ReasonCode po, long sysUserID) throws Exception {
		// setValues fills parameters 1 to 8 and returns 9, which is the REASONCODE_ID placeholder
		// of the WHERE clause; an update that matched no row throws.
		stmt.setLong(setValues(stmt, po, 1), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the eight non-key columns from idx onward and returns the next free index. For
	 * example, idx 2 returns 10. Booleans are written as "Y" or "N".
	 */
	private int setValues(PreparedStatement stmt, ReasonCode po, int idx) throws SQLException {
		stmt.setString(idx++, po.getCode());
		stmt.setInt(idx++, po.getChargeResidualInsurance());
		stmt.setInt(idx++, po.getInvoiceCategory());
		stmt.setString(idx++, po.isFirstIssue() ? "Y" : "N");
		stmt.setInt(idx++, po.getInventoryTrigger());
		stmt.setString(idx++, po.isLinenReason() ? "Y" : "N");
		stmt.setString(idx++, po.isGarmentReason() ? "Y" : "N");
		stmt.setString(idx++, po.isInternetSelectable() ? "Y" : "N");
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ReasonCode po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// Unlike the rag reason subtype, a missing reason code is an error here.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setCode(rs.getString(2));
			po.setChargeResidualInsurance(rs.getInt(3));
			po.setInvoiceCategory(rs.getInt(4));
			// Only an exact "Y" reads as true; a null column or any other value reads as false.
			po.setFirstIssue("Y".equals(rs.getString(5)));
			po.setInventoryTrigger(rs.getInt(6));
			po.setLinenReason("Y".equals(rs.getString(7)));
			po.setGarmentReason("Y".equals(rs.getString(8)));
			po.setInternetSelectable("Y".equals(rs.getString(9)));
			// Descriptions are loaded by ID after the columns, while the result set is still open.
			po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The reason code given to labels printed without one: new items are labelled for their first
	 * issue, so the first (lowest ID) first-issue reason code; -1 when there is none.
	 */
	public long getDefaultReasonForLabeling() throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// min() always returns one row, holding null when no code matches, so the getObject
			// check is what separates "none" from an ID.
			stmt = Transaction.getConnection().prepareStatement("select min(REASONCODE_ID) from REASONCODE where FIRSTISSUE = ?");
			stmt.setString(1, "Y");
			rs = stmt.executeQuery();
			if (rs.next() && rs.getObject(1) != null) {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the method falls through and returns -1.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/** The reason code with the code, or null. */
	public ReasonCode getReasonCodeForCode(String code) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 marks "not found". The full load happens after the finally block, so this statement
		// is closed before loadInfo runs its own queries.
		long id = -1;
		try {
			stmt = Transaction.getConnection().prepareStatement("select REASONCODE_ID from REASONCODE where CODE = ?");
			stmt.setString(1, code);
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		if (id == -1) {
			return null;
		}
		ReasonCode rc = new ReasonCode(id);
		// Errors from the full load propagate to the caller; unlike the lookup above, they are not
		// passed to the handler.
		loadInfo(rc);
		return rc;
	}

	/** The rows that meet the criteria, each loaded with loadInfo. */
	@Override
	public List<ReasonCode> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return loadWhere("REASONCODE", "REASONCODE_ID", sc, ReasonCode::new);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only these property names are mapped, and case matters (for example "orpackreason" is
		// all lower case); any other name gives null.
		switch (property) {
		case "inventoryTrigger": return "INVENTORYTRIGGER";
		case "excludeExcessCharge": return "EXCLUDEEXCESSCHARGE";
		case "orpackreason": return "ORPACKREASON";
		case "processlostitems": return "PROCESSLOSTITEMS";
		default: return null;
		}
	}

	/**
	 * The where fragment is pasted into the SQL text and params are bound to its placeholders, so
	 * callers keep values out of the fragment itself. Results are ordered by CODE, at the cost of
	 * one load query per row.
	 */
	private List<ReasonCode> reasonCodes(String where, Object... params) throws ServerArchipelException {
		List<ReasonCode> result = new ArrayList<>();
		for (long id : DbUtils.queryLongs("select REASONCODE_ID from REASONCODE where " + where + " order by CODE", params)) {
			ReasonCode rc = new ReasonCode(id);
			loadInfo(rc);
			result.add(rc);
		}
		return result;
	}

	/** The reason code kept for the purpose (REASONCODE.PURPOSE), loaded, or null. */
	private ReasonCode forPurpose(String purpose) throws ServerArchipelException {
		// When several codes share a purpose, the one with the lowest CODE is returned.
		List<ReasonCode> list = reasonCodes("PURPOSE = ?", purpose);
		return list.isEmpty() ? null : list.get(0);
	}

	private long idForPurpose(String purpose) throws ServerArchipelException {
		// Gives the lowest ID with -1 as queryLong's default. This can be a different code than
		// forPurpose returns for the same purpose, since forPurpose picks by CODE.
		return DbUtils.queryLong(-1, "select min(REASONCODE_ID) from REASONCODE where PURPOSE = ?", purpose);
	}

	public long getDefaultReasonForSDOPush() throws ServerArchipelException {
		return idForPurpose("SDOPUSH");
	}

	public ReasonCode getFirstReasonCodeForORS() throws ServerArchipelException {
		return forPurpose("ORS");
	}

	public ReasonCode getReasonCodeForDeliveryNote() throws ServerArchipelException {
		return forPurpose("DELIVERYNOTE");
	}

	/** The reason code of cancelled OR packs on delivery notes (loaded, or only its ID when loadInfo is false), or null. */
	public ReasonCode getReasonCodeForCancelORPacksForDN(boolean loadInfo) throws ServerArchipelException {
		// The loaded variant picks by lowest CODE, while the ID-only variant below picks by lowest
		// ID.
		if (loadInfo) {
			return forPurpose("CANCELORPACKS");
		}
		long id = idForPurpose("CANCELORPACKS");
		// The check on 0 or less also covers the -1 default from idForPurpose.
		return id <= 0 ? null : new ReasonCode(id);
	}

	public ReasonCode getReasonCodeForImportShuttleProcess() throws ServerArchipelException {
		return forPurpose("IMPORTSHUTTLE");
	}

	public long getReasonCodeIDForPrintLabels() throws ServerArchipelException {
		return idForPurpose("PRINTLABELS");
	}

	public ReasonCode getServiceExceptionFoCReasonCode() throws ServerArchipelException {
		return forPurpose("SERVICEEXCEPTIONFOC");
	}

	/** The garment reason codes offered in the dialog (those of no dialog in particular too). */
	public List<ReasonCode> getGarmentReasonCodesForDialog(String dialogCode) {
		try {
			// With a null dialogCode, "DIALOGCODE = null" is never true in SQL, so only codes
			// without a dialog are returned.
			return reasonCodes("GARMENTREASON = 'Y' and (DIALOGCODE is null or DIALOGCODE = ?)", dialogCode);
		} catch (ServerArchipelException e) {
			// Read failures are hidden from the caller as an empty list.
			return new ArrayList<>();
		}
	}

	/** The garment reason codes (forGarments) or the linen ones; empty when they cannot be read. */
	public List<ReasonCode> getReasonCodes(boolean forGarments) {
		try {
			return reasonCodes(forGarments ? "GARMENTREASON = 'Y'" : "LINENREASON = 'Y'");
		} catch (ServerArchipelException e) {
			return new ArrayList<>();
		}
	}

	/** The reason codes of adjustments; with filterTransaction only those linked to a route transaction type. */
	public List<ReasonCode> getAdjustmentReasonCodes(boolean filterTransaction) throws ServerArchipelException {
		// Binding "N" makes the first test true, so every adjustment code passes; binding "Y"
		// leaves only codes that appear in ROUTETRANSTYPEREASONCODE.
		return reasonCodes("REASONGROUP = 'ADJUSTMENT' and (? = 'N' or REASONCODE_ID in (select REASONCODE_ID from ROUTETRANSTYPEREASONCODE))",
				filterTransaction ? "Y" : "N");
	}

	public List<ReasonCode> getBillingAdjustmentReasonCodes() throws ServerArchipelException {
		return reasonCodes("REASONGROUP = 'BILLINGADJUSTMENT'");
	}

	/** The reason codes for moving a wearer to another employment on the web portal. */
	public List<ReasonCode> getReasonCodesForWebMoveToEmployment(WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {
		return reasonCodes("REASONGROUP = 'MOVETOEMPLOYMENT'");
	}

	/** The groups that reason codes are in. */
	public List<String> getReasonGroupsForCombo() throws ServerArchipelException {
		List<String> groups = new ArrayList<>();
		// Distinct, non-null groups, sorted by the first column.
		for (Object[] row : DbUtils.queryRows("select distinct REASONGROUP from REASONCODE where REASONGROUP is not null order by 1")) {
			groups.add((String) row[0]);
		}
		return groups;
	}

	/** Per route transaction type of the list: the reason codes linked to it. */
	public Map<Long, List<ReasonCode>> getReasonCodesForSpecificRouteTransactionTypes(List<Long> routeTransactionTypeIDList) throws ServerArchipelException {
		Map<Long, List<ReasonCode>> result = new HashMap<>();
		// Runs one query per type, plus one load per code found. A type ID that appears twice in
		// the list just replaces its own entry, and an empty list gives an empty map.
		for (long typeID : routeTransactionTypeIDList) {
			result.put(typeID, reasonCodes("REASONCODE_ID in (select REASONCODE_ID from ROUTETRANSTYPEREASONCODE where ROUTETRANSACTIONTYPE_ID = ?)", typeID));
		}
		return result;
	}
}
