package obvatia.dal.garment;

import obvatia.bl.garment.LabelLayout;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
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
		CREATE = "insert into LABELLAYOUT (LABELLAYOUT_ID, CODE, DESCRIPTION) values (?, ?, ?)";
		STORE = "update LABELLAYOUT set CODE = ?, DESCRIPTION = ? where LABELLAYOUT_ID = ?";
		LOAD = "select LABELLAYOUT_ID, CODE, DESCRIPTION from LABELLAYOUT where LABELLAYOUT_ID = ?";
		REMOVE = "delete from LABELLAYOUT where LABELLAYOUT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, LabelLayout po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "LABELLAYOUT");
		stmt.setLong(1, id);
		stmt.setString(2, po.getCode());
		stmt.setString(3, po.getDescription());
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LabelLayout po, long sysUserID) throws Exception {
		stmt.setString(1, po.getCode());
		stmt.setString(2, po.getDescription());
		stmt.setLong(3, po.getID());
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
			stmt = Transaction.getConnection().prepareStatement("select LL.LABELLAYOUT_ID, LL.CODE, LL.DESCRIPTION from LABELLAYOUT LL "
					+ "where exists (select 1 from LABELPRINTERCONFIG C, LABELPRINTER P where C.LABELLAYOUT_ID = LL.LABELLAYOUT_ID "
					+ "and P.LABELPRINTER_ID = C.LABELPRINTER_ID and P.PLANT_ID = ?) order by LL.LABELLAYOUT_ID");
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				LabelLayout ll = new LabelLayout(rs.getLong(1));
				ll.setCode(rs.getString(2));
				ll.setDescription(rs.getString(3));
				return ll;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/** All rows (the criteria are not applied), each loaded with loadInfo. */
	@Override
	public List<LabelLayout> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<LabelLayout> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select LABELLAYOUT_ID from LABELLAYOUT order by LABELLAYOUT_ID");
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(new LabelLayout(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		for (LabelLayout po : result) {
			loadInfo(po);
		}
		return result;
	}
}
