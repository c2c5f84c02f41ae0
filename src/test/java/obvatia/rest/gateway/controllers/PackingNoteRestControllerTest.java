/*
 * Seeds customers, points, products, routes and notes with direct SQL inside transactions, then
 * calls the gateway's packing note endpoints and checks the status, the error codes and the rows
 * written. Each test uses its own ID range (1200080, 970080, 970090, 4998000, 3750100), so the
 * tests share no rows except the PN status with code 10, which is inserted only when it is
 * missing. The tests that add notes call refreshServerCaches after seeding and before their first
 * request. The add tests follow a new note to the route control and stop it gets, and to later
 * updates made by note number.
 */
package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import obvatia.AbsServerTestBase;
import obvatia.dal.DbUtils;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** A packing note read by its number through the gateway (PackingNoteRestController, PackingNoteService, PDPackingNoteRest). */
class PackingNoteRestControllerTest extends AbsServerTestBase {

    @Test
    void gatewayPackingNoteIsServedByNumber() throws Exception {
        inTransaction(con -> {
            // Two notes on one point and delivery point: 1200080 of origin 1 with reference GWREF,
            // and 1200081 of origin 2.
            for (String sql : new String[] {
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (1200080, 1200080, 'GW PN customer', 1)",
                    "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (1200080, 1200080, 3)",
                    "insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE) values (1200080, 1200080, 'GWPNDP')",
                    "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DELIVERYPOINT_ID) values (1200080, 1200080, 4, 1200080)",
                    "insert into TRANSPORTARTICLE (TRANSPORTARTICLE_ID, CODE) values (1200080, 'GWTA')",
                    "insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, PLANT_ID, CODE) values (1200080, 1, 'GWPD')",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) values (1200080, '10', 'GWPN')",
                    "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, PROCESSBUSINESSUNIT_ID, TRANSPORTARTICLE_ID, "
                            + "PLANTDEPARTMENT_ID, STATUS_ID, ORIGIN, DELIVERYDATE, REFERENCENUMBER) values (1200080, 1200080, 1200080, 1200080, 1, 1200080, 1200080, 1200080, 1, DATE '2091-01-01', 'GWREF')",
                    "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, PROCESSBUSINESSUNIT_ID, TRANSPORTARTICLE_ID, "
                            + "PLANTDEPARTMENT_ID, STATUS_ID, ORIGIN, DELIVERYDATE) values (1200081, 1200081, 1200080, 1200080, 1, 1200080, 1200080, 1200080, 2, DATE '2091-01-01')" }) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // Reading by note number returns note 1200080 together with its reference.
        var note = rest().perform(get("/gateway/packingNotes?noteNumber=1200080")).andReturn().getResponse();
        assertEquals(200, note.getStatus(), note.getContentAsString());
        assertTrue(note.getContentAsString().contains("GWREF") && note.getContentAsString().contains("1200080"), note.getContentAsString());
        // a note of another origin, an unknown and an invalid number
        assertTrue(rest().perform(get("/gateway/packingNotes?noteNumber=1200081")).andReturn().getResponse().getContentAsString().contains("PNT014"));
        // Number 1299999 has no row and is answered with PNT005.
        assertTrue(rest().perform(get("/gateway/packingNotes?noteNumber=1299999")).andReturn().getResponse().getContentAsString().contains("PNT005"));
        // Note number 0 is answered with status 400.
        assertEquals(400, rest().perform(get("/gateway/packingNotes?noteNumber=0")).andReturn().getResponse().getStatus());
    }

    @Test
    void gatewayPackingNoteIsAddedForABusinessUnitOfTheCustomersActivities() throws Exception {
        inTransaction(con -> {
            // The customer is active, and its route stop ties delivery point GW97DP to route
            // 984201 in plant 1. The PN status with code 10 is added only when no such row exists,
            // so the tests that share it can run in any order.
            for (String sql : new String[] {
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE) values (970080, 970080, 'GW PN add', 1, 'Y', DATE '2000-01-01', DATE '2999-12-31')",
                    "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (970080, 970080, 3)",
                    "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (970080, 970080, 4)",
                    "insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, ACTIVE) values (970080, 970080, 'GW97DP', 'Y')",
                    "insert into TRANSPORTARTICLE (TRANSPORTARTICLE_ID, CODE) values (970080, 'GW97TA')",
                    "insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, PLANT_ID, CODE) values (970080, 1, 'GW97PD')",
                    // the customer's route: the note gets a new route control of the route's plant
                    "insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, CODE) values (984201, 1, 984201, 'R984201')",
                    "insert into ROUTESTOP (ROUTESTOP_ID, CUSTOMER_ID, DELIVERYPOINT_ID, ROUTE_ID, STOPNUMBER) values (984201, 970080, 970080, 984201, 1)",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 970080, '10', 'PN' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'PN' and CODE = '10')" }) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // Refreshes the server's caches after the direct inserts and before any request looks up
        // the new customer, point or codes.
        refreshServerCaches();
        // A note for point 4 of department 3 that names business unit BU1 for both processing and
        // invoicing.
        String note = "{\"customerNumber\":970080,\"departmentNumber\":3,\"distributionPointNumber\":4,\"deliveryDate\":20910101,\"deliveryPointCode\":\"GW97DP\",\"businessUnitCode\":\"BU1\","
                + "\"invoiceBusinessUnitCode\":\"BU1\",\"plantDepartmentCode\":\"GW97PD\",\"transportArticleCode\":\"GW97TA\"}";
        // the customer has no activity processed in the business unit yet
        var refused = rest().perform(post("/gateway/packingNotes").contentType(MediaType.APPLICATION_JSON).content(note)).andReturn().getResponse();
        // The same body succeeds below once the activity row exists, so the activity is the only
        // thing that differs between the two posts.
        assertTrue(refused.getStatus() == 412 && refused.getContentAsString().contains("CUS010"), refused.getContentAsString());
        // a code longer than its field allows is named in the message
        assertTrue(rest().perform(post("/gateway/packingNotes").contentType(MediaType.APPLICATION_JSON).content(note.replace("GW97DP", "GW97DPCODE"))).andReturn()
                .getResponse().getContentAsString().contains("Delivery Point Code is too long."));
        // Adds the customer's activity with processing and invoicing business unit 1, after which
        // the same note body is accepted.
        inTransaction(con -> con.createStatement().executeUpdate("insert into CUSTOMERACTIVITIES (CUSTOMERACTIVITIES_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) "
                + "values (970080, 970080, 1, 1)"));
        var added = rest().perform(post("/gateway/packingNotes").contentType(MediaType.APPLICATION_JSON).content(note)).andReturn().getResponse();
        assertEquals(201, added.getStatus(), added.getContentAsString());
        // The route stop ties customer 970080 to route 984201, so adding the note creates a route
        // control for that route on the delivery date with the route's plant, 1.
        assertEquals(Long.valueOf(1), inTransaction(con -> DbUtils.queryLong(0, "select PLANT_ID from ROUTECONTROL where ROUTE_ID = 984201 and DRIVINGDATE = date '2091-01-01'")));
        // Finds the note by point, delivery point, origin 1 and customer. Only the first row is
        // read, so exactly one such note is expected.
        long noteNumber = inTransaction(con -> {
            // the note keeps its customer (CUSTOMER_ID), which invoicing reads
            var rs = con.createStatement().executeQuery("select NOTENUMBER from PACKINGNOTE where DISTRIBUTIONPOINT_ID = 970080 and DELIVERYPOINT_ID = 970080 and ORIGIN = 1 and CUSTOMER_ID = 970080");
            rs.next();
            return rs.getLong(1);
        });
        // the new note (status 10) takes a reference
        var updated = rest().perform(patch("/gateway/packingNotes?noteNumber=" + noteNumber).contentType(MediaType.APPLICATION_JSON)
                .content("{\"referenceNumber\":\"GW97REF\"}")).andReturn().getResponse();
        // A patch that sends only referenceNumber succeeds on a note in status 10.
        assertEquals(200, updated.getStatus(), updated.getContentAsString());
        // The reference is read back straight from the row, by the note number found above.
        assertEquals("GW97REF", inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select REFERENCENUMBER from PACKINGNOTE where NOTENUMBER = " + noteNumber);
            rs.next();
            return rs.getString(1);
        }));
    }

    @Test
    void gatewayPackingNoteLineIsRefusedForAProductWhoseActivityTheCustomerHasNotInTheNotesBusinessUnit() throws Exception {
        inTransaction(con -> {
            // The group of product GW97L has activity 970090, while the customer's only activity
            // row is for 970091, so no row matches the product's activity.
            for (String sql : new String[] {
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (970090, 970090, 'GW PNL', 1)",
                    "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (970090, 970090, 1)",
                    "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (970090, 970090, 1)",
                    "insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (970090, 'GW97LG', 970090)",
                    "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (970090, 'GW97L', 970090)",
                    // the customer's activity 970090 is processed in no business unit
                    "insert into CUSTOMERACTIVITIES (CUSTOMERACTIVITIES_ID, CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (970091, 970090, 970091, 1, 1)",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 970080, '10', 'PN' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'PN' and CODE = '10')",
                    "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, CUSTOMER_ID, ORIGIN, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, DELIVERYDATE, STATUS_ID)"
                            + " select 970090, 970090, 970090, 970090, 1, 1, 1, current_date, STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'" }) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // Adds one line of GW97L with quantity 1 to the seeded note 970090.
        var refused = rest().perform(post("/gateway/packingNotes/packingNoteLines?noteNumber=970090").contentType(MediaType.APPLICATION_JSON)
                .content("{\"productCode\":\"GW97L\",\"sizeCode\":\"S\",\"finishingMethodCode\":\"F\",\"quantity\":1}")).andReturn().getResponse();
        // The refusal is 412 with PNT002, and the message names product GW97L and the processing
        // business unit.
        assertTrue(refused.getStatus() == 412 && refused.getContentAsString().contains("PNT002")
                && refused.getContentAsString().contains("no activity for the activity of product GW97L in the processing business unit"), refused.getContentAsString());
        // A refused add leaves the note with no line at all.
        assertEquals(0L, count("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = 970090"));
    }

    /** A line added to a gateway packing note keeps the location the request gives it. */
    @Test
    void gatewayPackingNoteLineIsAddedWithItsLocation() throws Exception {
        inTransaction(con -> {
            // A full product chain: an active product with its size, finishing method, a customer
            // product list and an activity processed in business unit 1, plus note 4998000 in
            // status 10.
            for (String sql : new String[] {
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (4998000, 4998000, 'G7 PNL', 1)",
                    "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (4998000, 4998000, 1)",
                    "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (4998000, 4998000, 1)",
                    "insert into ACTIVITY (ACTIVITY_ID, CODE) values (4998000, 'G7A')",
                    "insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (4998000, 'G7G', 4998000)",
                    "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, ACTIVE) values (4998000, 'G7P', 4998000, 'Y')",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, ACTIVE) values (4998000, 'G7S', 'Y')",
                    "insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, ACTIVE) values (4998000, 4998000, 'Y')",
                    "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4998000, 'G7F')",
                    "insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID) values (4998000, 4998000)",
                    "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE)"
                            + " values (4998000, 4998000, 4998000, 4998000, 4998000, DATE '2000-01-01', DATE '2999-12-31')",
                    "insert into CUSTOMERACTIVITIES (CUSTOMERACTIVITIES_ID, CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (4998000, 4998000, 4998000, 1, 1)",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4998000, '10', 'PN' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'PN' and CODE = '10')",
                    "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, CUSTOMER_ID, ORIGIN, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, DELIVERYDATE, STATUS_ID)"
                            + " select 4998000, 4998000, 4998000, 4998000, 1, 1, 1, current_date, STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'" }) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // The line asks for quantity 2 at location G7LOC.
        var added = rest().perform(post("/gateway/packingNotes/packingNoteLines?noteNumber=4998000").contentType(MediaType.APPLICATION_JSON)
                .content("{\"productCode\":\"G7P\",\"sizeCode\":\"G7S\",\"finishingMethodCode\":\"G7F\",\"quantity\":2,\"location\":\"G7LOC\"}")).andReturn().getResponse();
        assertEquals(201, added.getStatus(), added.getContentAsString());
        // The request's quantity is stored as TOBEDELIVEREDAMOUNT, and the location is kept
        // exactly as given.
        assertEquals(1L, count("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = 4998000 and PRODUCT_ID = 4998000 and TOBEDELIVEREDAMOUNT = 2 and LOCATION = 'G7LOC'"));
    }

    @Test
    void routeControlAndStopMadeForAGatewayPackingNoteAreThoseOfTheRouteAndRouteStop() throws Exception {
        inTransaction(con -> {
            // Two employees share number 3800000: ID 3800000 in plant 2 and ID 3800001 in plant 1.
            // The route in plant 1 has driver 3800001, dock W4DOCK, and stop 7 of type 2 for the
            // delivery point.
            for (String sql : new String[] {
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE) values (3750100, 3750100, 'W4 PN stop', 1, 'Y', DATE '2000-01-01', DATE '2999-12-31')",
                    "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (3750100, 3750100, 3)",
                    "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (3750100, 3750100, 4)",
                    "insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, ACTIVE) values (3750100, 3750100, 'W4DPS', 'Y')",
                    "insert into TRANSPORTARTICLE (TRANSPORTARTICLE_ID, CODE) values (3750100, 'W4TAS')",
                    "insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, PLANT_ID, CODE) values (3750100, 1, 'W4PDS')",
                    "insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME) values (3800000, 2, 3800000, 'D8 other plant')",
                    "insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME) values (3800001, 1, 3800000, 'D8 driver')",
                    "insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, CODE, LOADINGDOCK, DRIVER_ID) values (3750100, 1, 3750100, 'W4RS', 'W4DOCK', 3800001)",
                    "insert into ROUTESTOP (ROUTESTOP_ID, CUSTOMER_ID, DELIVERYPOINT_ID, ROUTE_ID, STOPNUMBER, STOPTYPE) values (3750100, 3750100, 3750100, 3750100, 7, 2)",
                    "insert into CUSTOMERACTIVITIES (CUSTOMERACTIVITIES_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (3750100, 3750100, 1, 1)",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 3750100, '10', 'PN' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'PN' and CODE = '10')" }) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // Refreshes the server's caches after the direct inserts, before the note add reads the
        // new customer and codes.
        refreshServerCaches();
        var added = rest().perform(post("/gateway/packingNotes").contentType(MediaType.APPLICATION_JSON).content("{\"customerNumber\":3750100,\"departmentNumber\":3,"
                + "\"distributionPointNumber\":4,\"deliveryDate\":20950101,\"deliveryPointCode\":\"W4DPS\",\"businessUnitCode\":\"BU1\",\"invoiceBusinessUnitCode\":\"BU1\","
                + "\"plantDepartmentCode\":\"W4PDS\",\"transportArticleCode\":\"W4TAS\"}")).andReturn().getResponse();
        assertEquals(201, added.getStatus(), added.getContentAsString());
        // the route's new route control has the route's loading dock and driver (by number, and loaded back as the plant's employee), and the route stop's stop
        String routeControls = rest().perform(get("/gateway/routeControls?fromDrivingDate=2095-01-01&plantCode=P1")).andReturn().getResponse().getContentAsString();
        assertTrue(routeControls.contains("\"routeNumber\":3750100") && routeControls.contains("\"loadingDock\":\"W4DOCK\"")
                && routeControls.contains("\"driverNumber\":3800000"), routeControls);
        // count() returns the query's single number, which here is the ROUTECONTROL_ID; the row
        // stores the driver only by number 3800000.
        long routeControlID = count("select ROUTECONTROL_ID from ROUTECONTROL where ROUTE_ID = 3750100 and DRIVERNUMBER = 3800000");
        // Loading the driver back must give 3800001 of the route's plant, not employee 3800000 of
        // plant 2, who has the same number.
        assertEquals(3800001, inTransaction(con -> context.getBean(obvatia.dal.plant.PDEmployee.class).getRCDriver(con, routeControlID)).getID());
        // The settlement form's route control resolves to the same plant 1 driver.
        assertEquals(3800001, inTransaction(con -> context.getBean(obvatia.bl.billing.BillingService.class).getRouteControlForSettlementForm(routeControlID)).getDriver().getID());
        String stops = rest().perform(get("/gateway/routeControls/stops?drivingDate=2095-01-01&plantCode=P1&routeNumber=3750100")).andReturn().getResponse().getContentAsString();
        // The stop takes stop number 7 and type 2 from ROUTESTOP, together with the delivery
        // point's code.
        assertTrue(stops.contains("\"stopNumber\":7,\"stopType\":2") && stops.contains("\"deliveryPointCode\":\"W4DPS\""), stops);
        // The note itself records stop number 7 as well.
        assertEquals(1, count("select count(*) from PACKINGNOTE where DISTRIBUTIONPOINT_ID = 3750100 and STOPNUMBER = 7"));
    }
}
