/*
 * Reads and writes dialogs in DIALOGS and answers the lookups that screens and licensing need.
 * Dialogs can be filtered by activity, by the plant's licence, by report links or by logged
 * process runs, and the class also returns predefined reports and web menu dialogs. Most lists go
 * through query, which joins selection criteria and a fixed condition into one WHERE clause over
 * COLUMNS and orders by code. The rest use rows, which returns raw column arrays, and update for
 * single statements. Licence data comes from the latest LicInfo held by the ServerMgr bean, and
 * licence plants are matched to plants by code.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.PredefinedReport;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.applicationaccess.WebMenuDialog;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the dialogs (screens) of DIALOGS, their predefined reports (PREDEFINEDREPORT) and
 * the web dialogs of WEBMENUDIALOG. A dialog is licensed while it is active (ACTIVE is not 'N'); the
 * licence flags (demo, grid only, ...) are not stored but read from the licence.
 */
@Repository
public class PDDialogs extends PersistenceDelegate<Dialogs> {

	/**
	 * Shared by LOAD and query; read takes the values by these positions, and every condition uses
	 * the alias T.
	 */
	private static final String COLUMNS = "T.DIALOG_ID, T.CODE, T.DESCRIPTION, T.ACTIVE, T.REPORTSERVERCLUSTER_ID, T.SYSTEMUSER_ID, T.TIMESTAMP";

	/**
	 * A NULL ACTIVE counts as active, the same rule that read applies with !"N".equals.
	 */
	private static final String ACTIVE = "(T.ACTIVE is null or T.ACTIVE <> 'N')";

