/*
 * Reads and writes OR packs in table UNIQUEORPACK, keyed by the pack's unique item ID, and carries
 * the pack workflow on top: assembly, loading on and off carts, cancellation, recall, delivery and
 * deposit locations. The generic create, store and loadInfo use the statements set in the
 * constructor and the shared bindColumns and readColumns. loadInfo and getUniqueORPackByPrimaryID
 * then complete the pack through the UniqueItem, Status, TreatmentType and product loaders. The
 * workflow methods update only the columns they name through DbUtils and leave the rest of the row
 * as stored.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.Main;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductMgr;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.product.PDPackContents;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.UniqueORPack;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTODepositORPackContents;
import obvatia.dto.ors.DTODepositORPacks;
import obvatia.dto.ors.DTOORPackStatusControlPackContents;
import obvatia.dto.ors.DTOORPackStatusControlPacks;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link UniqueORPack} objects (table UNIQUEORPACK).
 */
@Repository
public class PDUniqueORPack extends PersistenceDelegate<UniqueORPack> {

	/**
	 * Column 1 is the unique item ID. The 22 columns after it are read and bound in this order by
	 * readColumns and bindColumns, and CREATE and STORE list them the same way.
	 */
	private static final String SELECT = "select UNIQUEITEM_ID, TREATMENTTYPE_ID, LABELLAYOUT_ID, STOCKEXPIRATIONDATE, CREATIONEMPLOYEE_ID, CREATIONTIMESTAMP, ASSEMBLEEMPLOYEE_ID, ASSEMBLETIMESTAMP, ASSEMBLEENDTIMESTAMP, ASSEMBLESECONDS, LOADEMPLOYEE_ID, LOADTIMESTAMP, DELIVERYEMPLOYEE_ID, DELIVERYTIMESTAMP, CANCELEMPLOYEE_ID, CANCELTIMESTAMP, RECALLEMPLOYEE_ID, RECALLTIMESTAMP, REASONECODE_ID, DELIVERYPOINT_ID, ASSEMBLEPACKINGNOTELINE_ID, SYSTEMUSER_ID, TIMESTAMP from UNIQUEORPACK";

