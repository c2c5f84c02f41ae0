/*
 * Turns the open weighing transactions of one plant into weighing tickets, with one line per
 * transaction, and logs how many tickets it made. A single query returns the transactions sorted
 * by the grouping key. Walking that result, a change of key starts a new ticket whose header
 * columns are copied from that first transaction. Every transaction gets a line, a line number
 * within its ticket and a link back to that line. All statements run on the given connection with
 * plain JDBC, and none of them commits.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the database procedure GENERATE_WEIGHING_TICKETS of the Oracle schema, which H2 does not have:
 * PDWeighingTransaction calls it as {call GENERATE_WEIGHING_TICKETS(plant, log job part, system user)}, this static
 * method (H2 alias in db/schema.sql). The weighing transactions of the plant's business units that are neither cancelled
 * nor transferred (TRANSFERSTATUS 0, no ticket line) become tickets in progress (status WN 20), one per business unit,
 * customer, weighing date, delivery date and kind: soil weighings (types 1-3) a soil ticket, clean returns (type 4) a
 * clean ticket of origin 4. Each transaction becomes a line of its ticket, is transferred (1) and points to its line.
 */
public final class GenerateWeighingTickets {

	/**
	 * Copies a ticket header from one transaction. DAYNUMBER is the ISO weekday of the delivery
	 * date, and the invoice business unit is the customer's default invoice unit or else its
	 * default unit. The workstation is the lowest ID carrying the transaction's workstation code.
	 * The ticket ID and the ticket number get the same value.
	 */
	private static final String TICKET = "insert into WEIGHINGTICKET (WEIGHINGTICKET_ID, TICKETNUMBER, SOILTICKET, ORIGIN, STATUS_ID, WEIGHINGDATE,"
			+ " DELIVERYDATE, DAYNUMBER, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, CREATIONWORKSTATION_ID, LASTINDATE, EMPLOYEE_ID,"
			+ " CREATIONSYSTEMUSERID, SYSTEMUSER_ID, CREATIONTIMESTAMP, TIMESTAMP) select ?, ?, case when WT.WEIGHINGTRANSACTIONTYPE = 4 then 'N' else 'Y' end,"
			+ " case when WT.WEIGHINGTRANSACTIONTYPE = 4 then 4 else 1 end, (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'WN' and S.CODE = '20'),"
			+ " WT.WEIGHINGDATE, WT.DELIVERYDATE, ISO_DAY_OF_WEEK(WT.DELIVERYDATE), WT.CUSTOMER_LINK_ID, WT.BUSINESSUNIT_ID,"
			+ " (select coalesce(C.DEFAULTINVOICEBUSINESSUNIT_ID, C.DEFAULTBUSINESSUNIT_ID) from CUSTOMER C where C.CUSTOMER_ID = WT.CUSTOMER_LINK_ID),"
			+ " (select min(W.WORKSTATION_ID) from WORKSTATION W where W.CODE = WT.CREATIONWORKSTATION), WT.LASTINDATE, WT.EMPLOYEE_ID, ?, ?,"
			+ " current_timestamp, current_timestamp from WEIGHINGTRANSACTION WT where WT.WEIGHINGTRANSACTION_ID = ?";
	/**
	 * Copies the weights, container and category links of one transaction into a line;
	 * WEIGHINGTIMESTAMP is the transaction's creation time.
	 */
	private static final String LINE = "insert into WEIGHINGTICKETLINE (WEIGHINGTICKETLINE_ID, WEIGHINGTICKET_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP,"
			+ " WEIGHINGCATEGORY_ID, WEIGHTDECIMALS, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, CONTAINER_ID, CONTAINERTYPE_ID, GROSSWEIGHT, TAREWEIGHT,"
			+ " WEIGHINGSEQUENCENR, WEIGHINGTIMESTAMP) select ?, ?, ?, ?, current_timestamp, WEIGHINGCATEGORY_LINK_ID, WEIGHTDECIMALS, DEPARTMENT_LINK_ID,"
			+ " DISTRIBUTIONPOINT_LINK_ID, CONTAINER_ID, CONTAINERTYPE_ID, GROSSWEIGHT, TAREWEIGHT, WEIGHINGSEQUENCENR, CREATIONTIMESTAMP"
			+ " from WEIGHINGTRANSACTION where WEIGHINGTRANSACTION_ID = ?";

