/*
 * Drives the bulk packing assistant endpoints through post calls, each carrying a JSON mobile
 * device block and the fields of that call. plant() runs once for the class and creates the plant,
 * its business unit, customer, department, distribution point, two products and the packing note
 * statuses. bulkRoute gives each test a route of its own, with its own id range, driving tomorrow.
 * Each test logs a device in with deviceLoggedIn before its calls, checks the JSON replies by
 * substring, and reads the database through count.
 */
package obvatia.rest.mobile.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.util.ABSCripto;

import java.time.LocalDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The bulk packing assistant (BulkPackingAssistantController, BpaService): a route control of plant
 * 993000 driving TOMORROW with a bulk packing note (993000, note 993001 linked to it) of two lines.
 */
class BulkPackingAssistantControllerTest extends MobileAssistantTestBase {

    /**
     * %s takes the encrypted password, and the call's fields are appended after the closing brace
     * of mobileDeviceInfo, so every fields string is either empty or starts with a comma.
     */
    private static final String DEVICE = "\"mobileDeviceInfo\":{\"appCode\":\"BPA\",\"appVersion\":\"1\",\"mobileUser\":\"GWM\",\"password\":\"%s\",\"plantCode\":\"P993000\",\"mobileDeviceID\":-1}";

    /**
     * Uses the default password "secret" for every call that does not test a login failure.
     */
    private static String bpa(String call, String fields) throws Exception {
        return bpa(call, "secret", fields);
    }

    private static String bpa(String call, String password, String fields) throws Exception {
        // For example, call "getRouteControls" with fields ",\"deliveryDate\":\"...\"" posts
        // {"mobileDeviceInfo":{...},"deliveryDate":"..."} to /mobile/bpa/v1/getRouteControls.
        return post("/mobile/bpa/v1/" + call, SESSION, "{" + String.format(DEVICE, ABSCripto.encryptPassword(password)) + fields + "}");
    }

    /**
     * Computed once when the class loads, relative to the day the tests run; LocalDate's ISO text
     * fits both the SQL DATE literals and the expected JSON.
     */
    private static final LocalDate TOMORROW = LocalDate.now().plusDays(1);

