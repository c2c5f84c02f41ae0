package obvatia.dal.garment;

import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.WearerInventoryModDTO;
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
 * Persistence for WEARERINVENTORY (the garments a wearer employment is entitled to) and its
 * modifications, WEARERINVENTORYMODIFICATION (one modification per modification group of the
 * product, the group found by its SEQUENCENUMBER in PRODUCTMODIFICATIONGROUP).
 */
@Repository
public class PDWearerInventory extends PersistenceDelegate<WearerInventory> {

	public PDWearerInventory() {
		CREATE = "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, MAXINVENTORY, CIRCINVENTORY, CHANGESPERWEEK, "
				+ "FREEOFCHARGEQTY, DATEACTIVE, DATEINACTIVE, REMARK, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")";
		STORE = "update WEARERINVENTORY set WEAREREMPLOYMENT_ID = ?, PRODUCT_ID = ?, MAXINVENTORY = ?, CIRCINVENTORY = ?, CHANGESPERWEEK = ?, "
				+ "FREEOFCHARGEQTY = ?, DATEACTIVE = ?, DATEINACTIVE = ?, REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?";
		LOAD = "select WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, MAXINVENTORY, CIRCINVENTORY, CHANGESPERWEEK, FREEOFCHARGEQTY, "
				+ "DATEACTIVE, DATEINACTIVE, REMARK, SYSTEMUSER_ID, TIMESTAMP from WEARERINVENTORY where WEARERINVENTORY_ID = ?";
		REMOVE = "delete from WEARERINVENTORY where WEARERINVENTORY_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WearerInventory po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WEARERINVENTORY");
		stmt.setLong(1, id);
		setValues(stmt, po, 2, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WearerInventory po, long sysUserID) throws Exception {
		stmt.setLong(setValues(stmt, po, 1, sysUserID), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int setValues(PreparedStatement stmt, WearerInventory po, int idx, long sysUserID) throws SQLException {
		stmt.setObject(idx++, po.getWearerEmployment() != null ? po.getWearerEmployment().getID() : null);
		stmt.setObject(idx++, po.getProduct() != null ? po.getProduct().getID() : null);
		stmt.setInt(idx++, po.getMaxInventory());
		stmt.setInt(idx++, po.getCircInventory());
		stmt.setInt(idx++, po.getChangesPerWeek());
		stmt.setInt(idx++, po.getFreeOfChargeQty());
		stmt.setTimestamp(idx++, po.getDateActive() != null ? new Timestamp(po.getDateActive().getTime()) : null);
		stmt.setTimestamp(idx++, po.getDateInActive() != null ? new Timestamp(po.getDateInActive().getTime()) : null);
		stmt.setString(idx++, po.getRemark());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerInventory po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
			po.setProduct(new Product(rs.getLong(3)));
			po.setMaxInventory(rs.getInt(4));
			po.setCircInventory(rs.getInt(5));
			po.setChangesPerWeek(rs.getInt(6));
			po.setFreeOfChargeQty(rs.getInt(7));
			po.setDateActive(rs.getTimestamp(8));
			po.setDateInActive(rs.getTimestamp(9));
			po.setRemark(rs.getString(10));
			po.setSystemUserID(rs.getLong(11));
			po.setTimestamp(rs.getTimestamp(12));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The modifications of the wearer inventory line with their modification groups, for the RA. */
	public List<WearerInventoryModDTO> getAllModificationsPerWearerInvForRA(long wearerInventoryID) throws ServerArchipelException {
		List<WearerInventoryModDTO> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select WIM.MODIFICATION_ID, PMG.MODIFICATIONGROUP_ID "
					+ "from WEARERINVENTORYMODIFICATION WIM join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = WIM.WEARERINVENTORY_ID "
					+ "left outer join PRODUCTMODIFICATIONGROUP PMG on PMG.PRODUCT_ID = WI.PRODUCT_ID and PMG.SEQUENCENUMBER = WIM.SEQUENCENUMBER "
					+ "where WIM.WEARERINVENTORY_ID = ? order by WIM.SEQUENCENUMBER");
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				WearerInventoryModDTO dto = new WearerInventoryModDTO();
				dto.setModificationID(rs.getLong(1));
				dto.setModificationGroupID(rs.getLong(2));
				result.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** All rows (the criteria are not applied), each loaded with loadInfo. */
	@Override
	public List<WearerInventory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<WearerInventory> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select WEARERINVENTORY_ID from WEARERINVENTORY order by WEARERINVENTORY_ID");
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(new WearerInventory(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		for (WearerInventory po : result) {
			loadInfo(po);
		}
		return result;
	}
}
