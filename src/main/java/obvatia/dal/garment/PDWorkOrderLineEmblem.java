/*
 * Maps work order line emblems to and from WORKORDERLINEEMBLEM rows, using the SQL that the
 * constructor puts in the inherited CREATE, STORE, LOAD and REMOVE strings. create and store share
 * bindFields, so the column order of FIELDS must match the order in which bindFields sets
 * parameters and loadInfo reads columns. References to other objects are stored as bare IDs and
 * read back as new objects that hold only that ID. The list queries fetch IDs first and then run
 * loadInfo once for each ID.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Placement;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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

/** Persistence for the emblems ordered with work order lines (WORKORDERLINEEMBLEM). */
@Repository
public class PDWorkOrderLineEmblem extends PersistenceDelegate<WorkOrderLineEmblem> {

	/**
	 * Order matters here: bindFields binds, and loadInfo reads, columns 1 to 13 in exactly this
	 * order, so a column added here must be added at the same position in both.
	 */
	private static final String FIELDS = "WORKORDERLINE_ID, EMBLEMTEMPLATELINE_ID, PLACEMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, QTYREQUESTED, QTYISSUED, SALESPRICE, ATTACHMENTBY, EMBROIDERYLETTERING, EMBROIDERYLETTERINGLINE1, EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3";

