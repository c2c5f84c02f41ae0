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
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        refreshServerCaches();
        String today = LocalDate.now().toString();
        String note = "{\"customerNumber\":4375100,\"stockroomCode\":\"B37SR\",\"creationBusinessUnitCode\":\"BU1\",\"departmentNumber\":1,\"consumptionPointNumber\":2,"
                + "\"reasonCode\":\"B37R\",\"priorityCode\":\"B37O\",\"orderDate\":\"" + today + "\",\"requestedDeliveryDate\":\"" + today + "\",\"deliverFrom\":1,"
                + "\"referenceNumber\":\"B37REF\",\"remark\":\"B37 remark\",\"workOrderLines\":["
                + "{\"productCode\":\"B37P1\",\"sizeCode\":\"B37S\",\"finishingMethodCode\":\"B37F\",\"codeUniquely\":\"N\",\"quantity\":3,\"salesPrice\":12.5,"
                + "\"emblems\":[{\"emblemProductCode\":\"B37E\",\"qtyPerItem\":2,\"placementCode\":\"B37PL\",\"embroideryLettering\":\"N\"}]},"
                + "{\"productCode\":\"B37P2\",\"sizeCode\":\"B37S\",\"finishingMethodCode\":\"B37F\",\"codeUniquely\":\"N\",\"quantity\":4,\"salesPrice\":7}]}";

        // a note without its stock room
        var refused = gateway().perform(post("/gateway/salesNotes").contentType(MediaType.APPLICATION_JSON).content(note.replace("\"B37SR\"", "\"\""))).andReturn().getResponse();
        assertTrue(refused.getStatus() == 400 && refused.getContentAsString().contains("WOR002"), refused.getContentAsString());
        var added = gateway().perform(post("/gateway/salesNotes").contentType(MediaType.APPLICATION_JSON).content(note)).andReturn().getResponse();
        assertEquals(201, added.getStatus(), added.getContentAsString());
        // the note as the answer names it: its number, distribution point, reference, remark, invoice business unit, delivery from and new status
        var answer = new com.fasterxml.jackson.databind.ObjectMapper().readTree(added.getContentAsString());
        long workOrderID = answer.get("workOrderID").asLong();
        assertEquals(1, count("select count(*) from WORKORDER WO, STATUS S where WO.WORKORDER_ID = " + workOrderID + " and WO.WORKORDERNUMBER = " + answer.get("salesNoteNumber").asLong()
                + " and WO.WORKORDERNUMBER > 0 and WO.CUSTOMER_LINK_ID = 4375100 and WO.ORIGIN = 6 and WO.DISTRIBUTIONPOINT_ID = 4375100 and WO.REFERENCENUMBER = 'B37REF' and WO.REMARK = 'B37 remark' and WO.DELIVERFROM = 1"
                + " and WO.INVOICEBUSINESSUNIT_ID = 1 and WO.PROCESSINGSTOCKROOM_ID = 4375100 and S.STATUS_ID = WO.STATUS_ID and S.STATUSTYPE = 'WO' and S.CODE = '10'"));
        assertEquals(2, count("select count(*) from WORKORDERLINE where WORKORDER_ID = " + workOrderID + " and SIZEDEFINITION_LINK_ID = 4375100 and FINISHINGMETHOD_ID = 4375100"
                + " and (PRODUCT_LINK_ID = 4375100 and QUANTITYORDERED = 3 and SALESPRICE = 12.5 or PRODUCT_LINK_ID = 4375101 and QUANTITYORDERED = 4 and SALESPRICE = 7)"));
        assertEquals(1, count("select count(*) from WORKORDERLINEEMBLEM E, WORKORDERLINE L where E.WORKORDERLINE_ID = L.WORKORDERLINE_ID and L.WORKORDER_ID = " + workOrderID
                + " and L.PRODUCT_LINK_ID = 4375100 and E.PRODUCT_ID = 4375102 and E.PLACEMENT_ID = 4375100 and E.QTYREQUESTED = 6"));
    }
}
