package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import obvatia.bl.delivery.DeliveryTestData;
import obvatia.dal.DbUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Plant processes run for plant A (823000) with rows of plant A and of plant B (823100): each changes only plant A's rows
 * that its rule takes, and plant B's rows stay as they are.
 */
class PlantProcessesOfOnePlantTest extends DeliveryTestData {

    private static final long A = 823000;
    private static final long B = 823100;

    @BeforeAll
    static void plants() throws Exception {
        createPlantAndCustomer(A);
        createPlantAndCustomer(B);
    }

    private static void sql(String... statements) throws Exception {
        inTransaction(con -> {
            for (String s : statements) {
                DbUtils.update(s);
            }
            return null;
        });
    }

    private static List<Long> ids(String sql) throws Exception {
        return inTransaction(con -> DbUtils.queryLongs(sql));
    }

    /** 65: the plant's expired contracts with an automatic extension (own or through a contract customer) are extended; a terminated one is not. */
    @Test
    void contractRenewal() throws Exception {
        sql("insert into CONTRACT (CONTRACT_ID, CODE, CUSTOMER_LINK_ID, AUTEXTENSIONPERIOD, ENDDATE, TERMINATIONDATE) values"
                + " (823001, 'A1', 823000, 12, current_date - 1, null), (823002, 'A2', null, 12, current_date - 1, null),"
                + " (823003, 'A3', 823000, 12, current_date - 1, current_date - 1), (823101, 'B1', 823100, 12, current_date - 1, null)",
                "insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID) values (823002, 823002, 823000)");

        runPlantProcess(A + 65, 65, A);

        assertEquals(List.of(823001L, 823002L), ids("select CONTRACT_ID from CONTRACT where CONTRACT_ID between 823000 and 823199"
                + " and ENDDATE = add_months(current_date - 1, 12) order by 1"));
        assertEquals(2, count("select count(*) from CONTRACT where CONTRACT_ID in (823003, 823101) and ENDDATE = current_date - 1"));
    }

    /** 73: the purchase orders of the plant's stock rooms with every line received or cancelled are closed. */
    @Test
    void stockDelivery() throws Exception {
        sql("insert into STOCKROOM (STOCKROOM_ID, CODE, MANAGEDBYBU_ID) values (823000, 'SA', 823000), (823100, 'SB', 823100)",
                "insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, STOCKROOM_ID, CLOSED) values"
                        + " (823001, 1, 823000, 'N'), (823002, 2, 823000, 'N'), (823003, 3, 823000, 'N'), (823101, 4, 823100, 'N')",
                // received, received and cancelled, still open, received (plant B)
                "insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, QUANTITYORDERED, QUANTITYRECEIVED, QUANTITYCANCELLED) values"
                        + " (823001, 823001, 2, 2, 0), (823002, 823002, 3, 1, 2), (823003, 823003, 2, 1, 0), (823101, 823101, 2, 2, 0)");

        runPlantProcess(A + 73, 73, A);

        assertEquals(List.of(823001L, 823002L), ids("select PURCHASEORDERHEADER_ID from PURCHASEORDERHEADER where CLOSED = 'Y'"
                + " and PURCHASEORDERHEADER_ID between 823000 and 823199 order by 1"));
    }

    /** 86: the plant's wearers whose employments ended are set inactive, with their empty inventories; a wearer still employed stays. */
    @Test
    void cleanUpWearers() throws Exception {
        sql("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, ACTIVE) values (823001, 823000, 1, 'Y'), (823002, 823000, 2, 'Y'), (823003, 823000, 3, 'Y'),"
                + " (823101, 823100, 1, 'Y')",
                "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, DATEINACTIVE) values (823001, 823001, current_date - 1),"
                        + " (823002, 823002, current_date - 2), (823003, 823003, null), (823101, 823101, current_date - 1)",
                "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, CIRCINVENTORY) values (823001, 823001, 0), (823002, 823002, 0),"
                        + " (823003, 823003, 0), (823101, 823101, 0)");

        runPlantProcess(A + 86, 86, A);

        assertEquals(List.of(823001L, 823002L), ids("select WEARER_ID from WEARER where ACTIVE = 'N' and WEARER_ID between 823000 and 823199 order by 1"));
        assertEquals(List.of(823001L, 823002L), ids("select WEARERINVENTORY_ID from WEARERINVENTORY where DATEINACTIVE is not null"
                + " and WEARERINVENTORY_ID between 823000 and 823199 order by 1"));
    }

