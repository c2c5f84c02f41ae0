/*
 * Posts sales notes to the gateway and checks the work orders they become. Each test seeds
 * customer, stock room, products and statuses by SQL, refreshes the server caches, then posts a
 * JSON note. It takes the work order id from the 201 answer and queries WORKORDER, its lines,
 * emblems and reservations. The second test also receives a unique item into stock and approves
 * the work order through the server's managers inside a scan test session, which ends in a finally
 * block; the receipt comes before the approval so that there is stock to reserve.
 */
package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import obvatia.AbsServerTestBase;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** A sales note through the gateway (SalesNoteController, SalesNoteRestService, PDWorkOrder). */
class SalesNoteControllerTest extends AbsServerTestBase {

    @Test
    void salesNoteIsAddedWithItsLines() throws Exception {
        // The customer's department 1 and distribution point 2 are what the note's
        // departmentNumber and consumptionPointNumber name. WO statuses 05 and 10 are inserted
        // only when missing.
        inTransaction(con -> {
            for (String sql : new String[] {
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE) values (4375100, 4375100, 'B37 sales customer', 1, 'Y', DATE '2000-01-01', DATE '2999-12-31')",
                    "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (4375100, 4375100, 1)",
                    "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (4375100, 4375100, 2)",
                    "insert into ACTIVITY (ACTIVITY_ID, CODE) values (4375100, 'B37A')",
                    "insert into CUSTOMERACTIVITIES (CUSTOMERACTIVITIES_ID, CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (4375100, 4375100, 4375100, 1, 1)",
                    "insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (4375100, 'B37SR', 'B37 stock room')",
                    "insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID) values (4375100, 1)",
                    "insert into REASONCODE (REASONCODE_ID, CODE) values (4375100, 'B37R')",
                    "insert into ORDERPRIORITY (ORDERPRIORITY_ID, CODE, ORDERTYPE, PRIORITY) values (4375100, 'B37O', 0, 1)",
                    "insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (4375100, 'B37G', 4375100)",
                    "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE) values (4375100, 'B37P1', 4375100, 1)",
                    "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE) values (4375101, 'B37P2', 4375100, 1)",
                    "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE) values (4375102, 'B37E', 4375100, 4)",
                    "insert into PLACEMENT (PLACEMENT_ID, CODE) values (4375100, 'B37PL')",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4375100, 'B37S')",
                    "insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID) values (4375100, 4375100)",
                    "insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID) values (4375101, 4375100)",
                    "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4375100, 'B37F')",
                    "insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID) values (4375100, 4375100)",
                    "insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID) values (4375101, 4375100)",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4375105, '05', 'WO' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'WO' and CODE = '05')",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4375110, '10', 'WO' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'WO' and CODE = '10')" }) {
                // Each statement runs on its own; the whole array shares the one transaction.
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        refreshServerCaches();
        // The note's order and requested dates are the run day, which lies inside the customer's
        // seeded active range.
        String today = LocalDate.now().toString();
        // The first line has one emblem, B37E, two per item; the second line has none. deliverFrom
        // is given as 1 here and removed from the last request.
        String note = "{\"customerNumber\":4375100,\"stockroomCode\":\"B37SR\",\"creationBusinessUnitCode\":\"BU1\",\"departmentNumber\":1,\"consumptionPointNumber\":2,"
                + "\"reasonCode\":\"B37R\",\"priorityCode\":\"B37O\",\"orderDate\":\"" + today + "\",\"requestedDeliveryDate\":\"" + today + "\",\"deliverFrom\":1,"
                + "\"referenceNumber\":\"B37REF\",\"remark\":\"B37 remark\",\"workOrderLines\":["
                + "{\"productCode\":\"B37P1\",\"sizeCode\":\"B37S\",\"finishingMethodCode\":\"B37F\",\"codeUniquely\":\"N\",\"quantity\":3,\"salesPrice\":12.5,"
                + "\"emblems\":[{\"emblemProductCode\":\"B37E\",\"qtyPerItem\":2,\"placementCode\":\"B37PL\",\"embroideryLettering\":\"N\"}]},"
                + "{\"productCode\":\"B37P2\",\"sizeCode\":\"B37S\",\"finishingMethodCode\":\"B37F\",\"codeUniquely\":\"N\",\"quantity\":4,\"salesPrice\":7}]}";

        // a note without its stock room
        var refused = gateway().perform(post("/gateway/salesNotes").contentType(MediaType.APPLICATION_JSON).content(note.replace("\"B37SR\"", "\"\""))).andReturn().getResponse();
        // Replacing the quoted stock room code with an empty string gets the note refused with 400
        // and WOR002.
        assertTrue(refused.getStatus() == 400 && refused.getContentAsString().contains("WOR002"), refused.getContentAsString());
        var added = gateway().perform(post("/gateway/salesNotes").contentType(MediaType.APPLICATION_JSON).content(note)).andReturn().getResponse();
        // The full note is answered with 201, and the answer is parsed for its ids below.
        assertEquals(201, added.getStatus(), added.getContentAsString());
        // the note as the answer names it: its number, distribution point, reference, remark, invoice business unit, delivery from and new status
        var answer = new com.fasterxml.jackson.databind.ObjectMapper().readTree(added.getContentAsString());
        // The salesNoteNumber from the answer must equal the stored WORKORDERNUMBER and be
        // positive.
        long workOrderID = answer.get("workOrderID").asLong();
        // DISTRIBUTIONPOINT_ID 4375100 is the point numbered 2 of department 1,
        // INVOICEBUSINESSUNIT_ID 1 is the value seeded on the customer activity, and WO status 10
        // is the new note's status.
        assertEquals(1, count("select count(*) from WORKORDER WO, STATUS S where WO.WORKORDER_ID = " + workOrderID + " and WO.WORKORDERNUMBER = " + answer.get("salesNoteNumber").asLong()
                + " and WO.WORKORDERNUMBER > 0 and WO.CUSTOMER_LINK_ID = 4375100 and WO.ORIGIN = 6 and WO.DISTRIBUTIONPOINT_ID = 4375100 and WO.REFERENCENUMBER = 'B37REF' and WO.REMARK = 'B37 remark' and WO.DELIVERFROM = 1"
                + " and WO.INVOICEBUSINESSUNIT_ID = 1 and WO.PROCESSINGSTOCKROOM_ID = 4375100 and S.STATUS_ID = WO.STATUS_ID and S.STATUSTYPE = 'WO' and S.CODE = '10'"));
        // Both lines share the size and finishing method; each must keep its own product, quantity
        // and price: 3 at 12.5 and 4 at 7.
        assertEquals(2, count("select count(*) from WORKORDERLINE where WORKORDER_ID = " + workOrderID + " and SIZEDEFINITION_LINK_ID = 4375100 and FINISHINGMETHOD_ID = 4375100"
                + " and (PRODUCT_LINK_ID = 4375100 and QUANTITYORDERED = 3 and SALESPRICE = 12.5 or PRODUCT_LINK_ID = 4375101 and QUANTITYORDERED = 4 and SALESPRICE = 7)"));
        // QTYREQUESTED is quantity times emblems per item, 3 × 2 = 6, stored on the first line
        // only.
        assertEquals(1, count("select count(*) from WORKORDERLINEEMBLEM E, WORKORDERLINE L where E.WORKORDERLINE_ID = L.WORKORDERLINE_ID and L.WORKORDER_ID = " + workOrderID
                + " and L.PRODUCT_LINK_ID = 4375100 and E.PRODUCT_ID = 4375102 and E.PLACEMENT_ID = 4375100 and E.QTYREQUESTED = 6"));
        // a note that does not say where it is delivered from, with the reservation setting off (0, the default), is new and delivered from 0
        var withoutDeliverFrom = gateway().perform(post("/gateway/salesNotes").contentType(MediaType.APPLICATION_JSON).content(note.replace("\"deliverFrom\":1,", "")))
                .andReturn().getResponse();
        // The note without deliverFrom is answered with 201 as well.
        assertEquals(201, withoutDeliverFrom.getStatus(), withoutDeliverFrom.getContentAsString());
        // Exactly one work order of this customer has DELIVERFROM 0, because the first note was
        // stored with 1 and the refused one not at all.
        assertEquals(1, count("select count(*) from WORKORDER WO, STATUS S where WO.CUSTOMER_LINK_ID = 4375100 and WO.DELIVERFROM = 0 and S.STATUS_ID = WO.STATUS_ID and S.CODE = '10'"));
    }

