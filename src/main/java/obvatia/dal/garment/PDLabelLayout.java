/*
 * Reads and writes LABELLAYOUT rows and chooses which layout a label is printed with. Most lookups
 * query for one layout ID and pass it to layout, which turns an ID of 0 or below into null and
 * otherwise loads the row with loadInfo. The choice falls back step by step, for instance from a
 * wearer function's layout to the default of a label type. The two methods that run their own
 * statements pass any exception to ExceptionHandlerServer.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.LabelLayout;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.scan.ScannedItemDTO;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for LABELLAYOUT, the layouts that labels are printed with. */
@Repository
public class PDLabelLayout extends PersistenceDelegate<LabelLayout> {

	public PDLabelLayout() {
		// With no FIELDS constant, the four statements list their columns directly, and create and
		// store bind them by fixed index.
		CREATE = "insert into LABELLAYOUT (LABELLAYOUT_ID, CODE, DESCRIPTION, LABELTYPE) values (?, ?, ?, ?)";
		STORE = "update LABELLAYOUT set CODE = ?, DESCRIPTION = ?, LABELTYPE = ? where LABELLAYOUT_ID = ?";
		// The ID is selected as column 1, so loadInfo reads the other fields from column 2.
		LOAD = "select LABELLAYOUT_ID, CODE, DESCRIPTION, LABELTYPE from LABELLAYOUT where LABELLAYOUT_ID = ?";
		REMOVE = "delete from LABELLAYOUT where LABELLAYOUT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, LabelLayout po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "LABELLAYOUT");
		stmt.setLong(1, id);
		stmt.setString(2, po.getCode());
		stmt.setString(3, po.getDescription());
		stmt.setInt(4, po.getLabelType());
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LabelLayout po, long sysUserID) throws Exception {
		stmt.setString(1, po.getCode());
		stmt.setString(2, po.getDescription());
		stmt.setInt(3, po.getLabelType());
		stmt.setLong(4, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LabelLayout po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setCode(rs.getString(2));
			po.setDescription(rs.getString(3));
			po.setLabelType(rs.getInt(4));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The first label layout (lowest ID) configured for a label printer of the plant
	 * (LABELPRINTERCONFIG), or null. The print engine is not stored with the printers, so it
	 * does not narrow the choice.
	 */
	public LabelLayout getDefaultConfiguredLabelLayout(long plantID, long labelPrintEngineID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The exists clause returns each layout once, however many printers of the plant use
			// it, and the lowest ID is taken.
			stmt = Transaction.getConnection().prepareStatement("select LL.LABELLAYOUT_ID, LL.CODE, LL.DESCRIPTION from LABELLAYOUT LL "
					+ "where exists (select 1 from LABELPRINTERCONFIG C, LABELPRINTER P where C.LABELLAYOUT_ID = LL.LABELLAYOUT_ID "
					+ "and P.LABELPRINTER_ID = C.LABELPRINTER_ID and P.PLANT_ID = ?) order by LL.LABELLAYOUT_ID");
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Only the ID, code and description are set; the label type is not loaded here.
				LabelLayout ll = new LabelLayout(rs.getLong(1));
				ll.setCode(rs.getString(2));
				ll.setDescription(rs.getString(3));
				return ll;
			}
		} catch (Exception e) {
			// When handle returns instead of throwing, the method falls through to null.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/** The layouts of the criteria's label type (all without one), each loaded with loadInfo. */
	@Override
	public List<LabelLayout> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<LabelLayout> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A criteria without labelType gives -1, which switches the type filter off: binding
			// the same value to both placeholders makes "? = -1" true for every row.
			long labelType = DbUtils.conditionLong(sc, "labelType", -1);
			stmt = Transaction.getConnection().prepareStatement("select LABELLAYOUT_ID from LABELLAYOUT where (? = -1 or LABELTYPE = ?) order by LABELLAYOUT_ID");
			stmt.setLong(1, labelType);
			stmt.setLong(2, labelType);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(new LabelLayout(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Loading runs after the statement and result set are closed, so loadInfo's own query
		// never runs while this one is still open.
		for (LabelLayout po : result) {
			loadInfo(po);
		}
		return result;
	}

	private LabelLayout layout(long id) throws ServerArchipelException {
		// Catches the -1 fallback and the null of min over no rows, so callers get null rather
		// than an empty layout.
		if (id <= 0) {
			return null;
		}
		LabelLayout ll = new LabelLayout(id);
		loadInfo(ll);
		return ll;
	}

	/** The default layout of the label type (the one marked default, else the first of the type), or null. */
	public LabelLayout getDefaultLabelLayout(int labelType) throws ServerArchipelException {
		// nvl turns a missing DEFAULTLAYOUT into 'N', and descending order puts 'Y' first.
		// Example: layouts 3 (no flag), 5 ('N') and 9 ('Y') sort as 9, 3, 5, so 9 is returned;
		// without a 'Y', 3 would be.
		return layout(DbUtils.queryLong(-1, "select LABELLAYOUT_ID from LABELLAYOUT where LABELTYPE = ? order by nvl(DEFAULTLAYOUT, 'N') desc, LABELLAYOUT_ID",
				labelType));
	}

	/** The layout of the labels printed on receiving stock: that of the stock label lines for it, else the default of the type (any type: -1). */
	public LabelLayout getLabelLayoutForReceiveOnStock(int labelType) throws ServerArchipelException {
		// A configured receive-on-stock layout wins whatever labelType is.
		long id = DbUtils.queryLong(-1, "select min(LABELLAYOUT_ID) from STOCKLABELS where DIALOGCODE = 'RECEIVEONSTOCK' and LABELLAYOUT_ID is not null");
		if (id > 0) {
			return layout(id);
		}
		// A negative labelType takes the lowest-ID layout marked 'Y', of any type; otherwise the
		// default of that type is used.
		return labelType < 0 ? layout(DbUtils.queryLong(-1, "select min(LABELLAYOUT_ID) from LABELLAYOUT where DEFAULTLAYOUT = 'Y'"))
				: getDefaultLabelLayout(labelType);
	}

	public LabelLayout getLabelLayoutForCurtains() throws ServerArchipelException {
		// Returns the lowest-ID layout whose purpose is curtains, or null.
		return layout(DbUtils.queryLong(-1, "select min(LABELLAYOUT_ID) from LABELLAYOUT where PURPOSE = 'CURTAINS'"));
	}

	/** The code label layout of the item's wearer function, else the default code label layout (type 1); -1 when there is none. */
	public long getLabelLayoutForUniqueItem(ScannedItemDTO scannedItem) throws ServerArchipelException {
		// Goes from the scanned item's wearer employment to the code label layout of its wearer
		// function.
		long id = DbUtils.queryLong(-1, "select wf.CODELABELLAYOUT_ID from WEAREREMPLOYMENT we, WEARERFUNCTION wf where wf.WEARERFUNCTION_ID = we.WEARERFUNCTION_ID "
				+ "and we.WEAREREMPLOYMENT_ID = ?", scannedItem.getWearerEmploymentID());
		if (id > 0) {
			return id;
		}
		LabelLayout ll = getDefaultLabelLayout(1);
		// Returns an ID rather than a layout, so the fallback layout's ID is passed on and -1
		// stands for none.
		return ll == null ? -1 : ll.getID();
	}

	/** The layout that the unique item's label was last printed with, to print it again; -1 when it has none. */
	public long getLayoutForReprintLabels(long uniqueItemID) throws ServerArchipelException {
		// The highest PRINTQUEUE_ID is taken as the item's latest print.
		return DbUtils.queryLong(-1, "select LABELLAYOUT_ID from PRINTQUEUE where UNIQUEITEM_ID = ? and LABELLAYOUT_ID is not null order by PRINTQUEUE_ID desc",
				uniqueItemID);
	}

	/** The layouts that can be chosen for a customer. */
	public List<LabelLayout> getCollectionForCustomerScreen() throws ServerArchipelException {
		List<LabelLayout> result = new ArrayList<>();
		// Sorted by code, with each layout fully loaded.
		for (long id : DbUtils.queryLongs("select LABELLAYOUT_ID from LABELLAYOUT order by CODE")) {
			result.add(layout(id));
		}
		return result;
	}
}