    /**
     * Runs all the given statements in one transaction of their own.
     */
    private static void sql(String... statements) throws Exception {
        inTransaction(con -> {
            for (String sql : statements) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
    }

    @BeforeAll
    static void plant() throws Exception {
        // The STATUS insert adds codes 10 and 30 of type PN, with ids 993000 + 10 = 993010 and
        // 993030, but only where that code does not already exist, so existing PN statuses are
        // kept.
        sql("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID) values (993000, 'P993000', 'BPA plant', 1)",
            "insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE, DESCRIPTION) values (993000, 993000, 'B993000', 'BPA unit')",
            "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (993000, 993000, 'BPA customer', 993000)",
            "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (993000, 993000, 1)",
            "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (993000, 993000, 1)",
            "insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (993000, 'BPA1', 'Towel')",
            "insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (993001, 'BPA2', 'Mat')",
            "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 993000 + cast(C as int), C, 'PN' from (select '10' C from DUAL union all select '30' from DUAL)"
                    + " where not exists (select 1 from STATUS S where S.STATUSTYPE = 'PN' and S.CODE = C)");
        // Called after the STATUS inserts, so the list it builds includes the two PN codes.
        context.getBean(ApplicationAccessMgr.class).createOrUpdateStatusesList();
    }

    /** Route control id of a route of its own, driving TOMORROW, with bulk packing note id (note id + 1 linked to it) and its lines (product, to pack, packed). */
    private static void bulkRoute(long id, long... lines) throws Exception {
        // The route and its route control take the same id. The bulk note id gets status code 10,
        // looked up by a query rather than a fixed id, and note id + 1 points to it through
        // BULKPACKINGNOTE_ID.
        sql("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, CODE) values (" + id + ", 993000, " + id + ", 'R" + id + "')",
            "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE) values (" + id + ", " + id + ", 993000, DATE '" + TOMORROW + "')",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, PROCESSBUSINESSUNIT_ID, ROUTECONTROL_ID, ORIGIN, DELIVERYDATE, STATUS_ID, TIMESTAMP)"
                    + " select " + id + ", " + id + ", 993000, 993000, 993000, 993000, " + id + ", 1, DATE '" + TOMORROW + "', STATUS_ID, current_timestamp from STATUS where STATUSTYPE = 'PN' and CODE = '10'",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, ROUTECONTROL_ID, BULKPACKINGNOTE_ID, ORIGIN, TIMESTAMP) values (" + (id + 1) + ", " + (id + 1)
                    + ", 993000, 993000, " + id + ", " + id + ", 1, current_timestamp)");
        for (int i = 0; i < lines.length; i += 3) {
            sql("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, TIMESTAMP) values ("
                    + (id + i / 3) + ", " + id + ", " + lines[i] + ", 993000, 993000, " + lines[i + 1] + ", " + lines[i + 2] + ", current_timestamp)");
        }
    }

    @Test
    void routeIsBulkPackedShortAndFullAndCompleted() throws Exception {
        // Ten towels and four mats, none of them packed yet.
        bulkRoute(993000, 993000, 10, 0, 993001, 4, 0);

        // behind the licence check no plant has the bulk packing assistant module: the login is refused and ends the session
        deviceLoggedIn("BPA", 993000, "P993000");
        String login = bpa("login", "");
        assertTrue(login.contains("ERR_LOGIN_008"), login);
        // The refused login ended the session, so a data call fails with a generic error.
        assertTrue(bpa("getDeliveryDays", "").contains("GENERICERROR"));
        // A wrong password is reported with its own error code, 1002.
        assertTrue(bpa("login", "wrong", "").contains("\"errorCode\":\"1002\""));

        // Logs the device in again, because the refused logins above ended the session.
        deviceLoggedIn("BPA", 993000, "P993000");

        // Tomorrow is the only delivery day in the reply; the failure message calls the endpoint
        // again to show what came back.
        assertTrue(bpa("getDeliveryDays", "").contains("\"deliveryDays\":[\"" + TOMORROW + "\"]"), bpa("getDeliveryDays", ""));
        String routes = bpa("getRouteControls", ",\"deliveryDate\":\"" + TOMORROW + "\"");
        assertTrue(routes.contains("\"routeControlID\":993000,\"routeCode\":\"R993000\""), routes);
        String lines = bpa("getBulkPackingLines", ",\"routeControlID\":993000");
        assertTrue(lines.contains("\"packingNoteLineID\":993000") && lines.contains("\"packingNoteLineID\":993001") && lines.contains("\"quantityToPack\":10"), lines);
        // the step packing (BPA2) works on the same days, route controls and lines
        assertEquals(bpa("getDeliveryDays", ""), bpa("getDeliveryDaysForStepPacking", ""));
        assertEquals(routes, bpa("getRouteControlsForStepPacking", ",\"deliveryDate\":\"" + TOMORROW + "\""));
        assertEquals(lines, bpa("getBulkPackingLinesForBPA2", ",\"routeControlID\":993000"));
        // The step packing short follows the same rule: a short equal to the amount to pack is
        // refused with ERR_BPA_006.
        assertTrue(bpa("shortProductForPack2", ",\"packingNoteLineID\":993000,\"packedQuantity\":10").contains("ERR_BPA_006"));

        // a short of as many as are to be packed is refused; 7 of 10 packed, the mats fully
        assertTrue(bpa("shortProduct", ",\"packingNoteLineID\":993000,\"packedQuantity\":10").contains("ERR_BPA_006"));
        assertTrue(bpa("shortProduct", ",\"packingNoteLineID\":993000,\"packedQuantity\":7").contains("\"OK\""));
        assertTrue(bpa("fullyPackProduct", ",\"packingNoteLineID\":993001").contains("\"OK\""));
        // 7 towels plus the 4 fully packed mats gives 11.
        assertEquals(11L, count("select sum(DELIVEREDAMOUNT) from PACKINGNOTELINE where PACKINGNOTE_ID = 993000"));

        String completed = bpa("completePacking", ",\"routeControlID\":993000");
        // shortages is true because only 7 of the 10 towels were packed.
        assertTrue(completed.contains("\"shortages\":true") && completed.contains("\"OK\""), completed);
        // After completion the route control's bulk packing status reaches 4, and the bulk note's
        // status moves from code 10 to code 30.
        assertEquals(4L, count("select max(BULKPACKINGSTATUS) from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = 993000"));
        assertEquals(1L, count("select count(*) from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and S.CODE = '30' and PN.PACKINGNOTE_ID = 993000"));
        assertTrue(bpa("logout", "").contains("\"OK\""));
    }

    /** Mats are packed on their lines: a customer's logo mat on a full line only once the warning is accepted; a scan is undone; a mat is stored on a location and taken off. */
    @Test
    void matsArePackedOnTheirLines() throws Exception {
        bulkRoute(993100, 993001, 1, 1, 993000, 2, 0);
        sql("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, CUSTOMER_ID, CUSTOMEROWNED) values (993100, 'BPAMAT1', 993001, 993000, 'Y')",
            "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, STAY_ID, PREVSTAY_ID) values (993101, 'BPAMAT2', 993000, 996001, 996002)",
            "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID) values (993102, 'BPAMAT3', 993002)",
            "insert into ACTIVESTOCKLOCATION (ACTIVESTOCKLOCATION_ID, SECTION, UNIQUEID, BUSINESSUNIT_ID) values (993100, 'S1', 993100, 993000)");
        deviceLoggedIn("BPA", 993000, "P993000");
        String logoLines = bpa("getBulkPackingLogoMats", ",\"routeControlID\":993100");
        assertTrue(logoLines.contains("\"packingNoteLineID\":993100") && !logoLines.contains("993101"), logoLines);
        String logo = ",\"routeControlID\":993100,\"primaryID\":\"BPAMAT1\"";
        assertTrue(bpa("scanCustomerLogoMat", logo).contains("\"warningCode\":\"WRN_BPA_001\",\"processed\":false"));
        assertTrue(bpa("updateCustomerLogoMatRecords", logo).contains("\"processed\":true"));
        assertEquals(2L, count("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = 993100"));

        // BPAMAT3 fits no line on the route and is refused with ERR_BPA_003.
        assertTrue(bpa("scanMatsForPack2", ",\"routeControlID\":993100,\"primaryID\":\"BPAMAT3\"").contains("ERR_BPA_003"));
        assertTrue(bpa("scanMatsForPack2", ",\"routeControlID\":993100,\"primaryID\":\"BPAMAT2\"").contains("\"packingNoteLineID\":993101,\"warningCode\":null"));
        assertTrue(bpa("processScanMatForPack2", ",\"routeControlID\":993100,\"primaryID\":\"BPAMAT2\"").contains("\"OK\""));
        assertEquals(993101L, count("select PACKINGNOTELINE_ID from UNIQUEITEM where UNIQUEITEM_ID = 993101"));
        assertTrue(bpa("undoMatScan", ",\"packingNoteLineID\":993101,\"primaryID\":\"BPAMAT2\"").contains("\"OK\""));
        // Adding the delivered amount to the number of linked items checks both at once: after the
        // undo the line has nothing packed and no item attached.
        assertEquals(0L, count("select nvl(sum(DELIVEREDAMOUNT), 0) + count(UI.UNIQUEITEM_ID) from PACKINGNOTELINE PNL left join UNIQUEITEM UI on UI.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID"
                + " where PNL.PACKINGNOTELINE_ID = 993101"));
        // After the undo, STAY_ID again holds its inserted value, 996001.
        assertEquals(996001L, count("select STAY_ID from UNIQUEITEM where UNIQUEITEM_ID = 993101"));

        // The location is named by its id code as a string.
        assertTrue(bpa("storeMat", ",\"primaryID\":\"BPAMAT3\",\"locationIDCode\":\"993100\"").contains("\"OK\""));
        String location = ",\"idCode\":\"993100\",\"primaryID\":\"BPAMAT3\"";
        // The failure message calls the scan again to show its reply.
        assertTrue(bpa("scanActiveStockLocation", location).contains("\"primaryIDs\":[\"BPAMAT3\"]"), bpa("scanActiveStockLocation", location));
        // Taking the mat off the location leaves the location's item list empty.
        assertTrue(bpa("unlinkMatFromStockLocation", location).contains("\"primaryIDs\":[]"));
        assertTrue(bpa("logout", "").contains("\"OK\""));
    }
}