    /** 178: the plant's open debits below the SMALLVALUEWRITEOFF setting are written off. */
    @Test
    void smallValueWriteOff() throws Exception {
        setting(A, "SMALLVALUEWRITEOFF", "F", "5");
        setting(B, "SMALLVALUEWRITEOFF", "F", "5");
        sql("insert into ARTRANSACTION (ARTRANSACTION_ID, BUSINESSUNIT_ID, DEBITCREDIT, ISOPEN_YN, AMOUNT, AMOUNTOPEN) values"
                + " (823001, 823000, 'D', 'Y', 10, 3), (823002, 823000, 'D', 'Y', 4, 4), (823003, 823000, 'D', 'Y', 10, 8), (823101, 823100, 'D', 'Y', 3, 3)");

        runPlantProcess(A + 178, 178, A);

        assertEquals(List.of(823001L, 823002L), ids("select ARTRANSACTION_ID from ARTRANSACTION where ISOPEN_YN = 'N' and AMOUNTOPEN = 0"
                + " and ARTRANSACTION_ID between 823000 and 823199 order by 1"));
        assertEquals(7, count("select TOTALAPPLIEDAMOUNT from ARTRANSACTION where ARTRANSACTION_ID = 823001") + count(
                "select TOTALAPPLIEDAMOUNT from ARTRANSACTION where ARTRANSACTION_ID = 823002"));
    }

    /** 180: of an item's copies of a flag, the one that started first stays, one of those that started on the same date; other plants' items keep theirs. */
    @Test
    void removeDuplicateFlags() throws Exception {
        sql("insert into UNIQUEITEM (UNIQUEITEM_ID, BUSINESSUNIT_ID) values (823001, 823000), (823002, 823000), (823003, 823000), (823101, 823100)",
                // later copy; three copies of one date; two flags; a copy of one date (plant B)
                "insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE) values (823001, 1, date '2026-01-01'), (823001, 1, date '2026-02-01'),"
                        + " (823002, 1, date '2026-01-01'), (823002, 1, date '2026-01-01'), (823002, 1, date '2026-01-01'),"
                        + " (823003, 1, date '2026-01-01'), (823003, 2, date '2026-01-01'), (823101, 1, date '2026-01-01'), (823101, 1, date '2026-01-01')");

        runPlantProcess(A + 180, 180, A);

        assertEquals(List.of(823001L, 823002L, 823003L, 823003L, 823101L, 823101L), ids("select UNIQUEITEM_ID from UNIQUEITEMFLAG"
                + " where UNIQUEITEM_ID between 823000 and 823199 order by 1"));
        assertEquals(1, count("select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 823001 and STARTDATE = date '2026-01-01'"));
    }