    /**
     * A uniquely coded line of a sales note to be delivered from stock, approved later: the approval loads the line and reserves it on the unique
     * item received into the stock room (stock type 2), as the line stored it (CODEUNIQUELY).
     */
    @Test
    void aUniquelyCodedLineIsReservedOnUniqueStockWhenTheNoteIsApproved() throws Exception {
        // Statuses are made inside a scan test session, which the finally block ends; the SQL seed
        // then runs after it in the same transaction.
        inTransaction(con -> {
            obvatia.bl.scan.ScanTestSession.start(con);
            try {
                // WO statuses 05 to 40, then UI statuses 10 and 35.
                for (String code : new String[] {"05", "10", "20", "30", "40"}) {
                    obvatia.bl.scan.ScanTestSession.status(con, "WO", code);
                }
                obvatia.bl.scan.ScanTestSession.status(con, "UI", "10");
                obvatia.bl.scan.ScanTestSession.status(con, "UI", "35");
                obvatia.bl.scan.ScanTestSession.stay(con, 1, 10);
                obvatia.bl.scan.ScanTestSession.stay(con, 1, 26);
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            // Every id and code suffix is written as #, which is replaced by 4855000 below, so
            // 'BU#' becomes 'BU4855000' and all keys point at each other.
            for (String sql : new String[] {"insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (#, 800000, 'BU#')",
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE) values (#, #, 'C#', #, 'Y', DATE '2000-01-01', DATE '2999-12-31')",
                    "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (#, #, 1)",
                    "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (#, #, 2)",
                    "insert into ACTIVITY (ACTIVITY_ID, CODE) values (#, 'A#')",
                    "insert into CUSTOMERACTIVITIES (CUSTOMERACTIVITIES_ID, CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (#, #, #, #, #)",
                    "insert into STOCKROOM (STOCKROOM_ID, CODE, USEWORKORDERPICKING) values (#, 'SR#', 'N')", "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (#, #, 'C1')",
                    "insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID, PRIORITY, PURCHASESTOCKROOM) values (#, #, 1, 'Y')",
                    "insert into REASONCODE (REASONCODE_ID, CODE) values (#, 'R#')", "insert into ORDERPRIORITY (ORDERPRIORITY_ID, CODE, ORDERTYPE, PRIORITY) values (#, 'O#', 0, 1)",
                    "insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (#, 'PG#', #)",
                    "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, RECORDPASSIVESTOCK) values (#, 'P#', #, 1, 'Y')",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (#, 'S#')", "insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID) values (#, #)",
                    "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (#, 'F#')", "insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID) values (#, #)",
                    "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT, PRIORITY) values (#, 'G#', 'N', 1)",
                    "insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME) values (#, #, 'Supplier #')",
                    "insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, DEFAULTSUPPLIER_ID) values (#, #, #, #, #)"}) {
                con.createStatement().executeUpdate(sql.replace("#", "4855000"));
            }
            return null;
        });
        // Follows the seed transaction and comes before the note is posted.
        refreshServerCaches();
        String today = LocalDate.now().toString();
        // The one line asks for one piece, coded uniquely, of grade G4855000, with deliverFrom 2.
        var added = gateway().perform(post("/gateway/salesNotes").contentType(MediaType.APPLICATION_JSON).content("{\"customerNumber\":4855000,\"stockroomCode\":\"SR4855000\","
                + "\"creationBusinessUnitCode\":\"BU4855000\",\"departmentNumber\":1,\"consumptionPointNumber\":2,\"reasonCode\":\"R4855000\",\"priorityCode\":\"O4855000\","
                + "\"orderDate\":\"" + today + "\",\"requestedDeliveryDate\":\"" + today + "\",\"deliverFrom\":2,\"workOrderLines\":[{\"productCode\":\"P4855000\","
                + "\"sizeCode\":\"S4855000\",\"finishingMethodCode\":\"F4855000\",\"gradeCode\":\"G4855000\",\"codeUniquely\":\"Y\",\"quantity\":1,\"salesPrice\":5}]}"))
                .andReturn().getResponse();
        assertEquals(201, added.getStatus(), added.getContentAsString());
        // The work order id from the answer is used to approve exactly this note.
        long workOrderID = new com.fasterxml.jackson.databind.ObjectMapper().readTree(added.getContentAsString()).get("workOrderID").asLong();
        // Receipt and approval run in one transaction inside a scan test session ended in finally;
        // the receipt comes first so that the approval has a unique item to reserve.
        inTransaction(con -> {
            obvatia.bl.scan.ScanTestSession.start(con);
            try {
                // Receives unique item U4855000 into stock using the seeded ids.
                context.getBean(obvatia.bl.garment.StockRoomMgr.class).receiveItemIntoStockUniqueWhenNoPO(false, "U4855000", -1, 4855000, 4855000, 4855000, 4855000, 0, 0,
                        4855000, false, -1, java.util.Map.of(4855000L, 1), false, null, null, null, null, -1, null, -1, null);
                // The work order list is copied into an ArrayList, since List.of gives an
                // unmodifiable list.
                context.getBean(obvatia.bl.garment.ApproveWorkOrders.class).approveWorkOrders(new obvatia.util.ProxyCallbackProgressListener(),
                        new java.util.ArrayList<>(java.util.List.of(new obvatia.bl.garment.WorkOrder(workOrderID))), 2, 0, 0, null, true, 0, false, true);
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
        // the line, its reservation (quantity, stock type) and the reserved unique quantity of the stock room's stock
        assertEquals(1, count("select count(*) from WORKORDERLINE wol, WORKORDERLINERESERVATION wolr, STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi"
                + " where wol.WORKORDER_ID = " + workOrderID + " and wol.CODEUNIQUELY = 'Y' and wolr.WORKORDERLINE_ID = wol.WORKORDERLINE_ID and wolr.QUANTITY = 1"
                + " and wolr.STOCKTYPE = 2 and srg.STOCKRESERVATIONPERGRADE_ID = wolr.STOCKRESERVATIONPERGRADE_ID and srg.QTYUNIQUERESERVED = 1"
                + " and sdi.STOCKDEFINITIONPERITEM_ID = srg.STOCKDEFINITIONPERITEM_ID and sdi.STOCKROOM_ID = 4855000"));
    }
}
