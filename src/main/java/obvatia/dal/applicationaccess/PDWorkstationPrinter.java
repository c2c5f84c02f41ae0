/*
 * Maps each pairing of a workstation with a label printer it may use onto one WORKSTATIONPRINTER
 * row. The row is keyed by the workstation's ID and the WorkstationPrinter's own ID, which is the
 * label printer's. The single-row create, store and loadInfo bind the SQL set in the constructor.
 * getCollection reads every row in one query, and storeAll rewrites one workstation's whole set by
 * deleting its rows and inserting one per given printer. The default flag travels as 'Y' or 'N'.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationPrinter;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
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
 * Persistence for WORKSTATIONPRINTER rows: the label printers a workstation may use (key
 * WORKSTATION_ID, LABELPRINTER_ID; the object's id is the label printer's), DEFAULTPRINTER 'Y' for
 * the one it uses first.
 */
@Repository
public class PDWorkstationPrinter extends PersistenceDelegate<WorkstationPrinter> {

	/**
	 * The marker order of each statement is the order the bind methods below follow, so a change
	 * to a column list needs the matching change there.
	 */
	public PDWorkstationPrinter() {
		CREATE = "insert into WORKSTATIONPRINTER (WORKSTATION_ID, LABELPRINTER_ID, DEFAULTPRINTER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update WORKSTATIONPRINTER set DEFAULTPRINTER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATION_ID = ? and LABELPRINTER_ID = ?";
		LOAD = "select DEFAULTPRINTER, SYSTEMUSER_ID, TIMESTAMP from WORKSTATIONPRINTER where WORKSTATION_ID = ? and LABELPRINTER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WorkstationPrinter po, long sysUserID) throws Exception {
		// No ID is generated: the row's key is the workstation and label printer pair the object
		// already holds, and the label printer's ID is returned as the new ID.
		stmt.setLong(1, po.getWorkstation().getID());
		stmt.setLong(2, po.getID());
		stmt.setString(3, po.isDefaultPrinter() ? "Y" : "N");
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, WorkstationPrinter po, long sysUserID) throws Exception {
		stmt.setString(1, po.isDefaultPrinter() ? "Y" : "N");
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		// The key goes last, after the three set values, to match STORE's where clause. An update
		// that touches no row throws, so storing a pair that was never created fails instead of
		// inserting it.
		stmt.setLong(4, po.getWorkstation().getID());
		stmt.setLong(5, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkstationPrinter po) throws Exception {
		stmt.setLong(1, po.getWorkstation().getID());
		stmt.setLong(2, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Any DEFAULTPRINTER other than 'Y', null included, reads as not default.
			po.setDefaultPrinter("Y".equals(rs.getString(1)));
			po.setSystemUserID(rs.getLong(2));
			po.setTimestamp(rs.getTimestamp(3));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The printers of all workstations (ids and workstation only; the printers are not loaded). */
	@Override
	public List<WorkstationPrinter> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<WorkstationPrinter> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(
					"select WORKSTATION_ID, LABELPRINTER_ID, DEFAULTPRINTER, SYSTEMUSER_ID, TIMESTAMP from WORKSTATIONPRINTER order by WORKSTATION_ID, LABELPRINTER_ID");
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The workstation is likewise only an ID, and rows come sorted by workstation,
				// then printer.
				WorkstationPrinter wp = new WorkstationPrinter(rs.getLong(2));
				wp.setWorkstation(new Workstation(rs.getLong(1)));
				wp.setDefaultPrinter("Y".equals(rs.getString(3)));
				wp.setSystemUserID(rs.getLong(4));
				wp.setTimestamp(rs.getTimestamp(5));
				list.add(wp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	public void removeWorkstationPrinter(long workstationID, long labelPrinterID) throws ServerArchipelException {
		PDMenu.update("delete from WORKSTATIONPRINTER where WORKSTATION_ID = ? and LABELPRINTER_ID = ?", workstationID, labelPrinterID);
	}

	/**
	 * Replaces the printers of the workstation by the given ones (label printers; a
	 * WorkstationPrinter also carries its default flag).
	 */
	public void storeAll(long workstationID, ArrayList workstationPrinters) throws ServerArchipelException {
		// All of the workstation's rows are deleted first, so a null or empty list leaves it with
		// no printers, and an entry given twice is inserted twice.
		PDMenu.update("delete from WORKSTATIONPRINTER where WORKSTATION_ID = ?", workstationID);
		if (workstationPrinters == null) {
			return;
		}
		for (Object o : workstationPrinters) {
			// Entries that are not label printers are skipped without error.
			if (!(o instanceof LabelPrinter)) {
				continue;
			}
			LabelPrinter printer = (LabelPrinter) o;
			// Only an entry that is a WorkstationPrinter can carry the default flag, and any other
			// label printer is stored as 'N'. Each row is stamped with getSysUserID() and the
			// current time.
			boolean isDefault = o instanceof WorkstationPrinter && ((WorkstationPrinter) o).isDefaultPrinter();
			PDMenu.update("insert into WORKSTATIONPRINTER (WORKSTATION_ID, LABELPRINTER_ID, DEFAULTPRINTER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
					workstationID, printer.getID(), isDefault ? "Y" : "N", getSysUserID(), Timestamp.valueOf(LocalDateTime.now()));
		}
	}
}
