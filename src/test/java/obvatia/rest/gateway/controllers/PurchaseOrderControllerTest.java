/*
 * Exercises the gateway's purchase order endpoints end to end. Each test seeds rows with SQL
 * inside inTransaction, refreshes the server caches, and then sends MockMvc GET and PATCH
 * requests, checking both the JSON text and the rows left in the database. The first test inserts
 * orders directly. The other two have StockRoomMgr turn purchase requisitions into orders inside a
 * workstation session, which starts before the manager is called and ends in a finally block. Each
 * test keeps to its own id range (4375000s, 4490000s, 4670000s) and its own code prefix.
 */
package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;

import obvatia.bl.delivery.DeliveryTestData;
import obvatia.bl.garment.StockRoomMgr;
import obvatia.bl.scan.ScanMgr;
import obvatia.bl.scan.ScanTestSession;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.util.SelectionCriteria;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** Purchase orders through the gateway (PurchaseOrderController, PurchaseOrderRestService, PDPurchaseOrderRest). */
class PurchaseOrderControllerTest extends DeliveryTestData {

    /**
     * Seeds two status 10 orders of one business unit and checks the listing, the reading of
     * lines, two refused confirmations and one accepted one. The accepted confirmation must move
     * the order to status 25, confirm each line at ordered minus cancelled, and carry its date to
     * the linked work order.
     */
    @Test
    void purchaseOrdersAreListedReadAndConfirmed() throws Exception {
        inTransaction(con -> {
            // The PO and WO statuses are inserted only when no row of that type and code exists,
            // so the seed works whether or not the database already holds them. For the same
            // reason, the work order and order headers look their status up by type and code
            // rather than by the ids given here.
            for (String sql : new String[] {
                    "insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE, DESCRIPTION) values (4375000, 1, 'B37BU', 'B37 business unit')",
                    "insert into BUSINESSUNITSPERUSERGROUP (USERGROUP_ID, BUSINESSUNIT_ID) values (1, 4375000)",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4375010, '10', 'PO' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'PO' and CODE = '10')",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4375020, '20', 'PO' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'PO' and CODE = '20')",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4375025, '25', 'PO' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'PO' and CODE = '25')",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4375011, '10', 'WO' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'WO' and CODE = '10')",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4375030, '30', 'WO' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'WO' and CODE = '30')",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4375040, '40', 'WO' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'WO' and CODE = '40')",
                    "insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME) values (4375000, 4375000, 'B37 supplier')",
                    "insert into PRODUCT (PRODUCT_ID, CODE) values (4375000, 'B37P')",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4375000, 'B37S')",
                    "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, ORIGIN, STATUS_ID) select 4375000, 4375000, 4375000, 6, STATUS_ID from STATUS where STATUSTYPE = 'WO' and CODE = '10'",
                    "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PURCHASEORDERLINE_ID, QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED, EXPECTEDDATE) "
                            + "values (4375000, 4375000, 4375001, 5, 0, 0, DATE '9999-12-31')" }) {
                con.createStatement().executeUpdate(sql);
            }
            for (int n = 1; n <= 2; n++) {
                con.createStatement().executeUpdate("insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, BUSINESSUNIT_ID, SUPPLIER_ID, STATUS_ID, ORIGIN, "
                        + "ORDERDATE, REQUESTEDDATE, APPROVALDATE, CONFIRMEDDATE, CANCELDATE, FIRSTRECEIVINGDATE, LASTRECEIVINGDATE, REMARK, TIMESTAMP) select 437500" + n
                        + ", 437500" + n + ", 4375000, 4375000, STATUS_ID, 1, DATE '2026-01-0" + n + "', DATE '2026-02-01', DATE '9999-12-31', DATE '9999-12-31', DATE '9999-12-31', "
                        + "DATE '9999-12-31', DATE '9999-12-31', 'B37 remark', CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'PO' and CODE = '10'");
                // The quantity is concatenated the same way: "1" + n gives 11 for n = 1 and 12 for
                // n = 2, each with 2 cancelled. The supplier product codes B37SP1 and B37SP2 let
                // the line listing be checked by text.
                con.createStatement().executeUpdate("insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, "
                        + "SIZEDEFINITION_LINK_ID, QUANTITYORDERED, QUANTITYRECEIVED, QUANTITYCANCELLED, QUANTITYCONFIRMED, CONFIRMEDDATE, SUPPLIERPRODUCTCODE, TIMESTAMP) values (437500" + n
                        + ", 4375001, 4375000, 4375000, 1" + n + ", 0, 2, 0, DATE '9999-12-31', 'B37SP" + n + "', CURRENT_TIMESTAMP)");
            }
            return null;
        });
        // Comes after the seed transaction and before any request; every test in this file keeps
        // that order.
        refreshServerCaches();

        // The listing is checked by substring: both order numbers and the supplier's name must
        // appear in the JSON text.
        String list = gateway().perform(get("/gateway/purchaseOrders?businessUnitCode=B37BU")).andReturn().getResponse().getContentAsString();
        assertTrue(list.contains("\"purchaseOrderNumber\":4375001") && list.contains("\"purchaseOrderNumber\":4375002") && list.contains("B37 supplier"), list);
        // Order 4375001 is asked for its lines. Both seeded lines belong to it, so both supplier
        // product codes and the product code B37P must appear.
        String lines = gateway().perform(get("/gateway/purchaseOrders/purchaseOrderLines/4375001?businessUnitCode=B37BU")).andReturn().getResponse().getContentAsString();
        assertTrue(lines.contains("B37SP1") && lines.contains("B37SP2") && lines.contains("\"productCode\":\"B37P\""), lines);

        // a confirmation without its purchase order number
        var refused = gateway().perform(patch("/gateway/purchaseOrders/confirm").contentType(MediaType.APPLICATION_JSON).content("{\"businessUnitCode\":\"B37BU\"}"))
                .andReturn().getResponse();
        // Status and error code PUR003 are tested together, and the answer body is passed as the
        // message, so a failing check prints what the gateway returned.
        assertTrue(refused.getStatus() == 400 && refused.getContentAsString().contains("PUR003"), refused.getContentAsString());
        // a business unit that does not exist is not the user's
        var unknownUnit = gateway().perform(patch("/gateway/purchaseOrders/confirm").contentType(MediaType.APPLICATION_JSON)
                .content("{\"purchaseOrderNumber\":4375001,\"businessUnitCode\":\"B37XX\"}")).andReturn().getResponse();
        // Expects 412 with BUN003 rather than the 400 above, because the body is complete and only
        // the unit fails.
        assertTrue(unknownUnit.getStatus() == 412 && unknownUnit.getContentAsString().contains("BUN003"), unknownUnit.getContentAsString());
        // The confirmation date is sent as an eight-digit number, and a remark is added; both are
        // read back from the order below.
        var confirmed = gateway().perform(patch("/gateway/purchaseOrders/confirm").contentType(MediaType.APPLICATION_JSON)
                .content("{\"purchaseOrderNumber\":4375001,\"businessUnitCode\":\"B37BU\",\"confirmationDate\":20990101,\"remark\":\"B37 confirmed\"}")).andReturn().getResponse();
        // The status must be exactly 200.
        assertEquals(200, confirmed.getStatus(), confirmed.getContentAsString());
        String order = gateway().perform(get("/gateway/purchaseOrders/4375001?businessUnitCode=B37BU")).andReturn().getResponse().getContentAsString();
        // Status code 25 follows confirmation of a status 10 order, and the date comes back in the
        // same eight-digit form in which it was sent.
        assertTrue(order.contains("\"statusCode\":\"25\"") && order.contains("\"confirmedDate\":20990101") && order.contains("B37 confirmed"), order);
        // Both lines of order 4375001 must carry the confirmation day and a confirmed quantity of
        // ordered minus cancelled: 11 − 2 = 9 and 12 − 2 = 10.
        assertEquals(2, count("select count(*) from PURCHASEORDERLINE where PURCHASEORDERHEADER_ID = 4375001 and CONFIRMEDDATE = DATE '2099-01-01' and QUANTITYCONFIRMED = QUANTITYORDERED - 2"));
        assertEquals(1, count("select count(*) from WORKORDER where WORKORDER_ID = 4375000 and EXPECTEDCOMPLETEDATE = DATE '2099-01-01'"));
    }

    /** Two stock rooms' requisitions of one supplier made into purchase orders, as the stock room manager makes them, are the business unit's new orders in the gateway. */
    @Test
    void purchaseOrdersMadeFromRequisitionsAreListedWithTheirLines() throws Exception {
        // Two stock rooms of business unit I43BU each hold one open requisition of the same
        // product, size and supplier, for 7 and 9 pieces. Only PO statuses are seeded, with the
        // same guarded inserts as above.
        inTransaction(con -> {
            for (String sql : new String[] {
                    "insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (4490000, 1, 'I43BU')",
                    "insert into BUSINESSUNITSPERUSERGROUP (USERGROUP_ID, BUSINESSUNIT_ID) values (1, 4490000)",
                    "insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME) values (4490000, 4490000, 'I43 supplier')",
                    "insert into PRODUCT (PRODUCT_ID, CODE) values (4490000, 'I43P')",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4490000, 'I43S')",
                    "insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (4490001, 'I43SR1', 'I43 room 1', 4490000)",
                    "insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (4490002, 'I43SR2', 'I43 room 2', 4490000)",
                    "insert into PURCHASEREQUISITION (PURCHASEREQUISITION_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, SUPPLIER_ID, QUANTITY, STATUS) values (4490001, 4490001, 4490000, 4490000, 4490000, 7, 0)",
                    "insert into PURCHASEREQUISITION (PURCHASEREQUISITION_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, SUPPLIER_ID, QUANTITY, STATUS) values (4490002, 4490002, 4490000, 4490000, 4490000, 9, 0)",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4490010, '10', 'PO' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'PO' and CODE = '10')",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4490020, '20', 'PO' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'PO' and CODE = '20')",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4490025, '25', 'PO' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'PO' and CODE = '25')" }) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        refreshServerCaches();
        // The manager runs in a transaction of its own after the cache refresh, inside a scan test
        // session that the finally block ends even when the call or the assertion throws.
        inTransaction(con -> {
            // in a workstation's session, as a client calls the stock room manager
            ScanTestSession.start(con);
            try {
                StockRoomMgr mgr = context.getBean(StockRoomMgr.class);
                SelectionCriteria sc = new SelectionCriteria();
                // Selects every requisition of supplier 4490000, passed as a long.
                sc.addCondition("supplier", SelectionCriteria.EQUAL, 4490000L, SelectionCriteria.AND);
                // Two orders are expected from the two requisitions, one per stock room, even
                // though supplier, product and size agree.
                assertEquals(2, mgr.generatePurchaseOrdersFromPRequisions(mgr.getAllPurchaseRequisitionsForAggregate(sc), true).size());
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });

        // The manager assigns the order numbers, so each is read from the database by its stock
        // room rather than known in advance.
        String list = gateway().perform(get("/gateway/purchaseOrders?businessUnitCode=I43BU")).andReturn().getResponse().getContentAsString();
        for (int room = 1; room <= 2; room++) {
            // count reads the single PURCHASEORDERNUMBER of stock room 449000 + room, that is
            // 4490001 or 4490002.
            long number = count("select PURCHASEORDERNUMBER from PURCHASEORDERHEADER where BUSINESSUNIT_ID = 4490000 and STOCKROOM_ID = 449000" + room);
            // The trailing comma after the number keeps it from matching a longer number with the
            // same leading digits. The room's code, I43SR1 or I43SR2, must also be listed.
            assertTrue(list.contains("\"purchaseOrderNumber\":" + number + ",") && list.contains("I43SR" + room), list);
            String lines = gateway().perform(get("/gateway/purchaseOrders/purchaseOrderLines/" + number + "?businessUnitCode=I43BU")).andReturn().getResponse().getContentAsString();
            // 5 + 2 * room gives that room's requisition quantity: 7 for room 1 and 9 for room 2.
            assertTrue(lines.contains("\"productCode\":\"I43P\"") && lines.contains("\"quantityOrdered\":" + (5 + 2 * room)), lines);
            // a new order, whose lines its confirmation confirms
            var confirmed = gateway().perform(patch("/gateway/purchaseOrders/confirm").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"purchaseOrderNumber\":" + number + ",\"businessUnitCode\":\"I43BU\"}")).andReturn().getResponse();
            // The body carries neither a confirmation date nor a remark, and the confirmation is
            // still accepted.
            assertEquals(200, confirmed.getStatus(), confirmed.getContentAsString());
            // The order's one line is confirmed at its full ordered quantity, 7 or 9, since
            // nothing was cancelled; count again reads the single value the query selects.
            assertEquals(5 + 2 * room, count("select QUANTITYCONFIRMED from PURCHASEORDERLINE where PURCHASEORDERHEADER_ID = (select PURCHASEORDERHEADER_ID from PURCHASEORDERHEADER where PURCHASEORDERNUMBER = " + number + ")"));
        }
    }

    /**
     * Plant process 159 makes requisitions of two work orders' lines; the purchase order made from them names its lines on
     * those work order lines, and its confirmation sets their expected date and their work orders' expected completion date;
     * the issue of such a line from the order's receipt records the order's line.
     */
    @Test
    void aPurchaseOrderMadeFromWorkOrderRequisitionsIsConfirmedOnTheWorkOrders() throws Exception {
        // p is the base of every id in this test: statuses start at p + 100, and the plant process
        // run id is p + 159.
        long p = 4670000;
        createPlantAndCustomer(p);
        long statusID = p + 100;
        // Each entry is split into type and code at fixed positions, so "PO 25" becomes "PO" and
        // "25". The loop gives them ids p + 100 to p + 105 and leaves statusID at p + 106.
        for (String status : new String[] { "PO 10", "PO 20", "PO 25", "WO 20", "WO 30", "WO 40" }) {
            status(status.substring(0, 2), status.substring(3), statusID++);
        }
        // The value returned for WO 10 is kept as open and used as the status of both work orders.
        long open = status("WO", "10", statusID);
        inTransaction(con -> {
            // Two work orders of stock room J67SR, each with one line of a different size (3 of
            // J67S1 and 2 of J67S2). Each size has a stock definition naming supplier 4670000 as
            // its default supplier.
            for (String sql : new String[] {
                    "insert into BUSINESSUNITSPERUSERGROUP (USERGROUP_ID, BUSINESSUNIT_ID) values (1, 4670000)",
                    "insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME) values (4670000, 4670000, 'J67 supplier')",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4670001, 'J67S1'), (4670002, 'J67S2')",
                    "insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (4670000, 'J67SR', 'J67 room', 4670000)",
                    "insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, DEFAULTSUPPLIER_ID)"
                            + " values (4670001, 4670000, 4670000, 4670001, 4670000), (4670002, 4670000, 4670000, 4670002, 4670000)",
                    "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, PROCESSINGSTOCKROOM_ID, STATUS_ID) values"
                            + " (4670001, 4670001, 4670000, 4670000, " + open + "), (4670002, 4670002, 4670000, 4670000, " + open + ")",
                    "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY) values (4670000, 'J67G', 9)",
                    "insert into REASONCODE (REASONCODE_ID, CODE) values (4670000, 'J67RC')",
                    "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, REQUESTEDGRADE_ID, QUANTITYORDERED,"
                            + " QUANTITYFILLED, QUANTITYCANCELLED, EXPECTEDDATE) values (4670001, 4670001, 4670000, 4670001, 4670000, 3, 0, 0, DATE '9999-12-31'),"
                            + " (4670002, 4670002, 4670000, 4670002, 4670000, 2, 0, 0, DATE '9999-12-31')" }) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // Plant process 159 makes the requisitions for the work order lines, and the manager then
        // turns them into orders.
        runPlantProcess(p + 159, 159, p);
        inTransaction(con -> {
            // in a workstation's session, as a client calls the stock room manager
            startSession(p);
            try {
                StockRoomMgr mgr = context.getBean(StockRoomMgr.class);
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("supplier", SelectionCriteria.EQUAL, p, SelectionCriteria.AND);
                // One order is expected for both requisitions, which share supplier and stock
                // room.
                assertEquals(1, mgr.generatePurchaseOrdersFromPRequisions(mgr.getAllPurchaseRequisitionsForAggregate(sc), true).size());
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
        // each work order line names the order's line of its size and quantity
        assertEquals(2, count("select count(*) from WORKORDERLINE WOL, PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH where WOL.WORKORDER_ID in (4670001, 4670002)"
                + " and POL.PURCHASEORDERLINE_ID = WOL.PURCHASEORDERLINE_ID and POL.SIZEDEFINITION_LINK_ID = WOL.SIZEDEFINITION_LINK_ID"
                + " and POL.QUANTITYORDERED = WOL.QUANTITYORDERED and POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID and POH.STOCKROOM_ID = 4670000"));
        // the process's next run does not order again what is on the order
        runPlantProcess(p + 159, 159, p);
        // There are still two requisitions, one per work order line, after the second run.
        assertEquals(2, count("select count(*) from PURCHASEREQUISITION where WORKORDERLINE_ID in (4670001, 4670002)"));

        // the order as the gateway lists it, confirmed
        String list = gateway().perform(get("/gateway/purchaseOrders?businessUnitCode=B4670000")).andReturn().getResponse().getContentAsString();
        // Takes the first purchaseOrderNumber that a deep scan finds anywhere in the listing. It
        // is typed as Number because the JSON value may come back as an Integer or a Long.
        Number number = JsonPath.<java.util.List<Number>> read(list, "$..purchaseOrderNumber").get(0);
        var confirmed = gateway().perform(patch("/gateway/purchaseOrders/confirm").contentType(MediaType.APPLICATION_JSON)
                .content("{\"purchaseOrderNumber\":" + number + ",\"businessUnitCode\":\"B4670000\",\"confirmationDate\":20990101}")).andReturn().getResponse();
        // The body carries no remark, only the date.
        assertEquals(200, confirmed.getStatus(), confirmed.getContentAsString());
        // The confirmation day must reach the expected date of both linked work order lines and
        // the expected completion date of both work orders.
        assertEquals(2, count("select count(*) from WORKORDERLINE where WORKORDERLINE_ID in (4670001, 4670002) and EXPECTEDDATE = DATE '2099-01-01'"));
        assertEquals(2, count("select count(*) from WORKORDER where WORKORDER_ID in (4670001, 4670002) and EXPECTEDCOMPLETEDATE = DATE '2099-01-01'"));

        // an issue of one of the lines from the order's receipt records the order's line in its stock history
        inTransaction(con -> {
            startSession(p);
            try {
                context.getBean(ScanMgr.class).issueStockDelivery(4670001, 4670001, 4670000, 4670000, null, 1, true, null, null, false, -1, -1, null, 0, null);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
        assertEquals(1, count("select count(*) from RECEIVEINSTOCKHISTORY R, WORKORDERLINE WOL where WOL.WORKORDERLINE_ID = 4670001 and R.PURCHASEORDERLINE_ID = WOL.PURCHASEORDERLINE_ID"));
    }
}
