/*
 * Serves wearer inventory lines to the gateway in keyset pages across all customers. Each line
 * carries its customer, wearer, employment, product, size, finishing method, emblem and grade
 * references, plus modifications fetched by a second query per line. The class also resolves any
 * persistent object by its CODE column, using the class name as the table name. It clears the
 * decrease flag on a bounded number of non-unique items. Reads and writes use Transaction's
 * connection and the DbUtils helpers.
 */
package obvatia.dal.rest;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.ModificationDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.WearerInventoryDTO;
import obvatia.rest.gateway.dtos.WearerInventoryInfoRequestDTO;
import obvatia.util.ABSDateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The wearer inventory look-ups of the gateway: pages of wearer inventory lines (keyset pagination
 * on TIMESTAMP, WEARERINVENTORY_ID), objects by code, and the decrease flags of non-unique items.
 */
@Repository
public class PDWearerInventoryRest implements IPersistenceDelegateBasic {

	/**
	 * Pages wearer inventory lines in (TIMESTAMP, WEARERINVENTORY_ID) order. getNrRecords()+1 rows
	 * are fetched but only getNrRecords() are mapped; the surplus row decides hasNextPage.
	 */
	public PaginableList<WearerInventoryDTO> getWearerInventoryList(PaginationRequestParamDTO paginationInfo, WearerInventoryInfoRequestDTO request)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WearerInventoryDTO> list = new ArrayList<>();
		long wearerInventoryID = 0L;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			// The where clause drops rows with a null TIMESTAMP, since comparisons with null are
			// never true. The second column therefore equals WI.TIMESTAMP for every returned row.
			String sqlStatement = "select WI.WEARERINVENTORY_ID, GREATEST(NVL(WI.TIMESTAMP, ?), WI.TIMESTAMP), C.CUSTOMERNUMBER, C.CUSTOMER_ID, W.WEARERNUMBER, "
					+ "W.WEARER_ID, WE.WEAREREMPLOYMENT_ID, WE.SEQUENCENUMBER, WE.DISPENSECREDIT, P.PRODUCT_ID, P.CODE, S.SIZEDEFINITION_ID, S.CODE, "
					+ "F.FINISHINGMETHOD_ID, F.CODE, WI.DATEACTIVE, WI.DATEINACTIVE, WI.MAXINVENTORY, WI.CIRCINVENTORY, WI.FREEOFCHARGEQTY, "
					+ "WI.CHANGESPERWEEK, WI.REMARK, WI.EMBLEMTEMPLATE_ID, WI.SPECIALGRADE_ID, ET.CODE, QG.CODE "
					+ "from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID "
					+ "join WEARER W on W.WEARER_ID = WE.WEARER_ID join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID "
					+ "left join PRODUCT P on P.PRODUCT_ID = WI.PRODUCT_ID left join SIZEDEFINITION S on S.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID "
					+ "left join FINISHINGMETHOD F on F.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID "
					+ "left join EMBLEMTEMPLATE ET on ET.EMBLEMTEMPLATE_ID = WI.EMBLEMTEMPLATE_ID left join QUALITYGRADE QG on QG.QUALITYGRADE_ID = WI.SPECIALGRADE_ID "
					+ "where (WI.TIMESTAMP > ? or (WI.TIMESTAMP = ? and WI.WEARERINVENTORY_ID > ?)) "
					+ "order by WI.TIMESTAMP, WI.WEARERINVENTORY_ID fetch next ? ROWS only";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			// This fills the NVL placeholder in the select list, which comes before the
			// where-clause placeholders and so takes index 1.
			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			// one extra row tells whether there is a next page
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);
			rs = stmt.executeQuery();
			while (list.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				wearerInventoryID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				WearerInventoryDTO dto = new WearerInventoryDTO();
				dto.setWearerInventoryID(wearerInventoryID);
				// Product, size, finishing method, emblem template and grade come from left joins:
				// their IDs read as 0 and their codes as null when the line has none. The
				// customer, wearer and employment joins are inner, so a line lacking any of them
				// never appears.
				dto.setCustomerNumber(rs.getLong(index++));
				dto.setCustomerID(rs.getLong(index++));
				dto.setWearerNumber(rs.getLong(index++));
				dto.setWearerID(rs.getLong(index++));
				dto.setWearerEmploymentID(rs.getLong(index++));
				dto.setSequenceNumber(rs.getLong(index++));
				dto.setDispenseCredit(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setFinishingMethodID(rs.getLong(index++));
				dto.setFinishingMethodCode(rs.getString(index++));
				dto.setDateActive(rs.getDate(index++));
				dto.setDateInactive(rs.getDate(index++));
				// index is not advanced here, so setMaxInv and setMaxInventory both read
				// MAXINVENTORY, once as int and once as long. CIRCINVENTORY is read at the next
				// index.
				dto.setMaxInv(rs.getInt(index));
				dto.setMaxInventory(rs.getLong(index++));
				dto.setCircInv(rs.getInt(index++));
				dto.setFreeOfChargeQty(rs.getInt(index++));
				dto.setChangesPerWeek(rs.getInt(index++));
				dto.setRemark(rs.getString(index++));
				dto.setEmblemTemplateID(rs.getLong(index++));
				dto.setSpecialGradeId(rs.getLong(index++));
				// the codes and modifications as an add takes them
				dto.setEmblemTemplate(rs.getString(index++));
				dto.setSpecialGrade(rs.getString(index));
				// Runs one more query per mapped line while the page's result set is still open.
				dto.setModifications(getModifications(wearerInventoryID));
				list.add(dto);
			}
			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new PaginableList<>(list, hasNextPage ? wearerInventoryID : 0L, timestamp);
	}

	/** The modifications of the wearer inventory line by group and modification code, in slot order. */
	private List<ModificationDTO> getModifications(long wearerInventoryID) throws ServerArchipelException {
		List<ModificationDTO> modifications = new ArrayList<>();
		// The group code is found through the line's product and the modification's SEQUENCENUMBER
		// in PRODUCTMODIFICATIONGROUP; a modification whose slot has no group row there is left
		// out by the inner join.
		for (Object[] row : DbUtils.queryRows("select MG.CODE, M.CODE from WEARERINVENTORYMODIFICATION WIM "
				+ "join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = WIM.WEARERINVENTORY_ID "
				+ "join PRODUCTMODIFICATIONGROUP PMG on PMG.PRODUCT_ID = WI.PRODUCT_ID and PMG.SEQUENCENUMBER = WIM.SEQUENCENUMBER "
				+ "join MODIFICATIONGROUP MG on MG.MODIFICATIONGROUP_ID = PMG.MODIFICATIONGROUP_ID join MODIFICATION M on M.MODIFICATION_ID = WIM.MODIFICATION_ID "
				+ "where WIM.WEARERINVENTORY_ID = ? order by WIM.SEQUENCENUMBER", wearerInventoryID)) {
			ModificationDTO modification = new ModificationDTO();
			modification.setModificationGroupCode((String) row[0]);
			modification.setModificationCode((String) row[1]);
			modifications.add(modification);
		}
		return modifications;
	}

	/**
	 * Finds the object of its class (table named as the class, with CODE and <TABLE>_ID) by the
	 * code: its ID, -1 when there is none (mustExist: an exception then); load: the whole object.
	 */
	@SuppressWarnings("unchecked")
	public void retrieveObjectByCode(PersistentObject po, String code, boolean mustExist, boolean load) throws ServerArchipelException {
		// Example: a Product object gives table PRODUCT and the query select PRODUCT_ID from
		// PRODUCT where CODE = ?. A null code skips the query and yields -1; -1 is also passed as
		// the value for a code with no row.
		String table = po.getClass().getSimpleName().toUpperCase();
		long id = code == null ? -1 : DbUtils.queryLong(-1, "select " + table + "_ID from " + table + " where CODE = ?", code);
		// The ID is written even when it is -1, so an object that was not found carries -1
		// afterwards.
		po.setID(id);
		if (id < 0) {
			if (mustExist) {
				throw new ServerArchipelException(po.getClass().getSimpleName() + " " + code + " does not exist");
			}
			return;
		}
		// Loads through the delegate registered for the object's runtime class; the double cast
		// only widens the wildcard type so that load accepts a PersistentObject.
		if (load) {
			((IPersistenceDelegate<PersistentObject>) (IPersistenceDelegate<?>) PersistenceDelegate.getPersistenceDelegateByPO(po.getClass())).load(po);
		}
	}

	/**
	 * Takes the decrease flag (a flag of automatic flag event 7) off at most count non-unique items
	 * of the wearer inventory line; the number taken off.
	 */
	public int updateNonUniqueItemDecreaseFlag(long wearerInventoryID, int count) throws ServerArchipelException {
		// A zero or negative count returns before any query runs.
		if (count <= 0) {
			return 0;
		}
		// Items are taken newest issue date first, ties broken by the highest ID, so the most
		// recent items lose the flag first.
		List<Long> ids = DbUtils.queryLongs("select N.NONUNIQUEITEM_ID from NONUNIQUEITEM N, AUTOMATICFLAG AF where N.WEARERINVENTORY_ID = ? "
				+ "and N.FLAG_ID = AF.FLAG_ID and AF.EVENT = 7 order by N.ISSUEDATE desc, N.NONUNIQUEITEM_ID desc", wearerInventoryID);
		int removed = 0;
		for (Long id : ids) {
			if (removed == count) {
				break;
			}
			// Adds the rows actually updated, so the result can be below count; for example, count
			// 3 with two flagged items clears both and returns 2.
			removed += DbUtils.update("update NONUNIQUEITEM set FLAG_ID = null, FLAGSTARTDATE = null where NONUNIQUEITEM_ID = ?", id);
		}
		return removed;
	}
}
