/*
 * Drives the truck load assistant's endpoints for plant 992000, seeded once per class, after
 * setting up route controls whose packing notes and containers are ready for loading. Every call
 * wraps its body with device info for GWM and sends it with the base's plain session header. Tests
 * that load a truck first seed a route, then register a device session with deviceLoggedIn, then
 * scan, process, validate and finish the load. They end with a logout and check stays, note links
 * and the route's truck load status in the database.
 */
package obvatia.rest.mobile.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.scan.ScanTestSession;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.util.ABSCripto;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The truck load assistant (TruckLoadAssistantController, TlaService, TruckLoadAssistantMobileWS) of
 * plant 992000 (TLA992). Its logins are counted against the licence's single-task users, so behind
 * the licence check a new login is refused; the loading runs in the device's registered session.
 */
class TruckLoadAssistantControllerTest extends MobileAssistantTestBase {

    /**
     * The password in the device info is encrypted with ABSCripto, and an empty body adds no
     * trailing comma, so the JSON stays well formed.
     */
    private static JsonNode call(String plantCode, String path, String body) throws Exception {
        String device = "{\"appCode\":\"TLA\",\"appVersion\":\"1\",\"mobileUser\":\"GWM\",\"password\":\"" + ABSCripto.encryptPassword("secret")
                + "\",\"plantCode\":\"" + plantCode + "\",\"mobileDeviceID\":-1}";
        return new ObjectMapper().readTree(post("/mobile/tla/v1/" + path, SESSION, "{\"mobileDeviceInfo\":" + device + (body.isEmpty() ? "" : "," + body) + "}"));
    }

    private static JsonNode tla(String path, String body) throws Exception {
        return call("TLA992", path, body);
    }

    private static String error(String path, String body) throws Exception {
        return tla(path, body).path("errorCode").asText();
    }

    /**
     * Returns the first column of the first row, or null when the query finds nothing.
     */
    private static Object value(String sql) throws Exception {
        return inTransaction(con -> {
            var rs = con.createStatement().executeQuery(sql);
            return rs.next() ? rs.getObject(1) : null;
        });
    }

    /**
     * No existence check, and plant 992000 is not inserted elsewhere in this class.
     */
    @BeforeAll
    static void plant() throws Exception {
        inTransaction(con -> con.createStatement().executeUpdate("insert into PLANT (PLANT_ID, CODE, NAME) values (992000, 'TLA992', 'TLA plant')"));
    }

    @Test
    void loginIsRefusedBehindTheLicenceCheck() throws Exception {
        // no licence is read, so there is no single-task user to count the session against
        assertEquals("GENERICERROR", error("scanIdentifyRoute", "\"idCode\":\"C992001\""));
        // No plant has code NOPLANT, so the login fails on the plant before any licence count.
        assertEquals("ERR_LOGIN_002", call("NOPLANT", "login", "").path("errorCode").asText());
    }

    /** A route control (the ID) with two processed notes (ID + 1, ID + 2), each with its container (C + ID) ready in the expedition. */
    private static void route(long id) throws Exception {
        inTransaction(con -> {
            // Only the IDs returned by the second status and stay calls are kept: processed
            // becomes the notes' status and ready the containers' stay.
            ScanTestSession.status(con, "PN", "25");
            long processed = ScanTestSession.status(con, "PN", "30");
            ScanTestSession.stay(con, 2, 61);
            long ready = ScanTestSession.stay(con, 2, 20);
            var st = con.createStatement();
            for (String sql : new String[] {
                "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (" + id + ", " + id + ", 'TLA customer')",
                "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (" + id + ", " + id + ", 1, 'Dept')",
                "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (" + id + ", " + id + ", 1, 'DP')",
                "insert into ROUTE (ROUTE_ID, ROUTENUMBER, CODE) values (" + id + ", 92, 'R992')",
                "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (" + id + ", " + id + ", current_date + 1)" }) {
                st.executeUpdate(sql);
            }
            for (long i = id + 1; i <= id + 2; i++) {
                st.executeUpdate("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, STATUS_ID, ORIGIN, DISTRIBUTIONPOINT_ID, ROUTECONTROL_ID, STOPNUMBER, DELIVERYDATE, TIMESTAMP)"
                        + " values (" + i + ", " + i + ", " + processed + ", 1, " + id + ", " + id + ", 1, current_date + 1, current_timestamp)");
                st.executeUpdate("insert into CONTAINER (CONTAINER_ID, PRIMARYID, STAY_ID) values (" + i + ", 'C" + i + "', " + ready + ")");
                st.executeUpdate("insert into PACKINGNOTECONTAINER (PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID, CONTAINER_ID, SEQUENCENUMBER) values (" + i + ", " + i + ", " + i + ", 1)");
            }
            return null;
        });
    }