	public PDDialogs() {
		CREATE = "insert into DIALOGS (DIALOG_ID, CODE, DESCRIPTION, ACTIVE, REPORTSERVERCLUSTER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update DIALOGS set CODE = ?, DESCRIPTION = ?, ACTIVE = ?, REPORTSERVERCLUSTER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DIALOG_ID = ?";
		LOAD = "select " + COLUMNS + " from DIALOGS T where T.DIALOG_ID = ?";
		REMOVE = "delete from DIALOGS where DIALOG_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Dialogs po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "DIALOGS");
		stmt.setLong(1, id);
		stmt.setString(2, po.getCode());
		stmt.setString(3, po.getDescription());
		stmt.setString(4, po.isActive() ? "Y" : "N");
		// A dialog without a cluster is bound as null; read maps a NULL column back to a null
		// cluster.
		stmt.setObject(5, po.getReportServerCluster() == null ? null : po.getReportServerCluster().getID());
		stmt.setLong(6, sysUserID);
		stmt.setTimestamp(7, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Dialogs po, long sysUserID) throws Exception {
		stmt.setString(1, po.getCode());
		stmt.setString(2, po.getDescription());
		stmt.setString(3, po.isActive() ? "Y" : "N");
		stmt.setObject(4, po.getReportServerCluster() == null ? null : po.getReportServerCluster().getID());
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(7, po.getID());
		// No row updated means no dialog has the ID, and this is raised as an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Dialogs po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	private void read(ResultSet rs, Dialogs po) throws SQLException {
		// Unlike loaders that leave the ID to the caller, this one takes it from column 1, because
		// query builds the objects with no ID.
		po.setID(rs.getLong(1));
		po.setCode(rs.getString(2));
		po.setDescription(rs.getString(3));
		po.setActive(!"N".equals(rs.getString(4)));
		// wasNull right after getLong tells a NULL column apart from an ID of 0.
		long cluster = rs.getLong(5);
		po.setReportServerCluster(rs.wasNull() ? null : new ReportServerCluster(cluster));
		po.setSystemUserID(rs.getLong(6));
		po.setTimestamp(rs.getTimestamp(7));
	}

	@Override
	public List<Dialogs> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, null, null);
	}

	/** The licensed (active) dialogs that meet the criteria. */
	public List<Dialogs> getCollectionLicensed(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, ACTIVE, null);
	}

	/** The licensed dialogs that meet the criteria and that the licence gives the plant (through its modules). */
	public List<Dialogs> getCollectionLicensedForPlant(SelectionCriteria sc, long plantID) throws ServerArchipelException {
		// The codes are gathered once and the licensed list is filtered in memory; an empty set,
		// from a missing licence or plant, gives an empty list.
		Set<String> codes = plantDialogCodes(plantID);
		List<Dialogs> list = new ArrayList<>();
		for (Dialogs dlg : getCollectionLicensed(sc)) {
			if (codes.contains(dlg.getCode())) {
				list.add(dlg);
			}
		}
		return list;
	}

	private Set<String> plantDialogCodes(long plantID) throws ServerArchipelException {
		Set<String> codes = new HashSet<>();
		LicInfo licInfo = Main.getBean(ServerMgr.class).getLatestLicInfo();
		// The plant's code is needed because licence plants are identified by code, not by ID.
		List<Object[]> plant = rows("select CODE from PLANT where PLANT_ID = ?", plantID);
		if (licInfo == null || plant.isEmpty()) {
			return codes;
		}
		for (PlantInfo plantInfo : licInfo.getPlants()) {
			// Every licence plant with the same code adds to the set, so the codes from duplicate
			// entries are merged.
			if (!String.valueOf(plant.get(0)[0]).equals(plantInfo.getCode())) {
				continue;
			}
			if (plantInfo.getDialogList() != null) {
				// Codes come both from dialogs licensed to the plant directly and from those of
				// each licensed module; the set drops duplicates.
				plantInfo.getDialogList().forEach(d -> codes.add(d.getCode()));
			}
			for (Module module : plantInfo.getModuleList()) {
				if (module.getDialogList() != null) {
					module.getDialogList().forEach(d -> codes.add(d.getCode()));
				}
			}
		}
		return codes;
	}

	/** Sets the licence flags of the dialog from the licence's dialog of the same code. */
	public void loadInfoFromLicense(Dialogs dialog) {
		LicInfo licInfo = Main.getBean(ServerMgr.class).getLatestLicInfo();
		if (licInfo == null || licInfo.getDialogList() == null) {
			return;
		}
		// Only the first licence dialog with an equal code is applied. Codes are compared
		// case-sensitively, and if none matches, the dialog keeps its current flags.
		for (Dialogs lic : licInfo.getDialogList()) {
			if (lic.getCode() != null && lic.getCode().equals(dialog.getCode())) {
				dialog.setDemo(lic.isDemo());
				dialog.setDemoEndDate(lic.getDemoEndDate());
				dialog.setGridOnly(lic.isGridOnly());
				dialog.setDialogOnly(lic.isDialogOnly());
				dialog.setSingleTask(lic.isSingleTask());
				dialog.setGarmentScan(lic.isGarmentScan());
				dialog.setOrPackScan(lic.isOrPackScan());
				dialog.setContainerScan(lic.isContainerScan());
				dialog.setConfPrintPreview(lic.isConfPrintPreview());
				return;
			}
		}
	}

	/** Sets inactive the dialogs of the IDs. */
	public void setDialogsToInactive(ArrayList<?> idList) throws ServerArchipelException {
		// Each ID must be a Number. One update runs per ID, and an ID with no row changes nothing.
		for (Object id : idList) {
			update("update DIALOGS set ACTIVE = 'N' where DIALOG_ID = ?", ((Number) id).longValue());
		}
	}

	/** The active dialogs that have predefined reports. */
	public ArrayList<Dialogs> getAllDialogsPredefinedReport() throws ServerArchipelException {
		// A dialog qualifies when at least one PREDEFINEDREPORT row points to it; the exists
		// subquery avoids the duplicates a join would give.
		return query(null, ACTIVE + " and exists (select 1 from PREDEFINEDREPORT P where P.DIALOG_ID = T.DIALOG_ID)", null);
	}

	public List<PredefinedReport> getAllPredefinedReportForDialog(long dialogID) throws ServerArchipelException {
		List<PredefinedReport> list = new ArrayList<>();
		for (Object[] r : rows("select PREDEFINEDREPORT_ID, RPTFILENAME, ENDESCRIPTION, GEDESCRIPTION, NLDESCRIPTION from PREDEFINEDREPORT "
				+ "where DIALOG_ID = ? order by PREDEFINEDREPORT_ID", dialogID)) {
			// IDs are read through Number because rows returns whatever numeric class the driver
			// gives for the column.
			PredefinedReport rpt = new PredefinedReport(((Number) r[0]).longValue());
			// The dialog reference carries only the ID given by the caller.
			rpt.setDialogs(new Dialogs(dialogID));
			rpt.setRptFileName((String) r[1]);
			rpt.setEnDescription((String) r[2]);
			rpt.setGeDescription((String) r[3]);
			rpt.setNlDescription((String) r[4]);
			list.add(rpt);
		}
		return list;
	}

	/** The active dialogs that meet the criteria, ordered by code. */
	public ArrayList<Dialogs> getDialogsForComboBox(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, ACTIVE, null);
	}

	/** The dialogs that logged process runs (ABSLOGPROCESSJOB) of the plant between the dates. */
	public ArrayList<Dialogs> getDialogsForComboBox(SelectionCriteria sc, Date fromDate, Date toDate, long plantId) throws ServerArchipelException {
		// Both dates are inclusive and become Timestamps with their time of day, so a toDate at
		// midnight leaves out later runs that day. This variant does not require the dialog to be
		// active.
		return query(sc, "exists (select 1 from ABSLOGPROCESSJOB J where J.DIALOG_ID = T.DIALOG_ID and J.PLANT_ID = ?"
				+ " and J.STARTTIMESTAMP >= ? and J.STARTTIMESTAMP <= ?)",
				new Object[] { plantId, new Timestamp(fromDate.getTime()), new Timestamp(toDate.getTime()) });
	}

	/** The active dialogs of the type (DIALOGTYPE). */
	public ArrayList<Dialogs> getWebDialogsForComboBox(int type) throws ServerArchipelException {
		return query(null, ACTIVE + " and T.DIALOGTYPE = ?", new Object[] { type });
	}

	/** The active web dialogs, ordered by description. */
	public List<WebMenuDialog> getAllWebDialogsForComboBox() throws ServerArchipelException {
		List<WebMenuDialog> list = new ArrayList<>();
		for (Object[] r : rows("select WEBMENUDIALOG_ID, CODE, DESCRIPTION from WEBMENUDIALOG where ACTIVE is null or ACTIVE <> 'N' order by DESCRIPTION")) {
			WebMenuDialog dlg = new WebMenuDialog(((Number) r[0]).longValue());
			dlg.setCode((String) r[1]);
			dlg.setDescription((String) r[2]);
			list.add(dlg);
		}
		return list;
	}

	public Map<String, Long> getDialogCodeToIDMapping() throws ServerArchipelException {
		Map<String, Long> map = new HashMap<>();
		// If two rows share a code, whichever is read later replaces the other, and the query sets
		// no order.
		for (Object[] r : rows("select CODE, DIALOG_ID from DIALOGS")) {
			map.put((String) r[0], ((Number) r[1]).longValue());
		}
		return map;
	}

	/** All dialogs with ID, code and activity only. */
	public List<Dialogs> getAllDialogsMinimalInfo() throws ServerArchipelException {
		List<Dialogs> list = new ArrayList<>();
		for (Object[] r : rows("select DIALOG_ID, CODE, ACTIVE, REPORTSERVERCLUSTER_ID from DIALOGS order by CODE")) {
			Dialogs dlg = new Dialogs(((Number) r[0]).longValue());
			dlg.setCode((String) r[1]);
			// Only the string 'N' means inactive; a NULL ACTIVE gives true.
			dlg.setActive(!"N".equals(r[2]));
			// kept when the licence's dialogs are stored again
			dlg.setReportServerCluster(r[3] == null ? null : new ReportServerCluster(((Number) r[3]).longValue()));
			list.add(dlg);
		}
		return list;
	}

	/** The dialogs that a report server cluster prints. */
	public List<Dialogs> getAllDialogsForReportServer() throws ServerArchipelException {
		return query(null, "T.REPORTSERVERCLUSTER_ID is not null", null);
	}

	/** The dialog of the code, else null. */
	public Dialogs getDialogForCode(String code) throws ServerArchipelException {
		// Ordered by code, so if several rows share the code, the first in that order is returned.
		List<Dialogs> list = query(null, "T.CODE = ?", new Object[] { code });
		return list.isEmpty() ? null : list.get(0);
	}

	/** The code of the dialog, else null. */
	public String getDialogCode(long dialogID) throws ServerArchipelException {
		List<Object[]> list = rows("select CODE from DIALOGS where DIALOG_ID = ?", dialogID);
		return list.isEmpty() ? null : (String) list.get(0)[0];
	}

	private ArrayList<Dialogs> query(SelectionCriteria sc, String condition, Object[] params) throws ServerArchipelException {
		// getSQLWhere runs only for non-null criteria, and where stays null when it gives no
		// clause.
		String where = sc == null ? null : getSQLWhere(sc);
		StringBuilder sql = new StringBuilder("select ").append(COLUMNS).append(" from DIALOGS T");
		if (where != null) {
			sql.append(" where ").append(where);
		}
		if (condition != null) {
			// The condition is joined to the criteria with "and", or opens the clause itself when
			// there are no criteria.
			sql.append(where != null ? " and " : " where ").append(condition);
		}
		sql.append(" order by T.CODE");
		ArrayList<Dialogs> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql.toString());
			int next = 1;
			if (where != null) {
				doBindVariables(stmt, sc);
				// The criteria's placeholders come first in the text, so extra parameters start
				// after them. For example, with 2 criteria values and 3 params the statement has 5
				// placeholders, next is 1 + 5 - 3 = 3, and the params go to 3, 4 and 5. Without
				// criteria, next stays 1.
				next += stmt.getParameterMetaData().getParameterCount() - (params == null ? 0 : params.length);
			}
			for (int i = 0; params != null && i < params.length; i++) {
				stmt.setObject(next + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Dialogs po = new Dialogs();
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Runs a query and returns each row as an array of its column objects in column order;
	 * parameters are bound from position 1.
	 */
	private List<Object[]> rows(String sql, Object... params) throws ServerArchipelException {
		List<Object[]> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			// The column count is taken once from the metadata, so each row array has one slot per
			// selected column.
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					row[i] = rs.getObject(i + 1);
				}
				list.add(row);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Runs one statement and ignores how many rows it changed.
	 */
	private void update(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
