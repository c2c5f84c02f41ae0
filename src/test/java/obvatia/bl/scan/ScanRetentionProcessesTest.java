/*
 * Both tests follow one pattern. They create the plant and customer, set its day limit to 30, and
 * insert one row 40 days old and one 5 days old, relative to the database's current date. They
 * then run the plant process and read which ids were recorded or remain.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.delivery.DeliveryTestData;
import obvatia.dal.DbUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The plant processes that act on items and scans older than the plant's number of days: 151 (mark items lost) and 34 (clean up scans, night). */
class ScanRetentionProcessesTest extends DeliveryTestData {

    private static final long PLANT = 980500;

    /**
     * Reads the ids through DbUtils.queryLongs inside a transaction of its own, after the plant
     * process has run.
     */
    private static List<Long> ids(String sql) throws Exception {
        return inTransaction(con -> DbUtils.queryLongs(sql));
    }

    @Test
    void itemsUnseenLongerThanTheDaysAreMarkedLost() throws Exception {
        createPlantAndCustomer(PLANT);
        setting(PLANT, MarkItemsLostPerBU.DAYS_BEFORE_ITEM_LOST, "I", "30");
        inTransaction(con -> con.createStatement().executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, CUSTOMER_ID, BUSINESSUNIT_ID, LASTSCANDATE)"
                + " values (980501, 'L980501', 980500, 980500, current_date - 40), (980502, 'L980502', 980500, 980500, current_date - 5)"));

        runPlantProcess(980551, 151, PLANT);

        // Only the item last scanned 40 days ago exceeds the 30 days, so the loss table holds
        // 980501 and not 980502.
        assertEquals(List.of(980501L), ids("select UNIQUEITEM_ID from UNIQUEITEMLOSS where UNIQUEITEM_ID in (980501, 980502)"));
    }

    @Test
    void scansOlderThanTheRetentionDaysAreRemoved() throws Exception {
        createPlantAndCustomer(PLANT);
        setting(PLANT, "SCANRETENTIONDAYS", "I", "30");
        inTransaction(con -> con.createStatement().executeUpdate("insert into SCAN (SCAN_ID, BUSINESSUNIT_ID, SCANTIMESTAMP)"
                + " values (980501, 980500, current_timestamp - 40), (980502, 980500, current_timestamp - 5)"));

        runPlantProcess(980534, 34, PLANT);

        // 40 days is past the 30-day retention, so scan 980501 is removed and only 980502 remains.
        assertEquals(List.of(980502L), ids("select SCAN_ID from SCAN where SCAN_ID in (980501, 980502)"));
    }
}