    /** 159: the open work order lines of the plant that are not filled get a purchase requisition of what is missing. */
    @Test
    void workOrderReplenishment() throws Exception {
        sql("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, DEFAULTSUPPLIER_ID)"
                + " values (823001, 823001, 823000, 823000, 823009), (823101, 823101, 823100, 823100, 823109)",
                "insert into WORKORDER (WORKORDER_ID, BUSINESSUNIT_ID, PROCESSINGSTOCKROOM_ID, COMPLETIONDATE) values (823001, 823000, 823001, null),"
                        + " (823002, 823000, 823001, null), (823003, 823000, 823001, current_date), (823101, 823100, 823101, null)",
                // 3 missing; 1 missing; completed order; 3 missing (plant B)
                "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED, QUANTITYFILLED) values"
                        + " (823001, 823001, 823000, 823000, 3, 0), (823002, 823002, 823000, 823000, 2, 1), (823003, 823003, 823000, 823000, 3, 0),"
                        + " (823101, 823101, 823100, 823100, 3, 0)");

        runPlantProcess(A + 159, 159, A);

        List<String> requisitions = inTransaction(con -> DbUtils.queryRows("select WORKORDERLINE_ID, QUANTITY, SUPPLIER_ID, STOCKROOM_ID from"
                + " PURCHASEREQUISITION where WORKORDERLINE_ID between 823000 and 823199 order by 1").stream()
                .map(r -> r[0] + " " + r[1] + " " + r[2] + " " + r[3]).toList());
        assertEquals(List.of("823001 3 823009 823001", "823002 1 823009 823001"), requisitions);
    }

    /** 127, 128: the norm stock levels and standard deliveries of the plant's distribution point lines follow the last 13 weeks' deliveries; plant B's stay. */
    @Test
    void normStockLevelsAndStandardDeliveries() throws Exception {
        sql("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, NORMSTOCKLEVEL) values"
                + " (5016001, 823000, 823000, 5016000, 9), (5016101, 823100, 823100, 5016000, 9)",
                "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, AMOUNT) values (5016001, 5016001, 9), (5016101, 5016101, 9)",
                "insert into DELIVERYHISTORY (DELIVERYHISTORY_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, DELIVERYDATE, AMOUNTDELIVERED) values"
                        + " (5016001, 823000, 823000, 5016000, current_date - 7, 26), (5016002, 823000, 823000, 5016000, current_date - 14, 14),"
                        + " (5016101, 823100, 823100, 5016000, current_date - 7, 52)");

        runPlantProcess(A + 127, 127, A);
        runPlantProcess(A + 128, 128, A);

        assertEquals(List.of(3L, 9L), ids("select NORMSTOCKLEVEL from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID in (5016001, 5016101) order by PRODUCTLISTPERDISTRIBPOINT_ID"));
        assertEquals(List.of(20L, 9L), ids("select AMOUNT from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID in (5016001, 5016101) order by STANDARDDELIVERYLINE_ID"));
    }

    /** 91: Etra is an outside system that cannot be had here: the export ends with that error, and marks neither invoice nor status quo. */
    @Test
    void exportInvoicesToEtraIsNotAvailable() throws Exception {
        sql("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICEBUSINESSUNIT_ID) values (823001, 823000), (823002, 823000)");
        String invoices = "select * from INVOICEHEADER where INVOICEHEADER_ID in (823001, 823002) order by 1";
        List<String> before = inTransaction(con -> DbUtils.queryRows(invoices).stream().map(java.util.Arrays::toString).toList());
        long headers = count("select count(*) from STATUSQUOHEADER");

        Exception e = assertThrows(Exception.class, () -> runPlantProcess(A + 91, 91, A));

        assertTrue(e.getMessage().contains("export of invoices to Etra (an outside system) is not available"), e.getMessage());
        assertEquals(before, inTransaction(con -> DbUtils.queryRows(invoices).stream().map(java.util.Arrays::toString).toList()));
        assertEquals(headers, count("select count(*) from STATUSQUOHEADER"));
    }

    /** The status quo processes: the code shows neither which status quo each takes nor its counts, so they end with that error and store nothing. */
    @Test
    void statusQuoProcessesAreNotAvailable() throws Exception {
        long headers = count("select count(*) from STATUSQUOHEADER");
        for (long process : new long[] { 1, 30, 51 }) {
            Exception e = assertThrows(Exception.class, () -> runPlantProcess(A + process, process, A));
            assertTrue(e.getMessage().contains("status quo of plant process " + process + " is not available"), e.getMessage());
        }
        assertEquals(headers, count("select count(*) from STATUSQUOHEADER"));
    }
}
