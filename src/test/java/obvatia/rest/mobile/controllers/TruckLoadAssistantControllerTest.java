package obvatia.rest.mobile.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.scan.ScanTestSession;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.webservices.tla.TruckLoadAssistantMobileWS;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dto.rest.RestBasicResponseDTO;
import obvatia.dto.tla.request.TLAFinishTruckLoadingRequestDTO;
import obvatia.dto.tla.request.TLAIdentifyRouteRequestDTO;
import obvatia.dto.tla.request.TLAProcessScanRequestDTO;
import obvatia.dto.tla.request.TLAScanIDRequestDTO;
import obvatia.dto.tla.request.TLATruckIdentificationRequestDTO;
import obvatia.dto.tla.request.TLAUnprocessIDCodeForTruckLoadingRequestDTO;
import obvatia.dto.tla.request.TLAValidateFinishTruckLoadingRequestDTO;
import obvatia.util.ABSCripto;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * The truck load assistant (TruckLoadAssistantController, TlaService, TruckLoadAssistantMobileWS).
 * Its logins are counted against the licence's single-task users, so behind the licence check the
 * endpoints refuse them; the loading itself runs in a plant session of the test.
 */
class TruckLoadAssistantControllerTest extends MobileAssistantTestBase {

    private static String call(String plantCode, String path, String body) throws Exception {
        String device = "{\"appCode\":\"TLA\",\"appVersion\":\"1\",\"mobileUser\":\"GWM\",\"password\":\"" + ABSCripto.encryptPassword("secret")
                + "\",\"plantCode\":\"" + plantCode + "\",\"mobileDeviceID\":-1}";
        String json = post("/mobile/tla/v1/" + path, SESSION, "{\"mobileDeviceInfo\":" + device + (body.isEmpty() ? "" : "," + body) + "}");
        return new ObjectMapper().readTree(json).path("errorCode").asText();
    }

    private static Object value(String sql) throws Exception {
        return inTransaction(con -> {
            var rs = con.createStatement().executeQuery(sql);
            return rs.next() ? rs.getObject(1) : null;
        });
    }