    @Test
    void containerIsLoadedAndTheLoadFinished() throws Exception {
        route(992000);
        // Needed here because a new login is refused.
        deviceLoggedIn("TLA", 992000, "TLA992");
        assertEquals(992000, tla("scanIdentifyRoute", "\"idCode\":\"C992001\"").path("routeControlID").asLong());
        // The code matches neither a container nor a note.
        assertEquals("ERR_SCAN_001", error("scanIDCodeForTruckLoading", "\"routeControlID\":992000,\"idCode\":\"NOSUCHCODE\""));
        assertEquals("OK", error("processIDCodeForTruckLoading", "\"routeControlID\":992000,\"idCode\":\"C992001\""));
        // a second container of the note, not loaded yet, still names the route
        inTransaction(con -> con.createStatement().executeUpdate("insert into CONTAINER (CONTAINER_ID, PRIMARYID) values (996000, 'C996000')")
                + con.createStatement().executeUpdate("insert into PACKINGNOTECONTAINER (PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID, CONTAINER_ID, SEQUENCENUMBER) values (996000, 992001, 996000, 2)"));
        assertEquals(992000, tla("scanIdentifyRoute", "\"idCode\":\"C996000\"").path("routeControlID").asLong());
        // the note of the loaded container is loaded
        assertEquals("ERR_SCAN_003", error("scanIDCodeForTruckLoading", "\"routeControlID\":992000,\"idCode\":\"992001\""));
        assertEquals(1, tla("validateFinishTruckLoading", "\"routeControlID\":992000").path("numberOfNotLoadedContainers").asInt());
        tla("finishTruckLoading", "\"routeControlID\":992000");
        tla("logout", "");

        // the loaded note stays on the route, its container loaded in the truck; the other note leaves the route; the route is loaded
        assertEquals("61", String.valueOf(value("select ST.STAYNR from CONTAINER C join STAY ST on ST.STAY_ID = C.STAY_ID where C.CONTAINER_ID = 992001")));
        assertEquals("992000|0", value("select nvl(A.ROUTECONTROL_ID, 0) || '|' || nvl(B.ROUTECONTROL_ID, 0) from PACKINGNOTE A, PACKINGNOTE B"
                + " where A.PACKINGNOTE_ID = 992001 and B.PACKINGNOTE_ID = 992002"));
        // 3 is the status that finishing the load leaves; the truck scan in the next test leaves
        // 2.
        assertEquals("3", String.valueOf(value("select TRUCKLOADSTATUS from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = 992000")));
    }

    /** The truck's barcode must name the route's truck; a container taken out of the truck again leaves its note not loaded. */
    @Test
    void truckIsCheckedAndALoadUndone() throws Exception {
        // Notes 992011 and 992012, containers C992011 and C992012.
        route(992010);
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("update ROUTECONTROL set TRUCKCODE = 'T992' where ROUTECONTROL_ID = 992010");
            st.executeUpdate("insert into TRUCK (TRUCK_ID, CODE, IDCODE, PLANT_ID) values (992010, 'T992', 'TRK992010', 992000)");
            // A second truck of the same plant with another code, to be scanned as the wrong one.
            return st.executeUpdate("insert into TRUCK (TRUCK_ID, CODE, IDCODE, PLANT_ID) values (992011, 'T993', 'TRK992011', 992000)");
        });
        deviceLoggedIn("TLA", 992000, "TLA992");
        // TRK992011 belongs to truck T993, not the route's T992.
        assertEquals("ERR_TRUCK_002", error("scanTruckIdentificationBarcode", "\"routeControlID\":992010,\"truckIDCode\":\"TRK992011\""));
        assertEquals("OK", error("scanTruckIdentificationBarcode", "\"routeControlID\":992010,\"truckIDCode\":\"TRK992010\""));
        assertEquals("2", String.valueOf(value("select TRUCKLOADSTATUS from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = 992010")));
        // the extra info made for the load does not make the route control a combined (virtual) one
        assertEquals(0, inTransaction(con -> context.getBean(PDRouteControlExtraInfo.class).getNotFinishedVirtualRoutes(List.of(992010L))).size());

        // the note (by its number) is loaded with its container, then the container is taken out
        tla("processIDCodeForTruckLoading", "\"routeControlID\":992010,\"idCode\":\"992011\"");
        // nvl2 gives 1 when TRUCKLOADTIMESTAMP is set and 0 when it is null, so "61|1" means the
        // container is in stay 61 and the note is loaded.
        assertEquals("61|1", value("select ST.STAYNR || '|' || nvl2(PN.TRUCKLOADTIMESTAMP, 1, 0) from CONTAINER C join STAY ST on ST.STAY_ID = C.STAY_ID, PACKINGNOTE PN"
                + " where C.CONTAINER_ID = 992011 and PN.PACKINGNOTE_ID = 992011"));
        String unprocess = "\"routeControlID\":992010,\"idCode\":\"C992011\"";
        assertEquals("OK", error("unprocessIDCodeForTruckLoading", unprocess));
        // Unprocessing moves the container back to stay 20, the ready stay, and clears the note's
        // load timestamp.
        assertEquals("20|0", value("select ST.STAYNR || '|' || nvl2(PN.TRUCKLOADTIMESTAMP, 1, 0) from CONTAINER C join STAY ST on ST.STAY_ID = C.STAY_ID, PACKINGNOTE PN"
                + " where C.CONTAINER_ID = 992011 and PN.PACKINGNOTE_ID = 992011"));
        // The container is no longer loaded, so the same unprocess is refused.
        assertEquals("ERR_SCAN_004", error("unprocessIDCodeForTruckLoading", unprocess));
        tla("logout", "");
    }
}
