/*
 * Exercises the route assistant's REST endpoints against seeded route data: download, marking
 * routes as exported, uploading transactions, and syncing images, contact notes and extra carry
 * units. Each test first calls routes(), which seeds one device, one route and three route
 * controls only once, so several tests can share the same rows. Credentials are sent encrypted the
 * way the app sends them. Many tests also read table counts afterward, to check what the server
 * recorded besides the response.
 */
package obvatia.rest.mobile.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.util.ABSAES256MobileEncryption;

import org.junit.jupiter.api.Test;

/** The route assistant's download (RouteAssistantController, RaService): the mobile user logs in on a device of the plant. */
class RouteAssistantControllerTest extends MobileAssistantTestBase {

    /**
     * Uses its own device 1200120, so it needs no routes() data; the insert has no existence check
     * and is done only here.
     */
    @Test
    void mobileDeviceOfThePlantDownloads() throws Exception {
        inTransaction(con -> con.createStatement().executeUpdate("insert into MOBILEDEVICE (MOBILEDEVICE_ID, CODE, DESCRIPTION, PLANT_ID) values (1200120, 'GWDEV', 'Truck tablet', 1)"));
        // the app sends user and password encrypted
        String session = "{\"systemUser\":\"" + ABSAES256MobileEncryption.encrypt("GWM", new byte[16]) + "\",\"password\":\""
                + ABSAES256MobileEncryption.encrypt("secret", new byte[16]) + "\",\"stationNumber\":\"WS1\"}";
        String path = "/mobile/ra/v1/downloadAllData";
        // The body names plant P1 and device GWDEV; a device code unknown for that plant is
        // refused with a login error instead.
        assertEquals("OK", errorCode(post(path, session, "{\"appVersion\":\"1\",\"plantCode\":\"P1\",\"mobileDeviceCode\":\"GWDEV\"}")));
        // a device that is not the plant's
        assertEquals("ERR_LOGIN_002", errorCode(post(path, session, "{\"appVersion\":\"1\",\"plantCode\":\"P1\",\"mobileDeviceCode\":\"NODEV\"}")));
    }

    /** GWM on the device GWRA of plant P1; route controls 1227001 and 1227002 ready for the assistant, 1227003 not. */
    private static final String RA = "{\"appVersion\":\"1\",\"plantCode\":\"P1\",\"mobileDeviceCode\":\"GWRA\"";

    /**
     * The same encrypted session as in mobileDeviceOfThePlantDownloads, rebuilt for every request.
     */
    private static String raSession() throws Exception {
        return "{\"systemUser\":\"" + ABSAES256MobileEncryption.encrypt("GWM", new byte[16]) + "\",\"password\":\""
                + ABSAES256MobileEncryption.encrypt("secret", new byte[16]) + "\",\"stationNumber\":\"WS1\"}";
    }