    /** The truck load assistant's work in a session of the plant, as the service runs it after the app's login. */
    private static <T> T tla(Callable<T> work) throws Exception {
        return inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                return work.call();
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });
    }

    private static String errorCode(RestBasicResponseDTO response) {
        return response.getErrorCode();
    }

    @Test
    void loginIsRefusedBehindTheLicenceCheck() throws Exception {
        inTransaction(con -> con.createStatement().executeUpdate("insert into PLANT (PLANT_ID, CODE, NAME) values (992000, 'TLA992', 'TLA plant')"));
        // no licence is read, so there is no single-task user to count the session against
        assertEquals("GENERICERROR", call("TLA992", "scanIdentifyRoute", "\"idCode\":\"C992001\""));
        assertEquals("ERR_LOGIN_002", call("NOPLANT", "login", ""));
    }

    /** A route control (the ID) with two processed notes (ID + 1, ID + 2), each with its container (C + ID) ready in the expedition. */
    private static void route(long id) throws Exception {
        inTransaction(con -> {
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
                st.executeUpdate("insert into PACKINGNOTECONTAINER (PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID, CONTAINER_ID) values (" + i + ", " + i + ", " + i + ")");
            }
            return null;
        });
    }

    @Test
    void containerIsLoadedAndTheLoadFinished() throws Exception {
        route(992000);
        TruckLoadAssistantMobileWS ws = context.getBean(TruckLoadAssistantMobileWS.class);

        TLAIdentifyRouteRequestDTO identify = new TLAIdentifyRouteRequestDTO();
        identify.setIdCode("C992001");
        assertEquals(992000, tla(() -> ws.scanIdentifyRoute(identify)).getRouteControlID());
        TLAScanIDRequestDTO scan = new TLAScanIDRequestDTO();
        scan.setRouteControlID(992000);
        scan.setIdCode("NOSUCHCODE");
        assertEquals("ERR_SCAN_001", errorCode(tla(() -> ws.scanIDCodeForTruckLoading(scan))));
        TLAProcessScanRequestDTO process = new TLAProcessScanRequestDTO();
        process.setRouteControlID(992000);
        process.setIdCode("C992001");
        assertEquals(null, errorCode(tla(() -> ws.processIDCodeForTruckLoading(process))));
        // a second container of the note, not loaded yet, still names the route
        inTransaction(con -> con.createStatement().executeUpdate("insert into CONTAINER (CONTAINER_ID, PRIMARYID) values (996000, 'C996000')")
                + con.createStatement().executeUpdate("insert into PACKINGNOTECONTAINER (PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID, CONTAINER_ID) values (996000, 992001, 996000)"));
        identify.setIdCode("C996000");
        assertEquals(992000, tla(() -> ws.scanIdentifyRoute(identify)).getRouteControlID());
        // the note of the loaded container is loaded
        scan.setIdCode("992001");
        assertEquals("ERR_SCAN_003", errorCode(tla(() -> ws.scanIDCodeForTruckLoading(scan))));
        TLAValidateFinishTruckLoadingRequestDTO validate = new TLAValidateFinishTruckLoadingRequestDTO();
        validate.setRouteControlID(992000);
        assertEquals(1, tla(() -> ws.validateFinishTruckLoading(validate)).getNumberOfNotLoadedContainers());
        TLAFinishTruckLoadingRequestDTO finish = new TLAFinishTruckLoadingRequestDTO();
        finish.setRouteControlID(992000);
        tla(() -> ws.finishTruckLoading(finish));

        // the loaded note stays on the route, its container loaded in the truck; the other note leaves the route; the route is loaded
        assertEquals("61", String.valueOf(value("select ST.STAYNR from CONTAINER C join STAY ST on ST.STAY_ID = C.STAY_ID where C.CONTAINER_ID = 992001")));
        assertEquals("992000|0", value("select nvl(A.ROUTECONTROL_ID, 0) || '|' || nvl(B.ROUTECONTROL_ID, 0) from PACKINGNOTE A, PACKINGNOTE B"
                + " where A.PACKINGNOTE_ID = 992001 and B.PACKINGNOTE_ID = 992002"));
        assertEquals("3", String.valueOf(value("select TRUCKLOADSTATUS from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = 992000")));
    }

    /** The truck's barcode must name the route's truck; a container taken out of the truck again leaves its note not loaded. */
    @Test
    void truckIsCheckedAndALoadUndone() throws Exception {
        route(992010);
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("update ROUTECONTROL set TRUCKCODE = 'T992' where ROUTECONTROL_ID = 992010");
            st.executeUpdate("insert into TRUCK (TRUCK_ID, CODE, IDCODE, PLANT_ID) values (992010, 'T992', 'TRK992010', " + ScanTestSession.ID + ")");
            return st.executeUpdate("insert into TRUCK (TRUCK_ID, CODE, IDCODE, PLANT_ID) values (992011, 'T993', 'TRK992011', " + ScanTestSession.ID + ")");
        });
        TruckLoadAssistantMobileWS ws = context.getBean(TruckLoadAssistantMobileWS.class);
        TLATruckIdentificationRequestDTO truck = new TLATruckIdentificationRequestDTO();
        truck.setRouteControlID(992010);
        truck.setTruckIDCode("TRK992011");
        assertEquals("ERR_TRUCK_002", errorCode(tla(() -> ws.scanTruckIdentificationBarcode(truck))));
        truck.setTruckIDCode("TRK992010");
        assertEquals(null, errorCode(tla(() -> ws.scanTruckIdentificationBarcode(truck))));
        assertEquals("2", String.valueOf(value("select TRUCKLOADSTATUS from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = 992010")));
        // the extra info made for the load does not make the route control a combined (virtual) one
        assertEquals(0, inTransaction(con -> context.getBean(PDRouteControlExtraInfo.class).getNotFinishedVirtualRoutes(List.of(992010L))).size());

        // the note (by its number) is loaded with its container, then the container is taken out
        TLAProcessScanRequestDTO process = new TLAProcessScanRequestDTO();
        process.setRouteControlID(992010);
        process.setIdCode("992011");
        tla(() -> ws.processIDCodeForTruckLoading(process));
        assertEquals("61|1", value("select ST.STAYNR || '|' || nvl2(PN.TRUCKLOADTIMESTAMP, 1, 0) from CONTAINER C join STAY ST on ST.STAY_ID = C.STAY_ID, PACKINGNOTE PN"
                + " where C.CONTAINER_ID = 992011 and PN.PACKINGNOTE_ID = 992011"));
        TLAUnprocessIDCodeForTruckLoadingRequestDTO unprocess = new TLAUnprocessIDCodeForTruckLoadingRequestDTO();
        unprocess.setRouteControlID(992010);
        unprocess.setIdCode("C992011");
        assertEquals(null, errorCode(tla(() -> ws.unprocessIDCodeForTruckLoading(unprocess))));
        assertEquals("20|0", value("select ST.STAYNR || '|' || nvl2(PN.TRUCKLOADTIMESTAMP, 1, 0) from CONTAINER C join STAY ST on ST.STAY_ID = C.STAY_ID, PACKINGNOTE PN"
                + " where C.CONTAINER_ID = 992011 and PN.PACKINGNOTE_ID = 992011"));
        assertEquals("ERR_SCAN_004", errorCode(tla(() -> ws.unprocessIDCodeForTruckLoading(unprocess))));
    }
}