	public PDUniqueORPack() {
		TABLENAME = "UNIQUEORPACK";
		// The key column is UNIQUEITEM_ID, so a pack row shares the key of its unique item.
		TABLENAME_ID = "UNIQUEITEM_ID";
		LOAD = SELECT + " where UNIQUEITEM_ID = ?";
		CREATE = "insert into UNIQUEORPACK (UNIQUEITEM_ID, TREATMENTTYPE_ID, LABELLAYOUT_ID, STOCKEXPIRATIONDATE, CREATIONEMPLOYEE_ID, CREATIONTIMESTAMP, ASSEMBLEEMPLOYEE_ID, ASSEMBLETIMESTAMP, ASSEMBLEENDTIMESTAMP, ASSEMBLESECONDS, LOADEMPLOYEE_ID, LOADTIMESTAMP, DELIVERYEMPLOYEE_ID, DELIVERYTIMESTAMP, CANCELEMPLOYEE_ID, CANCELTIMESTAMP, RECALLEMPLOYEE_ID, RECALLTIMESTAMP, REASONECODE_ID, DELIVERYPOINT_ID, ASSEMBLEPACKINGNOTELINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(23) + ")";
		STORE = "update UNIQUEORPACK set TREATMENTTYPE_ID = ?, LABELLAYOUT_ID = ?, STOCKEXPIRATIONDATE = ?, CREATIONEMPLOYEE_ID = ?, CREATIONTIMESTAMP = ?, ASSEMBLEEMPLOYEE_ID = ?, ASSEMBLETIMESTAMP = ?, ASSEMBLEENDTIMESTAMP = ?, ASSEMBLESECONDS = ?, LOADEMPLOYEE_ID = ?, LOADTIMESTAMP = ?, DELIVERYEMPLOYEE_ID = ?, DELIVERYTIMESTAMP = ?, CANCELEMPLOYEE_ID = ?, CANCELTIMESTAMP = ?, RECALLEMPLOYEE_ID = ?, RECALLTIMESTAMP = ?, REASONECODE_ID = ?, DELIVERYPOINT_ID = ?, ASSEMBLEPACKINGNOTELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?";
		REMOVE = "delete from UNIQUEORPACK where UNIQUEITEM_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, UniqueORPack obj, long sysUserID, int idx) throws SQLException {
		// Every reference is bound through idOf with an explicit NUMERIC type, so if idOf yields
		// null for an unset employee, reason code or delivery point, the column becomes SQL NULL.
		stmt.setObject(idx++, DbUtils.idOf(obj.getTreatmentType()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getLabelLayout()), Types.NUMERIC);
		stmt.setDate(idx++, obj.getStockExpirationDate());
		stmt.setObject(idx++, DbUtils.idOf(obj.getCreationEmployee()), Types.NUMERIC);
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setObject(idx++, DbUtils.idOf(obj.getAssembleEmployee()), Types.NUMERIC);
		stmt.setTimestamp(idx++, obj.getAssembleTimestamp());
		stmt.setTimestamp(idx++, obj.getAssembleEndTimestamp());
		// getInt reads a NULL ASSEMBLESECONDS as 0, so a row loaded and stored again holds 0 there
		// instead of NULL.
		stmt.setInt(idx++, obj.getAssembleSeconds());
		stmt.setObject(idx++, DbUtils.idOf(obj.getLoadEmployee()), Types.NUMERIC);
		stmt.setTimestamp(idx++, obj.getLoadTimestamp());
		stmt.setObject(idx++, DbUtils.idOf(obj.getDeliveryEmployee()), Types.NUMERIC);
		stmt.setTimestamp(idx++, obj.getDeliveryTimestamp());
		stmt.setObject(idx++, DbUtils.idOf(obj.getCancelEmployee()), Types.NUMERIC);
		stmt.setTimestamp(idx++, obj.getCancelTimestamp());
		stmt.setObject(idx++, DbUtils.idOf(obj.getRecallEmployee()), Types.NUMERIC);
		stmt.setTimestamp(idx++, obj.getRecallTimestamp());
		stmt.setObject(idx++, DbUtils.idOf(obj.getReasoneCode()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getDeliveryPoint()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getAssemblePackingNoteLine()), Types.NUMERIC);
		// Every create and store replaces the audit pair with this user and the current time.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, UniqueORPack obj) throws SQLException {
		// Starts at 2 because column 1, the ID, is read by select or already set before loadInfo.
		int idx = 2;
		long treatmentTypeID = rs.getLong(idx++);
		// wasNull is checked after each reference column because getLong returns 0 for NULL. On
		// NULL the setter is skipped, so the object's existing reference stays as it was.
		if (!rs.wasNull()) {
			obj.setTreatmentType(new TreatmentType(treatmentTypeID));
		}
		long labelLayoutID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setLabelLayout(new LabelLayout(labelLayoutID));
		}
		obj.setStockExpirationDate(rs.getDate(idx++));
		long creationEmployeeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setCreationEmployee(new Employee(creationEmployeeID));
		}
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		long assembleEmployeeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setAssembleEmployee(new Employee(assembleEmployeeID));
		}
		obj.setAssembleTimestamp(rs.getTimestamp(idx++));
		obj.setAssembleEndTimestamp(rs.getTimestamp(idx++));
		obj.setAssembleSeconds(rs.getInt(idx++));
		long loadEmployeeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setLoadEmployee(new Employee(loadEmployeeID));
		}
		obj.setLoadTimestamp(rs.getTimestamp(idx++));
		long deliveryEmployeeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDeliveryEmployee(new Employee(deliveryEmployeeID));
		}
		obj.setDeliveryTimestamp(rs.getTimestamp(idx++));
		long cancelEmployeeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setCancelEmployee(new Employee(cancelEmployeeID));
		}
		obj.setCancelTimestamp(rs.getTimestamp(idx++));
		long recallEmployeeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setRecallEmployee(new Employee(recallEmployeeID));
		}
		obj.setRecallTimestamp(rs.getTimestamp(idx++));
		long reasoneCodeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setReasoneCode(new ReasonCode(reasoneCodeID));
		}
		long deliveryPointID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
		}
		long assemblePackingNoteLineID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setAssemblePackingNoteLine(new PackingNoteLine(assemblePackingNoteLineID));
		}
		// After the last reference, idx is 22 (SYSTEMUSER_ID), and the final read at 23
		// (TIMESTAMP) ends SELECT.
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, UniqueORPack obj, long sysUserID) throws Exception {
		// a pack row has the ID of its unique item
		long id = obj.getID();
		stmt.setLong(1, id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueORPack obj, long sysUserID) throws Exception {
		// Binding from 1 fills the 22 SET columns and returns 23, the index of the where clause's
		// UNIQUEITEM_ID.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// A zero update count, meaning no pack row for this unique item, becomes an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueORPack obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("UNIQUEORPACK " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
		// the pack is a unique item: its status, product, size and customer
		getPersistenceDelegateByPO(UniqueItem.class).loadInfo(obj);
		// Checked only after the unique item load, so the status that load leaves on the pack then
		// gets its own data loaded.
		if (obj.getStatus() != null) {
			getPersistenceDelegateByPO(Status.class).loadInfo(obj.getStatus());
		}
	}

	/**
	 * Because of max, a pack sterilized in several runs matches a STERILIZATIONRUN_ID criterion
	 * only by its highest run ID. A pack with no sterile record yields NULL and matches no
	 * equality criterion.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// the sterilization run of the pack: its sterile record's (as the run's packs are read)
		return "STERILIZATIONRUN_ID".equals(property) ? "(select max(S.STERILIZATIONRUN_ID) from UNIQUEORPACKSTERILE S where S.UNIQUEITEM_ID = UNIQUEORPACK.UNIQUEITEM_ID)" : null;
	}

	@Override
	public List<UniqueORPack> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// sc reaches select only when it produced a where clause.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by UNIQUEITEM_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<UniqueORPack> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueORPack> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			// Params are bound from index 1, so a call passes criteria or params, not both; the
			// other methods here pass null criteria with params.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Only the pack's own columns are filled here; unique item data such as status and
				// product stays unloaded unless the caller loads it.
				UniqueORPack obj = new UniqueORPack(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The customer, department and distribution point that the pack's unique item belongs to (empty when it has none). */
	public ArrayList<PersistentObject> getCustDepDistribPointForUniqueORPack(long uniqueItemID) throws ServerArchipelException {
		ArrayList<PersistentObject> result = new ArrayList<>();
		// The inner joins return no row when the unique item has no distribution point, or one
		// without a department, and the list then stays empty.
		List<Object[]> rows = DbUtils.queryRows("select D.CUSTOMER_ID, DP.DEPARTMENT_ID, DP.DISTRIBUTIONPOINT_ID from UNIQUEITEM UI, DISTRIBUTIONPOINT DP, DEPARTMENT D"
				+ " where DP.DISTRIBUTIONPOINT_ID = UI.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and UI.UNIQUEITEM_ID = ?", uniqueItemID);
		// The order is fixed: customer at index 0, department at 1 and distribution point at 2.
		// Callers read the entries by these positions.
		if (!rows.isEmpty()) {
			result.add(new Customer(DbUtils.asLong(rows.get(0)[0])));
			result.add(new Department(DbUtils.asLong(rows.get(0)[1])));
			result.add(new DistributionPoint(DbUtils.asLong(rows.get(0)[2])));
		}
		return result;
	}

	/** The pack whose unique item has the primary ID, with its unique item's data (and status), or null. */
	public UniqueORPack getUniqueORPackByPrimaryID(String primaryID) throws ServerArchipelException {
		List<UniqueORPack> packs = select(SELECT + " where UNIQUEITEM_ID = (select UI.UNIQUEITEM_ID from UNIQUEITEM UI where UI.PRIMARYID = ?)", null, primaryID);
		if (!packs.isEmpty()) {
			// This completes the pack the same way loadInfo does: first the unique item's data,
			// then the status it brings.
			getPersistenceDelegateByPO(UniqueItem.class).loadInfo(packs.get(0));
			if (packs.get(0).getStatus() != null) {
				getPersistenceDelegateByPO(Status.class).loadInfo(packs.get(0).getStatus());
			}
			// its treatment type with its code and description, which the mapper hands out
			if (packs.get(0).getTreatmentType() != null) {
				getPersistenceDelegateByPO(TreatmentType.class).loadInfo(packs.get(0).getTreatmentType());
				// The description in the session's current language replaces the loaded one. With
				// no such row it stays as loaded; with several rows the last one read wins.
				for (Object[] row : DbUtils.queryRows("select DESCRIPTION from TREATMENTTYPE_DESC where TREATMENTTYPE_ID = ? and LANGUAGE_ID = ?",
						packs.get(0).getTreatmentType().getID(), getSession().getCurrentLanguage().getID())) {
					packs.get(0).getTreatmentType().setDescription((String) row[0]);
				}
			}
			// its product as the OR pack product (sterile, with its contents) that the assembly check scan hands on
			if (packs.get(0).getProduct() != null) {
				// The product reference from the unique item is replaced by the full product from
				// ProductMgr, with all its pack contents from PDPackContents attached.
				Product product = (Product) Main.getBean(ProductMgr.class).getProductInfo(packs.get(0).getProduct().getID());
				product.setAllPackContents(Main.getBean(PDPackContents.class).loadAll(product.getID()));
				packs.get(0).setProduct(product);
			}
		}
		// Null when no unique item has the primary ID or when that unique item has no pack row.
		return packs.isEmpty() ? null : packs.get(0);
	}

	/** Loads the pack on the cart (none when cartID is -1): the load and assemble employees and the load time; type 1 marks it assembled too. */
	public void updateUniqueORPack(UniqueItem ui, long cartID, long loadEmployeeID, long assembleEmployeeID, Timestamp timestamp, int type,
			boolean usesDepositLocations) throws ServerArchipelException {
		// Sentinels become NULL: cart -1 clears the cart, and an employee ID of 0 or less clears
		// the load employee. For the assemble employee, NULL makes nvl keep the stored value, so
		// assembleEmployeeID 0 leaves ASSEMBLEEMPLOYEE_ID untouched while loadEmployeeID 0 erases
		// LOADEMPLOYEE_ID. With usesDepositLocations the pack also leaves its deposit location.
		DbUtils.update("update UNIQUEORPACK set CART_ID = ?, LOADEMPLOYEE_ID = ?, LOADTIMESTAMP = ?, ASSEMBLEEMPLOYEE_ID = nvl(?, ASSEMBLEEMPLOYEE_ID)"
				+ (usesDepositLocations ? ", DEPOSITSTOCKLOCATION = null" : "") + " where UNIQUEITEM_ID = ?",
				cartID == -1 ? null : cartID, loadEmployeeID > 0 ? loadEmployeeID : null, timestamp, assembleEmployeeID > 0 ? assembleEmployeeID : null, ui.getID());
		// Only type 1 also stamps the end of assembly, using the same timestamp as the load.
		if (type == 1) {
			DbUtils.update("update UNIQUEORPACK set ASSEMBLEENDTIMESTAMP = ? where UNIQUEITEM_ID = ?", timestamp, ui.getID());
		}
	}

	/** Marks the cart as loaded (status 2). */
	public void updateCartStatusToLoaded(long cartID) throws ServerArchipelException {
		DbUtils.update("update CART set STATUS = 2 where CART_ID = ?", cartID);
	}

	/** The IDs of the unique items in the pack. */
	public List<Long> getPackContent(UniqueItem ui) throws ServerArchipelException {
		// Contents are reached through the pack's UNIQUEORPACKCONTENTS rows; a pack without such
		// rows gives an empty list.
		return DbUtils.queryLongs("select UOPUC.UNIQUEITEM_ID from UNIQUEORPACKUNIQUECONTENTS UOPUC, UNIQUEORPACKCONTENTS UOPC"
				+ " where UOPC.UNIQUEORPACKCONTENTS_ID = UOPUC.UNIQUEORPACKCONTENTS_ID and UOPC.UNIQUEITEM_ID = ?", ui.getID());
	}

	/**
	 * The packs whose primary IDs lie between the first and the last, for a quick assembly on the cart: the free ones go into packsList and packsCode
	 * (as long as their volumes fit the cart), those already on a cart into packsAlreadyAssigned, those of another product than the first into differentPacks.
	 */
	public void getPackContentFromQuickAssemble(String firstPrimaryID, String lastPrimaryID, long cartID, double cartVolume, ArrayList<Long> packsList,
			ArrayList<String> packsCode, StringBuffer packsAlreadyAssigned, StringBuffer differentPacks) throws ServerArchipelException {
		double volume = 0;
		long firstProduct = -1;
		for (Object[] row : DbUtils.queryRows("select UI.UNIQUEITEM_ID, UI.PRIMARYID, UI.PRODUCT_ID, UOP.CART_ID, nvl(P.VOLUME, 0) from UNIQUEORPACK UOP, UNIQUEITEM UI, PRODUCT P"
				+ " where UI.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID and P.PRODUCT_ID = UI.PRODUCT_ID and UI.PRIMARYID between ? and ? order by UI.PRIMARYID",
				firstPrimaryID, lastPrimaryID)) {
			long productID = DbUtils.asLong(row[2]);
			// The product of the first row in primary ID order becomes the reference, even when
			// that row is itself already on another cart.
			firstProduct = firstProduct < 0 ? productID : firstProduct;
			// A pack with no cart, or already on this very cart, counts as free; only a different
			// cart puts it into packsAlreadyAssigned.
			if (row[3] != null && DbUtils.asLong(row[3]) != cartID) {
				// Primary IDs are joined with ", " between them, none before the first.
				packsAlreadyAssigned.append(packsAlreadyAssigned.length() > 0 ? ", " : "").append(row[1]);
			} else if (productID != firstProduct) {
				differentPacks.append(differentPacks.length() > 0 ? ", " : "").append(row[1]);
			} else if (cartVolume <= 0 || volume + DbUtils.asDouble(row[4]) <= cartVolume) {
				volume += DbUtils.asDouble(row[4]);
				packsList.add(DbUtils.asLong(row[0]));
				packsCode.add((String) row[1]);
			}
		}
	}

	/** Whether packs of the business unit lie on its producing deposit location (sterile or not). */
	public boolean existsORPackOnProducingDepositLocation(long businessUnitID, String location, boolean sterile) throws ServerArchipelException {
		// The sterile flag is compared as the text Y or N, as the column holds it.
		return DbUtils.queryLong(0, "select count(*) from UNIQUEORPACK where PRODUCEDBYBU_ID = ? and DEPOSITSTOCKLOCATION = ? and STERILE = ?",
				businessUnitID, location, sterile ? "Y" : "N") > 0;
	}

	/** Moves the business unit's packs from the old producing deposit location to the business unit's current one (sterile or not). */
	public void updateProducingDepositLocationForORPack(BusinessUnit bu, String oldLocation, boolean sterile) throws ServerArchipelException {
		// The target is the business unit's sterile or non-sterile deposit location, chosen by the
		// flag. Only packs on oldLocation with the same flag move.
		DbUtils.update("update UNIQUEORPACK set DEPOSITSTOCKLOCATION = ? where PRODUCEDBYBU_ID = ? and DEPOSITSTOCKLOCATION = ? and STERILE = ?",
				sterile ? bu.getDepositLocationSterile() : bu.getDepositLocationNonSterile(), bu.getID(), oldLocation, sterile ? "Y" : "N");
	}

	/** Loads the pack's treatment type and the other columns of the pack row into it, and the size, related customer, status and stays of its unique item. */
	public void loadUniqueORPackForCreateNonUniqueORPackContents(UniqueORPack pack) throws ServerArchipelException {
		// Only the treatment type and the assembly packing note line are copied from the pack row;
		// the pack's other fields are left as they are.
		List<UniqueORPack> packs = select(SELECT + " where UNIQUEITEM_ID = ?", null, pack.getID());
		if (!packs.isEmpty()) {
			pack.setTreatmentType(packs.get(0).getTreatmentType());
			pack.setAssemblePackingNoteLine(packs.get(0).getAssemblePackingNoteLine());
		}
		List<Object[]> rows = DbUtils.queryRows("select SIZEDEFINITION_ID, RELATEDCUSTOMER_ID, STATUS_ID, STAY_ID, PREVSTAY_ID from UNIQUEITEM where UNIQUEITEM_ID = ?", pack.getID());
		// Size and status are always set from the unique item row. Related customer, stay and
		// previous stay become null when their columns are NULL, overwriting whatever the pack
		// held.
		if (!rows.isEmpty()) {
			Object[] row = rows.get(0);
			pack.setSizeDefinition(new SizeDefinition(DbUtils.asLong(row[0])));
			pack.setRelatedCustomer(row[1] == null ? null : new Customer(DbUtils.asLong(row[1])));
			pack.setStatus(new Status(DbUtils.asLong(row[2])));
			pack.setStay(row[3] == null ? null : new Stay(DbUtils.asLong(row[3])));
			pack.setPrevStay(row[4] == null ? null : new Stay(DbUtils.asLong(row[4])));
		}
	}

	/** Marks the packs assembled for the packing note's lines as delivered. */
	public void updateForPackingNote(long packingNoteID) throws ServerArchipelException {
		// Every pack assembled for any line of the packing note gets the same current time as its
		// delivery time.
		DbUtils.update("update UNIQUEORPACK set DELIVERYTIMESTAMP = ? where ASSEMBLEPACKINGNOTELINE_ID in (select PNL.PACKINGNOTELINE_ID from PACKINGNOTELINE PNL"
				+ " where PNL.PACKINGNOTE_ID = ?)", new Timestamp(System.currentTimeMillis()), packingNoteID);
	}

	/** The packs on the cart. */
	public ArrayList<UniqueORPack> getORPacksForCart(long cartID) throws ServerArchipelException {
		// Ordered by unique item ID and returned as a new ArrayList.
		return new ArrayList<>(select(SELECT + " where CART_ID = ? order by UNIQUEITEM_ID", null, cartID));
	}

	/** Takes the packs off the cart. */
	public void deletePacksForCart(long cartID) throws ServerArchipelException {
		// Only the cart link is cleared; the load employee and load time stay.
		DbUtils.update("update UNIQUEORPACK set CART_ID = null where CART_ID = ?", cartID);
	}

	/** Cancels the pack: the reason, employee and time of the cancellation, with the charge number and the cancel mode. */
	public void cancelPack(long uniqueItemID, long reasonCodeID, long employeeID, String chargeNumber, int cancelMode) throws ServerArchipelException {
		// A reasonCodeID or employeeID of 0 or less is written as NULL. The pack also leaves its
		// cart and gets the current time as its cancel time.
		DbUtils.update("update UNIQUEORPACK set REASONECODE_ID = ?, CANCELEMPLOYEE_ID = ?, CANCELTIMESTAMP = ?, CANCELCHARGENUMBER = ?, CANCELMODE = ?, CART_ID = null"
				+ " where UNIQUEITEM_ID = ?", reasonCodeID > 0 ? reasonCodeID : null, employeeID > 0 ? employeeID : null, new Timestamp(System.currentTimeMillis()),
				chargeNumber, cancelMode, uniqueItemID);
	}

	/** Unloads the pack from its cart (the employee as the load employee, cleared). */
	public void unloadFromCart(long uniqueItemID, long employeeID) throws ServerArchipelException {
		// The cart, load employee and load time are cleared together, leaving the pack as if never
		// loaded.
		DbUtils.update("update UNIQUEORPACK set CART_ID = null, LOADEMPLOYEE_ID = null, LOADTIMESTAMP = null where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** Stores the expiration date of the pack's unique item. */
	public void storeExpirationDate(UniqueORPack pack) throws ServerArchipelException {
		// Written to UNIQUEITEM, not UNIQUEORPACK: the expiration date is a column of the unique
		// item, while the stock expiration date below is the pack's own column.
		DbUtils.update("update UNIQUEITEM set EXPIRATIONDATE = ? where UNIQUEITEM_ID = ?", pack.getExpirationDate(), pack.getID());
	}

	/** Stores the stock expiration date of the pack. */
	public void storeStockExpirationDate(UniqueORPack pack) throws ServerArchipelException {
		DbUtils.update("update UNIQUEORPACK set STOCKEXPIRATIONDATE = ? where UNIQUEITEM_ID = ?", pack.getStockExpirationDate(), pack.getID());
	}

	/** The packs sterilized in the run that are not recalled yet. */
	public ArrayList<UniqueORPack> getPacksForRecallSterilizationRun(long sterilizationRunID) throws ServerArchipelException {
		// A pack qualifies when any of its sterile records names the run, unlike a
		// STERILIZATIONRUN_ID criterion, which looks only at the highest run.
		return new ArrayList<>(select(SELECT + " where RECALLTIMESTAMP is null and UNIQUEITEM_ID in (select UOPS.UNIQUEITEM_ID from UNIQUEORPACKSTERILE UOPS"
				+ " where UOPS.STERILIZATIONRUN_ID = ?)", null, sterilizationRunID));
	}

	/** A status control row per pack of the condition. */
	private List<DTOORPackStatusControlPacks> statusControlPacks(String condition, Object... params) throws ServerArchipelException {
		List<DTOORPackStatusControlPacks> result = new ArrayList<>();
		for (int i = DbUtils.queryLongs("select UNIQUEITEM_ID from UNIQUEORPACK where " + condition, params).size(); i > 0; i--) {
			result.add(new DTOORPackStatusControlPacks());
		}
		return result;
	}

	/** The packs of the internal and delivery business units delivered (1) or handed over (2) between the dates, for the status control. */
	public List<DTOORPackStatusControlPacks> getORPacks(SelectionCriteria sc, long internalBusinessUnitID, long deliveryBusinessUnitID, int deliveryOrHandover,
			Date dateFrom, Date dateTo, boolean fromCustomers) throws ServerArchipelException {
		// deliveryBusinessUnitID is bound twice, once for the "? <= 0" test and once for the
		// comparison, so a value of 0 or less matches every delivery business unit.
		return statusControlPacks("PRODUCEDBYBU_ID = ? and (? <= 0 or DELIVERYBUSINESSUNIT_ID = ?) and DELIVERYTIMESTAMP between ? and ?",
				internalBusinessUnitID, deliveryBusinessUnitID, deliveryBusinessUnitID, dateFrom, dateTo);
	}

	/** The contents of the packs that the criteria select, for the status control. */
	public List<DTOORPackStatusControlPackContents> getORPackContents(SelectionCriteria sc) throws ServerArchipelException {
		List<DTOORPackStatusControlPackContents> result = new ArrayList<>();
		for (PersistentObject po : getCollection(sc)) {
			for (int i = getPackContent((UniqueItem) po).size(); i > 0; i--) {
				result.add(new DTOORPackStatusControlPackContents());
			}
		}
		return result;
	}

	/** The packs sterilized in the run. */
	public List<DTOORPackStatusControlPacks> getAllPacksForSterilizationRun(long sterilizationRunID) throws ServerArchipelException {
		// Unlike getPacksForRecallSterilizationRun, packs already recalled are included.
		return statusControlPacks("UNIQUEITEM_ID in (select UOPS.UNIQUEITEM_ID from UNIQUEORPACKSTERILE UOPS where UOPS.STERILIZATIONRUN_ID = ?)", sterilizationRunID);
	}

	/** The pack for the sterilization run status control, or null. */
	public DTOORPackStatusControlPacks loadPackForSterilizationRunStatusControl(long packID) throws ServerArchipelException {
		List<DTOORPackStatusControlPacks> packs = statusControlPacks("UNIQUEITEM_ID = ?", packID);
		return packs.isEmpty() ? null : packs.get(0);
	}

	/** The packs of the run that are recalled, for the recall report. */
	public List<DTOORPackStatusControlPacks> loadPacksPrintRecallReportForSterilizatioRun(long sterilizationRunID) throws ServerArchipelException {
		// Only packs with a recall time are reported, the complement of
		// getPacksForRecallSterilizationRun.
		return statusControlPacks("RECALLTIMESTAMP is not null and UNIQUEITEM_ID in (select UOPS.UNIQUEITEM_ID from UNIQUEORPACKSTERILE UOPS"
				+ " where UOPS.STERILIZATIONRUN_ID = ?)", sterilizationRunID);
	}

	/** Sets the pack's treatment type. */
	public void updateTreatmentType(long treatmentTypeID, long uniqueItemID) throws ServerArchipelException {
		// Writes the treatment type directly, leaving the rest of the pack row untouched.
		DbUtils.update("update UNIQUEORPACK set TREATMENTTYPE_ID = ? where UNIQUEITEM_ID = ?", treatmentTypeID, uniqueItemID);
	}

	/** Stamps the start (or the end, with its duration in seconds) of the pack's assembly. */
	public void updateAssembleTimestamp(long uniqueItemID, boolean endAssemble) throws ServerArchipelException {
		// One timestamp serves both the end stamp and the duration, so the two always agree.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		if (endAssemble) {
			// The database computes ASSEMBLESECONDS from the stored start to now: a start at
			// 10:00:00 and an end at 10:02:30 give 150.
			DbUtils.update("update UNIQUEORPACK set ASSEMBLEENDTIMESTAMP = ?, ASSEMBLESECONDS = datediff('SECOND', ASSEMBLETIMESTAMP, ?) where UNIQUEITEM_ID = ?",
					now, now, uniqueItemID);
		} else {
			DbUtils.update("update UNIQUEORPACK set ASSEMBLETIMESTAMP = ? where UNIQUEITEM_ID = ?", now, uniqueItemID);
		}
	}

	/** Whether packs of the internal and delivery business units lie on the delivery deposit location of the type. */
	public boolean existsORPackOnDeliveryDepositLocation(long internalBusinessUnitID, long deliveryBusinessUnitID, String location, int locationType)
			throws ServerArchipelException {
		// All four values must match; a pack on the location for another delivery business unit or
		// location type does not count.
		return DbUtils.queryLong(0, "select count(*) from UNIQUEORPACK where PRODUCEDBYBU_ID = ? and DELIVERYBUSINESSUNIT_ID = ? and DEPOSITSTOCKLOCATION = ?"
				+ " and DEPOSITLOCATIONTYPE = ?", internalBusinessUnitID, deliveryBusinessUnitID, location, locationType) > 0;
	}

	/** Moves the packs from the old to the new delivery deposit location of the type. */
	public void updateDeliveryDepositLocationForORPack(long internalBusinessUnitID, long deliveryBusinessUnitID, String oldLocation, String newLocation,
			int locationType) throws ServerArchipelException {
		// Only packs matching both business units, the old location and the type move; other packs
		// on oldLocation stay.
		DbUtils.update("update UNIQUEORPACK set DEPOSITSTOCKLOCATION = ? where PRODUCEDBYBU_ID = ? and DELIVERYBUSINESSUNIT_ID = ? and DEPOSITSTOCKLOCATION = ?"
				+ " and DEPOSITLOCATIONTYPE = ?", newLocation, internalBusinessUnitID, deliveryBusinessUnitID, oldLocation, locationType);
	}

	/** A row per deposit location that holds packs. */
	public ArrayList<DTODepositORPacks> getDepositORPacks(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<DTODepositORPacks> result = new ArrayList<>();
		// The group by yields one count per distinct deposit location, so the list size is the
		// number of occupied locations.
		for (int i = DbUtils.queryLongs("select count(*) from UNIQUEORPACK where DEPOSITSTOCKLOCATION is not null group by DEPOSITSTOCKLOCATION").size(); i > 0; i--) {
			result.add(new DTODepositORPacks());
		}
		return result;
	}

	/** A row per pack of the internal and delivery business units on a deposit location. */
	public ArrayList<DTODepositORPackContents> getDepositORPackDetails(SelectionCriteria sc, long internalBusinessUnitID, long deliveryBusinessUnitID,
			long patternID, long statusID, long stayID) throws ServerArchipelException {
		ArrayList<DTODepositORPackContents> result = new ArrayList<>();
		// deliveryBusinessUnitID is bound twice, and 0 or less matches packs of every delivery
		// business unit.
		for (int i = DbUtils.queryLongs("select UNIQUEITEM_ID from UNIQUEORPACK where DEPOSITSTOCKLOCATION is not null and PRODUCEDBYBU_ID = ?"
				+ " and (? <= 0 or DELIVERYBUSINESSUNIT_ID = ?)", internalBusinessUnitID, deliveryBusinessUnitID, deliveryBusinessUnitID).size(); i > 0; i--) {
			result.add(new DTODepositORPackContents());
		}
		return result;
	}

	/** Whether the unique item is not in a pack, or its pack is neither cancelled nor delivered. */
	public boolean validateUIStatusIfUIIsPackContent(long uniqueItemID) throws ServerArchipelException {
		// Counts the cancelled or delivered packs that contain the item, and is true only when
		// that count is 0. An item in no pack passes; an item in one cancelled pack gives a count
		// of 1 and fails.
		return DbUtils.queryLong(0, "select count(*) from UNIQUEORPACKUNIQUECONTENTS UOPUC, UNIQUEORPACKCONTENTS UOPC, UNIQUEORPACK UOP"
				+ " where UOPC.UNIQUEORPACKCONTENTS_ID = UOPUC.UNIQUEORPACKCONTENTS_ID and UOP.UNIQUEITEM_ID = UOPC.UNIQUEITEM_ID and UOPUC.UNIQUEITEM_ID = ?"
				+ " and (UOP.CANCELTIMESTAMP is not null or UOP.DELIVERYTIMESTAMP is not null)", uniqueItemID) == 0;
	}
}