    /**
     * Seeds device GWRA and route R27 of plant 1, with three route controls that each have one
     * stop, customer, contact person, contact, delivery point and image.
     */
    private static void routes() throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            // Several tests call this; the device row marks that the data is already in, so the
            // later calls insert nothing.
            if (st.executeQuery("select 1 from MOBILEDEVICE where MOBILEDEVICE_ID = 1227000").next()) {
                return null;
            }
            st.executeUpdate("insert into MOBILEDEVICE (MOBILEDEVICE_ID, CODE, DESCRIPTION, PLANT_ID) values (1227000, 'GWRA', 'Route tablet', 1)");
            st.executeUpdate("insert into ROUTE (ROUTE_ID, CODE, ROUTENUMBER, PLANT_ID) values (1227000, 'R27', 27, 1)");
            // IDs are built by string concatenation, so i = 1..3 gives 1227001..1227003, customer
            // numbers 27001..27003 and driving dates 2030-01-01..03.
            for (int i = 1; i <= 3; i++) {
                // POCKETPCSTATUS is 1 for i = 1 and 2 and 0 for i = 3, which is why only route
                // controls 1227001 and 1227002 are downloaded.
                st.executeUpdate("insert into ROUTECONTROL (ROUTECONTROL_ID, CODE, DRIVINGDATE, ROUTE_ID, PLANT_ID, POCKETPCSTATUS) values (122700" + i
                        + ", 'RC" + i + "', DATE '2030-01-0" + i + "', 1227000, 1, " + (i < 3 ? 1 : 0) + ")");
                st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (122700" + i + ", 2700" + i + ", 'Customer " + i + "')");
                st.executeUpdate("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS) values (122700" + i + ", 122700" + i + ", 122700" + i + ", 1, 0)");
                st.executeUpdate("insert into CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, NAME, ACTIVE) values (122700" + i + ", 122700" + i + ", 1, 'Person " + i + "', 'Y')");
                st.executeUpdate("insert into CONTACT (CONTACT_ID, CUSTOMER_LINK_ID, STATUS, SHOWONROUTELIST) values (122700" + i + ", 122700" + i + ", 1, 'Y')");
                st.executeUpdate("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE) values (122700" + i + ", 122700" + i + ", 'DP" + i + "')");
                st.executeUpdate("insert into DELIVERYPOINTIMAGE (DELIVERYPOINTIMAGE_ID, DELIVERYPOINT_ID, IMAGENAME, IMAGE, ACTIVE, TIMESTAMP) values (122700" + i
                        + ", 122700" + i + ", 'front" + i + ".png', X'0102', 'Y', TIMESTAMP '2030-01-01 10:00:00')");
            }
            return null;
        });
    }

    /**
     * Adds two follow-up notes, with IDs first + 1 and first + 2, to contacts 1227001 and 1227002;
     * the IDs are not checked, so each test passes a different first to avoid key clashes.
     */
    private static void notes(int first) throws Exception {
        inTransaction(con -> {
            for (int i = 1; i <= 2; i++) {
                con.createStatement().executeUpdate("insert into CONTACTFOLLOWUPNOTE (CONTACTFOLLOWUPNOTE_ID, CONTACT_ID, NOTE, CREATIONTIMESTAMP, TIMESTAMP) values ("
                        + (first + i) + ", 122700" + i + ", 'Call back', TIMESTAMP '2030-01-01 09:00:00', TIMESTAMP '2030-01-01 09:00:00')");
            }
            return null;
        });
    }

    @Test
    void downloadOfTheReadyRoutesAndTheirExport() throws Exception {
        routes();
        notes(1227100);
        // RA leaves its JSON object open, so "}" closes it; later calls extend it with more fields
        // before closing.
        var data = new com.fasterxml.jackson.databind.ObjectMapper().readTree(post("/mobile/ra/v1/downloadAllData", raSession(), RA + "}"));
        assertEquals("OK", data.path("errorCode").asText());
        // findValues collects the field from every element, so the list must match exactly the two
        // ready route controls in order.
        assertEquals("[1227001, 1227002]", data.path("routeControls").findValues("routeControlID").toString());
        assertEquals("[\"Customer 1\", \"Customer 2\"]", data.path("stops").findValues("customerName").toString());
        assertEquals("[\"Person 1\", \"Person 2\"]", data.path("contactPersons").findValues("name").toString());
        assertEquals("[\"front1.png\", \"front2.png\"]", data.path("deliveryPointImages").findValues("imageName").toString());
        assertEquals(2, data.path("contactFollowUpNotes").size());
        // The download records which notes went to this device and opens a download row, with no
        // end timestamp, for each route control sent.
        assertEquals(2, count("select count(*) from CONTACTFOLLOWUPNOTERASYNC where MOBILEDEVICE_ID = 1227000"));
        assertEquals(2, count("select count(*) from ROUTECONTROLRADOWNLOAD where ROUTECONTROL_ID in (1227001, 1227002) and ENDDOWNLOADTIMESTAMP is null"));

        // the assistant took both routes: they are not offered again, and its token reaches them
        String mark = "/mobile/ra/v1/markRoutesAsExportedToPDA";
        // This endpoint's body is compared as a whole, not parsed as JSON.
        assertEquals("OK", post(mark, raSession(), RA + ",\"routesList\":\"1227001,1227002\",\"firebaseToken\":\"tok27\"}"));
        assertEquals(0, count("select count(*) from ROUTECONTROLRADOWNLOAD where ROUTECONTROL_ID in (1227001, 1227002) and ENDDOWNLOADTIMESTAMP is null"));
        assertEquals(2, count("select count(*) from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID in (1227001, 1227002) and TOKEN = 'tok27'"));
        // After the mark, a fresh download offers no route controls.
        assertEquals(0, new com.fasterxml.jackson.databind.ObjectMapper().readTree(post("/mobile/ra/v1/downloadAllData", raSession(), RA + "}")).path("routeControls").size());
        // a route that is not on the assistant, and a list that is none
        assertEquals("ERR_RA_ROUTECONTROL", post(mark, raSession(), RA + ",\"routesList\":\"1227003\"}"));
        // "RC1" is a code, not a list of numeric IDs, so the list itself is refused.
        assertEquals("ERR_RA_LIST", post(mark, raSession(), RA + ",\"routesList\":\"RC1\"}"));
    }

    @Test
    void uploadOfRouteTransactions() throws Exception {
        routes();
        String upload = "/mobile/ra/v1/uploadRouteData";
        // trans is JSON text; writeValueAsString turns it into a JSON string literal, so transList
        // arrives as a string holding the array.
        String trans = "[{\"routeControl\":{\"id\":1227001},\"stop\":{\"id\":1227001},\"routeTransactionType\":{\"id\":221},\"numberValue1\":5},"
                + "{\"routeControl\":{\"id\":1227002},\"stop\":{\"id\":1227002},\"routeTransactionType\":{\"id\":221},\"stringValue1\":\"x\"}]";
        assertEquals("OK", post(upload, raSession(), RA + ",\"transList\":" + new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(trans) + "}"));
        assertEquals(2, count("select count(*) from ROUTETRANSACTION where MOBILEDEVICE_ID = 1227000 and ROUTETRANSACTIONTYPE_ID = 221 and PROCESSSTATUS = 0"
                + " and CREATIONSYSTEMUSER_ID = 1200001 and ROUTECONTROL_ID in (1227001, 1227002)"));
        // a transaction of a route not on the assistant: nothing is stored
        assertEquals("ERR_RA_ROUTECONTROL", post(upload, raSession(), RA + ",\"transList\":\"[{\\\"routeControl\\\":{\\\"id\\\":1227003}}]\"}"));
        assertEquals(2, count("select count(*) from ROUTETRANSACTION where MOBILEDEVICE_ID = 1227000"));
    }

    @Test
    void syncOfImagesAndContactNotesAndExtraMatCarryUnits() throws Exception {
        routes();
        // Stop 1227001 now points to customer and delivery point 2, and a new stop 1227011 of the
        // same route control points to customer and delivery point 1, so route control 1227001
        // reaches both delivery points and both images.
        inTransaction(con -> con.createStatement().executeUpdate("update STOP set CUSTOMER_LINK_ID = 1227002, DELIVERYPOINT_ID = 1227002 where STOP_ID = 1227001"));
        inTransaction(con -> con.createStatement().executeUpdate("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, DELIVERYPOINT_ID, STOPNUMBER, STATUS) values (1227011, 1227001, 1227001, 1227001, 2, 0)"));
        var json = new com.fasterxml.jackson.databind.ObjectMapper();
        // lastUploadTimestamp 0 asks for all images, hence two.
        var images = json.readTree(post("/mobile/ra/v1/synchronizeDeliveryPointImages", raSession(), RA + ",\"routeControlID\":1227001,\"lastUploadTimestamp\":0}"));
        assertEquals("OK", images.path("errorCode").asText());
        assertEquals(2, images.path("deliveryPointImages").size());
        assertEquals("ERR_RA_ROUTECONTROL", json.readTree(post("/mobile/ra/v1/synchronizeDeliveryPointImages", raSession(), RA + ",\"routeControlID\":1227003}")).path("errorCode").asText());

        // Notes 1227201 and 1227202, kept apart from any added by the download test.
        notes(1227200);
        // An open sync request for route control 1227001; the contact sync must set its
        // SYNCTIMESTAMP.
        inTransaction(con -> con.createStatement().executeUpdate("insert into ROUTEASSISTANTSYNCREQUEST (ROUTEASSISTANTSYNCREQUEST_ID, ROUTECONTROL_ID, CREATIONTIMESTAMP) values (1227001, 1227001, TIMESTAMP '2030-01-01 09:00:00')"));
        var contacts = json.readTree(post("/mobile/ra/v1/synchronizeContactData", raSession(), RA + ",\"routeControlID\":1227001}"));
        assertEquals("[1227201, 1227202]", contacts.path("contactFollowUpNotes").findValues("id").toString());
        assertEquals(2, count("select count(*) from CONTACTFOLLOWUPNOTERASYNC where ROUTECONTROL_ID = 1227001 and CONTACTFOLLOWUPNOTE_ID > 1227200"));
        assertEquals(1, count("select count(*) from ROUTEASSISTANTSYNCREQUEST where ROUTEASSISTANTSYNCREQUEST_ID = 1227001 and SYNCTIMESTAMP is not null"));
        // Route control ID 0 matches no route on the assistant.
        assertEquals("ERR_RA_ROUTECONTROL", json.readTree(post("/mobile/ra/v1/synchronizeContactData", raSession(), RA + ",\"routeControlID\":0}")).path("errorCode").asText());

        inTransaction(con -> con.createStatement().executeUpdate("insert into CONTAINER (CONTAINER_ID, PRIMARYID) values (1227001, 'MCU1'), (1227002, 'MCU2')"));
        // Both carry units start unloaded, so each can be loaded once as an extra unit.
        inTransaction(con -> con.createStatement().executeUpdate("insert into MATCARRYUNIT (MATCARRYUNIT_ID, CONTAINER_ID, LOADED) values (1227001, 1227001, 'N'), (1227002, 1227002, 'N')"));
        String load = "/mobile/ra/v1/loadMatCarryUnitAsExtraUnit";
        for (int i = 1; i <= 2; i++) {
            // The code MCU1 or MCU2 is resolved through its container's PRIMARYID, and the
            // response returns the carry unit's ID, 1227001 or 1227002.
            assertEquals(1227000 + i, json.readTree(post(load, raSession(), RA + ",\"routeControlID\":1227002,\"matCarryUnitCode\":\"MCU" + i + "\"}")).path("matCarryUnitID").asLong());
        }
        // Loading marks both the route control's container row and the carry unit itself as
        // loaded.
        assertEquals(2, count("select count(*) from ROUTECONTROLCONTAINER C join MATCARRYUNIT M on M.MATCARRYUNIT_ID = C.MATCARRYUNIT_ID where C.ROUTECONTROL_ID = 1227002 and C.LOADED = 'Y' and M.LOADED = 'Y'"));
        // MCU1 was loaded in the loop above, so a second load is refused.
        assertEquals("ERR_RA_MCU_LOADED", json.readTree(post(load, raSession(), RA + ",\"routeControlID\":1227002,\"matCarryUnitCode\":\"MCU1\"}")).path("errorCode").asText());
        assertEquals("ERR_RA_MCU_NOT_FOUND", json.readTree(post(load, raSession(), RA + ",\"routeControlID\":1227002,\"matCarryUnitCode\":\"MCU9\"}")).path("errorCode").asText());
    }

    /**
     * path never throws on a missing field, so a body without errorCode gives a text that matches
     * no expected code.
     */
    private static String errorCode(String json) throws Exception {
        return new com.fasterxml.jackson.databind.ObjectMapper().readTree(json).path("errorCode").asText();
    }
}
