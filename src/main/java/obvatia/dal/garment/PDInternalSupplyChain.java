/*
 * Maps InternalSupplyChain objects to INTERNALSUPPLYCHAIN rows. Each row links a stock room to a
 * supplying stock room for a stock definition per item and a grade category, with a sequence
 * number. create, store and loadInfo follow the FIELDS order through bindFields. Besides single
 * rows, whole sets can be removed by stock room, definition and grade, or applied in one pass from
 * per-row flags.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.InternalSupplyChain;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for the stock rooms that supply other stock rooms (INTERNALSUPPLYCHAIN). */
@Repository
public class PDInternalSupplyChain extends PersistenceDelegate<InternalSupplyChain> {

	private static final String FIELDS = "STOCKROOM_ID, SUPPLYINGSTOCKROOM_ID, STOCKDEFINITIONPERITEM_ID, GRADECATEGORY, SEQUENCENUMBER";

	public PDInternalSupplyChain() {
		CREATE = "insert into INTERNALSUPPLYCHAIN (INTERNALSUPPLYCHAIN_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?)";
		STORE = "update INTERNALSUPPLYCHAIN set " + FIELDS.replace(",", " = ?,") + " = ? where INTERNALSUPPLYCHAIN_ID = ?";
		LOAD = "select " + FIELDS + " from INTERNALSUPPLYCHAIN where INTERNALSUPPLYCHAIN_ID = ?";
		REMOVE = "delete from INTERNALSUPPLYCHAIN where INTERNALSUPPLYCHAIN_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, InternalSupplyChain po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "INTERNALSUPPLYCHAIN");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, InternalSupplyChain po, long sysUserID) throws Exception {
		// The ID takes parameter 6, after the five fields.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, InternalSupplyChain po) throws SQLException {
		// IDs of 0 or below are written as NULL, and loadInfo reads them back as 0 through
		// getLong.
		stmt.setObject(i++, po.getStockRoomID() > 0 ? po.getStockRoomID() : null);
		stmt.setObject(i++, po.getSupplyingStockRoomID() > 0 ? po.getSupplyingStockRoomID() : null);
		stmt.setObject(i++, po.getStockDefinitionPerItemID() > 0 ? po.getStockDefinitionPerItemID() : null);
		stmt.setInt(i++, po.getGradeCategory());
		stmt.setInt(i++, po.getSequenceNumber());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InternalSupplyChain po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setStockRoomID(rs.getLong(1));
			po.setSupplyingStockRoomID(rs.getLong(2));
			po.setStockDefinitionPerItemID(rs.getLong(3));
			po.setGradeCategory(rs.getInt(4));
			po.setSequenceNumber(rs.getInt(5));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<InternalSupplyChain> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return load(DbUtils.queryLongs("select INTERNALSUPPLYCHAIN_ID from INTERNALSUPPLYCHAIN order by INTERNALSUPPLYCHAIN_ID"));
	}

	private List<InternalSupplyChain> load(List<Long> ids) throws ServerArchipelException {
		List<InternalSupplyChain> result = new ArrayList<>();
		for (long id : ids) {
			InternalSupplyChain po = new InternalSupplyChain(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	public void deleteInternalSupplyChains(long stockRoomID, long stockDefinitionPerItemID, int gradeCategory) throws ServerArchipelException {
		// Removes every chain of the stock room for that definition and grade, whatever its
		// supplying stock room or sequence.
		DbUtils.update("delete from INTERNALSUPPLYCHAIN where STOCKROOM_ID = ? and STOCKDEFINITIONPERITEM_ID = ? and GRADECATEGORY = ?", stockRoomID,
				stockDefinitionPerItemID, gradeCategory);
	}

	/** Stores the supply chains by their flag: I inserted, U updated, D deleted. */
	public void updateInternalSupplyChains(List<InternalSupplyChain> iscList) throws ServerArchipelException {
		// Rows are handled in list order with one statement each; a flag other than I, U or D
		// leaves the row unchanged.
		for (InternalSupplyChain isc : iscList) {
			if (isc.getDbFlag() == 'I') {
				// create assigns a new ID from the table sequence and sets it on the object.
				create(isc);
			} else if (isc.getDbFlag() == 'U') {
				// store throws an SQLException with vendor code 1403 when the row's ID is no
				// longer in the table.
				store(isc);
			} else if (isc.getDbFlag() == 'D') {
				// Deletion uses only the ID, so a D row must carry the ID it was loaded with.
				remove(isc.getID());
			}
		}
	}
}
