/*
 * Keeps one PEAKUSERS row per server, port and day, holding the most users seen at once and the
 * licences recorded that day. Each write first makes sure today's row of this server exists
 * through addPeakUsersTotalsRow, then updates it. The server name and port come from the
 * AppServerConfig bean, and today() is evaluated again on every use. Readers map the COLUMNS list
 * by position in select, and getDataForLicenseScreen sums today's rows of all servers.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PeakUsers;
import obvatia.bl.session.AppServerConfig;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for PEAKUSERS: per application server (SERVERNAME, SERVERPORT) and day (PEAKDATE)
 * the most single and full task users connected at once, and the licences the server had.
 */
@Repository
public class PDPeakUsers implements IPersistenceDelegateBasic {

	/**
	 * select reads the rows by position in this order, with the id at 0 and FULLLICENSES at 7.
	 */
	private static final String COLUMNS = "PEAKUSERS_ID, SERVERNAME, SERVERPORT, PEAKDATE, SINGLEUSERS, FULLUSERS, SINGLELICENSES, FULLLICENSES";

	private static Date today() {
		return Date.valueOf(LocalDate.now());
	}

	private static AppServerConfig server() {
		// Looks the bean up again on every call instead of keeping it in a field.
		return Main.getBean(AppServerConfig.class);
	}

	/** Adds today's row of this server (at its start) when there is none yet. */
	public void addPeakUsersTotalsRow() {
		try {
			AppServerConfig server = server();
			// The host name is matched in upper case, the same form that the insert stores.
			if (DbUtils.queryLong(0, "select count(*) from PEAKUSERS where SERVERNAME = ? and SERVERPORT = ? and PEAKDATE = ?",
					server.getHostNameUpperCase(), server.getPortNumber(), today()) == 0) {
				// The id comes from the SEQ_PEAKUSERS sequence through DUAL.
				long id = DbUtils.queryLong(0, "select SEQ_PEAKUSERS.nextval from DUAL");
				// Ten columns against ten values: the id, name, port and date as placeholders,
				// then five zeros for the four counters and SYSTEMUSER_ID, then the timestamp.
				DbUtils.update("insert into PEAKUSERS (" + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, 0, 0, 0, 0, 0, ?)",
						id, server.getHostNameUpperCase(), server.getPortNumber(), today(), new Timestamp(System.currentTimeMillis()));
			}
		} catch (ServerArchipelException ex) {
			// A failure is only logged and not rethrown, so storeUsers and storeLicenses go on
			// with their update.
			ExceptionHandlerServer.handleWithLogOnly(ex, "Adding the peak users row failed");
		}
	}

	/** Raises today's peaks of this server to the given numbers of connected users. */
	public void storeUsers(long singleUsers, long fullUsers) throws ServerArchipelException {
		// Creating the row first gives the update below a row to change.
		addPeakUsersTotalsRow();
		AppServerConfig server = server();
		// greatest keeps the daily maximum: a stored 12 with a reported 9 stays 12, and a reported
		// 15 raises it to 15.
		DbUtils.update("update PEAKUSERS set SINGLEUSERS = greatest(SINGLEUSERS, ?), FULLUSERS = greatest(FULLUSERS, ?), TIMESTAMP = ? "
				+ "where SERVERNAME = ? and SERVERPORT = ? and PEAKDATE = ?", singleUsers, fullUsers, new Timestamp(System.currentTimeMillis()),
				server.getHostNameUpperCase(), server.getPortNumber(), today());
	}

	/** Records the single and full task licences of this server today. */
	public void storeLicenses(long singleLicenses, long fullLicenses) throws ServerArchipelException {
		addPeakUsersTotalsRow();
		AppServerConfig server = server();
		// Licences are overwritten rather than raised, so the last call of the day wins.
		DbUtils.update("update PEAKUSERS set SINGLELICENSES = ?, FULLLICENSES = ?, TIMESTAMP = ? where SERVERNAME = ? and SERVERPORT = ? and PEAKDATE = ?",
				singleLicenses, fullLicenses, new Timestamp(System.currentTimeMillis()), server.getHostNameUpperCase(), server.getPortNumber(), today());
	}

	/** The days of the server from the date on. */
	public List<PeakUsers> getPeakUsers(String serverName, int serverPort, java.util.Date dateFrom) throws ServerArchipelException {
		// Rows come back in date order.
		return select("where SERVERNAME = ? and SERVERPORT = ? and PEAKDATE >= ? order by PEAKDATE", serverName, serverPort,
				new Date(dateFrom.getTime()));
	}

	/** Today's row of the server, or null. */
	public PeakUsers getCurrentPeakUsers(String serverName, int serverPort) throws ServerArchipelException {
		List<PeakUsers> list = select("where SERVERNAME = ? and SERVERPORT = ? and PEAKDATE = ?", serverName, serverPort, today());
		return list.isEmpty() ? null : list.get(0);
	}

	/** Today's rows of all servers. */
	public List<PeakUsers> getActualPeakUsers() throws ServerArchipelException {
		return getHistoryPeakUsers(today());
	}

	/** The rows of all servers on the day. */
	public List<PeakUsers> getHistoryPeakUsers(java.util.Date date) throws ServerArchipelException {
		// toLocalDate drops the time of day, so a date carrying a time still matches the whole
		// day.
		return select("where PEAKDATE = ? order by SERVERNAME, SERVERPORT", Date.valueOf(new Date(date.getTime()).toLocalDate()));
	}

	/** For the licence screen: today's single and full task peaks of all servers together, and their single and full task licences. */
	public List<Integer> getDataForLicenseScreen() throws ServerArchipelException {
		// Positions 0 to 3 hold single users, full users, single licences and full licences, all
		// starting at 0 so that no rows give four zeros.
		List<Integer> data = new ArrayList<>(List.of(0, 0, 0, 0));
		for (PeakUsers p : getActualPeakUsers()) {
			// Each long counter is cast to int before it is added.
			data.set(0, data.get(0) + (int) p.getSingleUsers());
			data.set(1, data.get(1) + (int) p.getFullUsers());
			data.set(2, data.get(2) + (int) p.getSingleLicenses());
			data.set(3, data.get(3) + (int) p.getFullLicenses());
		}
		return data;
	}

	private List<PeakUsers> select(String where, Object... params) throws ServerArchipelException {
		List<PeakUsers> list = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select " + COLUMNS + " from PEAKUSERS " + where, params)) {
			PeakUsers p = new PeakUsers(DbUtils.asLong(row[0]));
			p.setServerName((String) row[1]);
			// The port arrives as a number and is narrowed to int.
			p.setServerPort((int) DbUtils.asLong(row[2]));
			p.setPeakDate(DbUtils.asDate(row[3]));
			p.setSingleUsers(DbUtils.asLong(row[4]));
			p.setFullUsers(DbUtils.asLong(row[5]));
			p.setSingleLicenses(DbUtils.asLong(row[6]));
			p.setFullLicenses(DbUtils.asLong(row[7]));
			list.add(p);
		}
		return list;
	}
}
