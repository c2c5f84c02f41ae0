/*
 * Builds the text of three report sections about one database user from Oracle's dynamic views.
 * Each public method hands a heading, a query and the username to section, which runs the query
 * through DbUtils.queryRows and formats the rows. The username is the single bound parameter and
 * is upper-cased in SQL, so callers may pass it in any case. Errors are caught per section, so the
 * three calls are independent and may run in any order.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The sections of the database health check report (ApplicationAccessMgr.debugDatabase): the
 * locked objects, the blocking sessions and the recent active queries of the database user, read
 * from the database's dynamic views. Each section is a heading with one line per row; a section
 * that cannot be read says why.
 */
@Service
public class DatabaseHealthCheckService extends GenericService {

	/**
	 * Joins the locks to ALL_OBJECTS for owner, name and type; a lock whose object is not in
	 * ALL_OBJECTS drops out of the inner join.
	 */
	public String getLockedObjects(String databaseUsername) {
		return section("Locked objects", "select O.OWNER, O.OBJECT_NAME, O.OBJECT_TYPE, L.SESSION_ID, L.ORACLE_USERNAME, L.LOCKED_MODE "
				+ "from V$LOCKED_OBJECT L join ALL_OBJECTS O on O.OBJECT_ID = L.OBJECT_ID where L.ORACLE_USERNAME = upper(?)", databaseUsername);
	}

	public String getBlockingSessions(String databaseUsername) {
		return section("Blocking sessions", "select S.SID, S.SERIAL#, S.USERNAME, S.BLOCKING_SESSION, S.SECONDS_IN_WAIT, S.EVENT, S.SQL_ID "
				+ "from V$SESSION S where S.BLOCKING_SESSION is not null and S.USERNAME = upper(?)", databaseUsername);
	}

	/**
	 * The left join keeps active sessions with no matching statement in V$SQL; their SQL_TEXT is
	 * null and is printed as "null". The longest-running calls come first.
	 */
	public String getRecentActiveQueries(String databaseUsername) {
		return section("Recent active queries", "select S.SID, S.SERIAL#, S.STATUS, S.LAST_CALL_ET, Q.SQL_TEXT from V$SESSION S "
				+ "left join V$SQL Q on Q.SQL_ID = S.SQL_ID and Q.CHILD_NUMBER = S.SQL_CHILD_NUMBER "
				+ "where S.STATUS = 'ACTIVE' and S.USERNAME = upper(?) order by S.LAST_CALL_ET desc", databaseUsername);
	}

	/**
	 * Every section ends with one blank line, so sections joined one after another stay apart.
	 * Example: rows (1, A) and (2, B) under "Blocking sessions" give the heading line, "  1 A", "
	 * 2 B" and a blank line.
	 */
	private static String section(String heading, String sql, Object... params) {
		StringBuilder sb = new StringBuilder(heading).append(System.lineSeparator());
		try {
			List<Object[]> rows = DbUtils.queryRows(sql, params);
			// An empty result prints "  none", so a section is never just a bare heading.
			if (rows.isEmpty()) {
				sb.append("  none").append(System.lineSeparator());
			}
			for (Object[] row : rows) {
				sb.append(' ');
				for (Object value : row) {
					sb.append(' ').append(value);
				}
				sb.append(System.lineSeparator());
			}
		} catch (ServerArchipelException ex) {
			// Only ServerArchipelException is turned into text; any other exception leaves the
			// method.
			sb.append("  could not be read: ").append(ex.getMessage()).append(System.lineSeparator());
		}
		return sb.append(System.lineSeparator()).toString();
	}
}