	public PDWorkOrderLineEmblem() {
		// One placeholder for the ID plus thirteen for FIELDS, fourteen in all.
		CREATE = "insert into WORKORDERLINEEMBLEM (WORKORDERLINEEMBLEM_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Turns "A, B" into "A = ?, B = ?" by replacing each comma and appending the last " = ?";
		// with thirteen fields the ID becomes the fourteenth parameter.
		STORE = "update WORKORDERLINEEMBLEM set " + FIELDS.replace(",", " = ?,") + " = ? where WORKORDERLINEEMBLEM_ID = ?";
		LOAD = "select " + FIELDS + " from WORKORDERLINEEMBLEM where WORKORDERLINEEMBLEM_ID = ?";
		REMOVE = "delete from WORKORDERLINEEMBLEM where WORKORDERLINEEMBLEM_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WorkOrderLineEmblem po, long sysUserID) throws Exception {
		// A fresh ID is always taken for the table, whatever ID the object held before, and it is
		// set on the object only after the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "WORKORDERLINEEMBLEM");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WorkOrderLineEmblem po, long sysUserID) throws Exception {
		// bindFields starts at 1 and returns the index after its last field, 14 here, which is the
		// placeholder for the WHERE ID.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		// No row updated means no emblem has this ID; it fails with the same SQLException 1403
		// that loadInfo uses for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the thirteen FIELDS values from index i on, each i++ moving one parameter, and returns
	 * the next free index (i + 13) so the caller can bind what follows.
	 */
	private int bindFields(PreparedStatement stmt, int i, WorkOrderLineEmblem po) throws SQLException {
		// The references use setObject because they can be absent, as loadInfo shows by reading
		// them back as null; the counts and the price use primitive setters.
		stmt.setObject(i++, DbUtils.idOf(po.getWorkOrderLine()));
		stmt.setObject(i++, DbUtils.idOf(po.getEmblemTemplateLine()));
		stmt.setObject(i++, DbUtils.idOf(po.getPlacement()));
		stmt.setObject(i++, DbUtils.idOf(po.getProduct()));
		stmt.setObject(i++, DbUtils.idOf(po.getSizeDefinition()));
		stmt.setInt(i++, po.getQtyRequested());
		stmt.setInt(i++, po.getQtyIssued());
		stmt.setDouble(i++, po.getSalesPrice());
		stmt.setInt(i++, po.getAttachmentBy());
		// The flag is stored as "Y" or "N"; loadInfo treats anything but "Y", null included, as
		// false.
		stmt.setString(i++, po.isEmbroideryLettering() ? "Y" : "N");
		stmt.setString(i++, po.getEmbroideryLetteringLine1());
		stmt.setString(i++, po.getEmbroideryLetteringLine2());
		stmt.setString(i++, po.getEmbroideryLetteringLine3());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkOrderLineEmblem po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// getObject is checked first because getLong returns 0 for SQL NULL, which would
			// otherwise turn an empty reference into an object with ID 0.
			po.setWorkOrderLine(rs.getObject(1) == null ? null : new WorkOrderLine(rs.getLong(1)));
			po.setEmblemTemplateLine(rs.getObject(2) == null ? null : new EmblemTemplateLine(rs.getLong(2)));
			po.setPlacement(rs.getObject(3) == null ? null : new Placement(rs.getLong(3)));
			po.setProduct(rs.getObject(4) == null ? null : new Product(rs.getLong(4)));
			po.setSizeDefinition(rs.getObject(5) == null ? null : new SizeDefinition(rs.getLong(5)));
			po.setQtyRequested(rs.getInt(6));
			po.setQtyIssued(rs.getInt(7));
			po.setSalesPrice(rs.getDouble(8));
			po.setAttachmentBy(rs.getInt(9));
			po.setEmbroideryLettering("Y".equals(rs.getString(10)));
			po.setEmbroideryLetteringLine1(rs.getString(11));
			po.setEmbroideryLetteringLine2(rs.getString(12));
			po.setEmbroideryLetteringLine3(rs.getString(13));
		} finally {
			// Closes the result set even when the no-row exception is thrown; the statement is
			// passed in and is not closed here.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<WorkOrderLineEmblem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Loads every emblem of the table in ID order, with one loadInfo query per ID.
		return load(DbUtils.queryLongs("select WORKORDERLINEEMBLEM_ID from WORKORDERLINEEMBLEM order by WORKORDERLINEEMBLEM_ID"));
	}

	/**
	 * Builds each emblem from its ID alone and fills it through loadInfo, so n IDs cost n + 1
	 * queries; the result keeps the order of the IDs.
	 */
	private List<WorkOrderLineEmblem> load(List<Long> ids) throws ServerArchipelException {
		List<WorkOrderLineEmblem> result = new ArrayList<>();
		for (long id : ids) {
			WorkOrderLineEmblem po = new WorkOrderLineEmblem(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	/** The emblems of all lines of the work order. */
	public List<WorkOrderLineEmblem> loadAllWO(long workOrderID) throws ServerArchipelException {
		// The join to WORKORDERLINE reaches the emblems through their lines, since
		// WORKORDERLINEEMBLEM holds only the line ID and not the work order.
		return load(DbUtils.queryLongs("select wole.WORKORDERLINEEMBLEM_ID from WORKORDERLINEEMBLEM wole, WORKORDERLINE wol where wol.WORKORDERLINE_ID = "
				+ "wole.WORKORDERLINE_ID and wol.WORKORDER_ID = ? order by wole.WORKORDERLINEEMBLEM_ID", workOrderID));
	}

	/** The work order of the emblem with its origin and processing stock room, or null. */
	public WorkOrder getWorkOrderOriginAndStockRoom(long emblemID) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select wo.WORKORDER_ID, wo.ORIGIN, wo.PROCESSINGSTOCKROOM_ID from WORKORDER wo, WORKORDERLINE wol, "
				+ "WORKORDERLINEEMBLEM wole where wole.WORKORDERLINEEMBLEM_ID = ? and wol.WORKORDERLINE_ID = wole.WORKORDERLINE_ID and wo.WORKORDER_ID = wol.WORKORDER_ID",
				emblemID);
		// There is no row when the emblem does not exist or has no line or work order to join to.
		if (rows.isEmpty()) {
			return null;
		}
		// Only the first row is read, and the work order returned holds nothing but its ID, origin
		// and processing stock room.
		WorkOrder wo = new WorkOrder(DbUtils.asLong(rows.get(0)[0]));
		wo.setOrigin((int) DbUtils.asLong(rows.get(0)[1]));
		// A work order without a processing stock room gets null, not a stock room with ID 0.
		wo.setProcessingStockRoom(rows.get(0)[2] == null ? null : new StockRoom(DbUtils.asLong(rows.get(0)[2])));
		return wo;
	}
}