	private GenerateWeighingTickets() {
	}

	/**
	 * Reads the next value of the sequence named SEQ_ plus the table name, for example
	 * SEQ_WEIGHINGTICKET.
	 */
	private static long nextID(Connection con, String table) throws SQLException {
		try (ResultSet rs = con.createStatement().executeQuery("select SEQ_" + table + ".nextval from DUAL")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * Binds the values in order to placeholders 1 to n with setObject, then runs the statement.
	 */
	private static void update(Connection con, String sql, Object... values) throws SQLException {
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			stmt.executeUpdate();
		}
	}

	public static void generateWeighingTickets(Connection con, long plantID, long absLogProcessJobPartID, long systemUserID) throws SQLException {
		// Columns 2 to 6 are the grouping key (business unit, customer, weighing date, delivery
		// date, clean return flag) and lead the sort. Each group's rows are therefore adjacent, so
		// one ticket per group is enough; creation time, then ID, fix the line order. A null
		// TRANSFERSTATUS counts as 0.
		String sql = "select WT.WEIGHINGTRANSACTION_ID, WT.BUSINESSUNIT_ID, WT.CUSTOMER_LINK_ID, WT.WEIGHINGDATE, WT.DELIVERYDATE,"
				+ " case when WT.WEIGHINGTRANSACTIONTYPE = 4 then 1 else 0 end from WEIGHINGTRANSACTION WT"
				+ " join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = WT.BUSINESSUNIT_ID where BU.PLANT_ID = ? and nvl(WT.TRANSFERSTATUS, 0) = 0"
				+ " and WT.WEIGHINGTICKETLINE_ID is null and WT.CANCELLATIONTIMESTAMP is null and WT.WEIGHINGTRANSACTIONTYPE in (1, 2, 3, 4)"
				+ " order by 2, 3, 4, 5, 6, WT.CREATIONTIMESTAMP, 1";
		Object[] group = null;
		long ticketID = 0;
		int lineNumber = 0;
		int tickets = 0;
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setLong(1, plantID);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					long transactionID = rs.getLong(1);
					// The key compares element by element with equals through Arrays.equals; group
					// starts null, so the first row always opens a ticket.
					Object[] key = {rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getObject(5), rs.getObject(6)};
					if (!java.util.Arrays.equals(key, group)) {
						group = key;
						ticketID = nextID(con, "WEIGHINGTICKET");
						lineNumber = 0;
						tickets++;
						update(con, TICKET, ticketID, ticketID, systemUserID, systemUserID, transactionID);
					}
					long lineID = nextID(con, "WEIGHINGTICKETLINE");
					// Line numbers restart at 1 for each ticket, through the reset above.
					update(con, LINE, lineID, ticketID, ++lineNumber, systemUserID, transactionID);
					// The line link and TRANSFERSTATUS 1 take the transaction out of the query's
					// filter, so a later run does not ticket it again.
					update(con, "update WEIGHINGTRANSACTION set WEIGHINGTICKETLINE_ID = ?, TRANSFERSTATUS = 1, SYSTEMUSER_ID = ?, TIMESTAMP = current_timestamp"
							+ " where WEIGHINGTRANSACTION_ID = ?", lineID, systemUserID, transactionID);
				}
			}
		}
		// The log line is written even when no ticket was made, reading "0 weighing tickets
		// created".
		update(con, "insert into ABSLOGPROCESSJOBLINE (ABSLOGPROCESSJOBLINE_ID, ABSLOGPROCESSJOBPART_ID, PRIORITY, MESSAGE, SYSTEMUSER_ID, TIMESTAMP)"
				+ " values (?, ?, 1, ?, ?, current_timestamp)", nextID(con, "ABSLOGPROCESSJOBLINE"), absLogProcessJobPartID, tickets + " weighing tickets created",
				systemUserID);
	}
}
