/*
 * Inserts an open loss into UNIQUEITEMLOSS for each overdue pool item of a plant process and
 * reports the outcome as a one-row result that H2 returns to the procedure call. The method first
 * builds the two-column result shape. It returns that shape empty when H2 only asks for the
 * columns. Otherwise it runs one insert-select and adds a row with the plant process ID and "0".
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for the database procedure PROCESSLOSSFORPOOLITEMS of the Oracle schema, which H2 does not have:
 * PDInvoiceHeader calls it as {call PROCESSLOSSFORPOOLITEMS(plant process, result)} (plant process 104), this static
 * method (H2 alias in db/schema.sql); H2 hands the result back as the second column of the row returned (0: done).
 * A pool item of the plant's business units that the customer has, whose active line of the customer's product list
 * charges loss for pool (CHARGELOSSFORPOOL) and that was delivered more than the line's CHARGELOSSUNIQUEPOOLDAYS days
 * ago without a scan since, gets an open loss (UNIQUEITEMLOSS) of today, which the next invoice charges.
 */
public final class ProcessLossForPoolItems {

	private ProcessLossForPoolItems() {
	}

	/**
	 * The result parameter is never read. Once the insert has run, the RESULT column always holds
	 * "0". An SQLException from the insert propagates instead of producing a row.
	 */
	public static ResultSet processLossForPoolItems(Connection con, Long plantProcessID, String result) throws SQLException {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("PLANTPROCESS_ID", Types.NUMERIC, 19, 0);
		rs.addColumn("RESULT", Types.VARCHAR, 10, 0);
		// H2 calls the function with a connection whose URL is jdbc:columnlist:connection when it
		// only wants the result columns; the empty result answers that without touching any data.
		if ("jdbc:columnlist:connection".equals(con.getMetaData().getURL())) {
			return rs;
		}
		// An item qualifies when it is a pool item and its last out-scan is not older than its
		// last scan, or it has no scan. Its customer's active product list line for the same
		// product and size must charge loss for pool. Its out-scan must be before today minus
		// CHARGELOSSUNIQUEPOOLDAYS. It must have no loss still without RETURNEDDATE. With 30 days,
		// an item sent out 31 days ago qualifies and one sent out exactly 30 days ago does not.
		// The not-exists test keeps a second run from adding a duplicate open loss.
		try (PreparedStatement stmt = con.prepareStatement("insert into UNIQUEITEMLOSS (UNIQUEITEMLOSS_ID, UNIQUEITEM_ID, CUSTOMER_ID, LOSSDATE,"
				+ " SYSTEMUSER_ID, TIMESTAMP) select SEQ_UNIQUEITEMLOSS.nextval, UI.UNIQUEITEM_ID, UI.CUSTOMER_ID, trunc(sysdate), PP.SYSTEMUSER_ID,"
				+ " systimestamp from UNIQUEITEM UI join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = UI.BUSINESSUNIT_ID"
				+ " join PLANTPROCESS PP on PP.PLANT_ID = BU.PLANT_ID and PP.PLANTPROCESS_ID = ? where UI.POOLITEM = 1"
				+ " and UI.LASTOUTSCANDATE >= nvl(UI.LASTSCANDATE, UI.LASTOUTSCANDATE) and exists (select 1 from PRODUCTLISTPERCUSTOMER P"
				+ " where P.CUSTOMER_ID = UI.CUSTOMER_ID and P.PRODUCT_ID = UI.PRODUCT_ID and P.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID"
				+ " and P.CHARGELOSSFORPOOL = 'Y' and P.DATEACTIVE <= sysdate and (P.DATEINACTIVE is null or P.DATEINACTIVE > sysdate)"
				+ " and UI.LASTOUTSCANDATE < trunc(sysdate) - P.CHARGELOSSUNIQUEPOOLDAYS)"
				+ " and not exists (select 1 from UNIQUEITEMLOSS L where L.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and L.RETURNEDDATE is null)")) {
			// plantProcessID must not be null, because unboxing it for setLong would throw
			// NullPointerException.
			stmt.setLong(1, plantProcessID);
			stmt.executeUpdate();
		}
		rs.addRow(plantProcessID, "0");
		return rs;
	}
}
