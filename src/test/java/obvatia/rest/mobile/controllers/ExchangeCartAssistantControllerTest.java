/*
 * Exercises the exchange cart assistant from login through counting a cart into a packing note,
 * parking its content, scanning and adding carts. Each data test seeds rows in one inTransaction
 * block, posts JSON under SESSION with a mobile device block carrying GWM's ABSCripto-encrypted
 * password, and checks stored results with count queries. The REST login is refused behind the
 * licence check, so the scan test calls the ExchangeCartAssistantMobileWS bean directly inside a
 * transaction instead.
 */
package obvatia.rest.mobile.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.webservices.eca.ExchangeCartAssistantMobileWS;
import obvatia.dto.eca.request.ECAScanContainerRequestDTO;
import obvatia.dto.eca.MobileDeviceInfoDTO;
import obvatia.util.ABSCripto;
import obvatia.util.ABSDateUtils;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** The exchange cart assistant's login (ExchangeCartAssistantController, EcaService, ExchangeCartAssistantMobileWS). */
class ExchangeCartAssistantControllerTest extends MobileAssistantTestBase {

    /**
     * Only the password varies in the login body; business unit BU1, user GWM and mobileDeviceID
     * -1 stay fixed, so the two calls below differ only in whether the password matches.
     */
    private static String login(String password) throws Exception {
        return post("/mobile/eca/v1/login", SESSION, "{\"mobileDeviceInfoDTO\":{\"businessUnitCode\":\"BU1\",\"systemUser\":\"GWM\",\"mobileDeviceInfo\":"
                + "{\"appCode\":\"ECA\",\"appVersion\":\"1\",\"mobileUser\":\"GWM\",\"password\":\"" + ABSCripto.encryptPassword(password) + "\",\"buCode\":\"BU1\",\"mobileDeviceID\":-1}}}");
    }

    @Test
    void userLogsInAndThePlantWithoutTheLicensedModuleIsRefused() throws Exception {
        // behind the licence check no plant has the exchange cart assistant module
        String refused = login("secret");
        assertTrue(refused.contains("ERR_LOGIN_008"), refused);
        String wrong = login("wrong");
        // A wrong password must fail, but not with the module refusal, so ERR_LOGIN_008 is only
        // reached once the password has been accepted.
        assertTrue(!wrong.contains("ERR_LOGIN_008") && !wrong.contains("\"errorCode\":\"OK\""), wrong);
    }

    /** A cart of consumption point 1270000 with two count lines: the counts make a packing note of two lines, the cart is parked with both. */
    @Test
    void cartWithTwoCountLinesIsCountedAndParked() throws Exception {
        inTransaction(con -> {
            // The STATUS insert for packing note type 'PN' code '10' only runs when no such row
            // exists, so a database that already has one keeps a single row. The product list ids
            // work out to 1270000 + PRODUCT_ID - 1270000 = PRODUCT_ID, so they are 1270001 and
            // 1270002, the plpdID values in the count lines. DRIVINGDAY_ID is today's weekday from
            // ABSDateUtils, so the route drives on the delivery date sent below.
            for (String sql : new String[] {"insert into STAY (STAY_ID, STAYNR, STAYTYPE) values (1270055, 55, 2)",
                "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 1270010, '10', 'PN' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'PN' and CODE = '10')",
                "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (1270000, 1270000, 'ECA customer', 1)",
                "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (1270000, 1270000, 1)",
                "insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE) values (1270000, 1270000, 'DP1')",
                "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DELIVERYPOINT_ID) values (1270000, 1270000, 1, 1270000)",
                "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (1270000, 1270000, 1)",
                "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (1270000, 'L')",
                "insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (1270001, 'ECA1', 'Towel')",
                "insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (1270002, 'ECA2', 'Sheet')",
                "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID)"
                        + " select 1270000 + PRODUCT_ID - 1270000, 1270000, PRODUCT_ID, 1270000, 1 from PRODUCT where PRODUCT_ID in (1270001, 1270002)",
                "insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, CODE, DRIVINGDAY_ID) values (1270000, 1, 1270000, 'R1270000', "
                        + ABSDateUtils.getABSDayOfWeek(java.sql.Date.valueOf(LocalDate.now())) + ")",
                "insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, DELIVERYPOINT_ID, CUSTOMER_ID, STOPNUMBER, DATEACTIVE, ACTIVE) values (1270000, 1270000, 1270000, 1270000, 1, DATE '2000-01-01', 'Y')",
                "insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, DISTRIBUTIONPOINT_ID) values (1270000, 'ECA1270000', 1, 1270000)"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // Runs after the seed and before the device login and posts, so the calls below work
        // against caches refreshed after these rows exist.
        refreshServerCaches();
        deviceLoggedIn("ECA", 1, "P1");
        String cart = "{\"mobileDeviceInfoDTO\":{\"appVersion\":\"1\",\"businessUnitCode\":\"BU1\",\"systemUser\":\"GWM\",\"mobileDeviceInfo\":{\"appCode\":\"ECA\",\"appVersion\":\"1\","
                + "\"mobileUser\":\"GWM\",\"password\":\"" + ABSCripto.encryptPassword("secret") + "\",\"buCode\":\"BU1\",\"mobileDeviceID\":-1}},\"containerID\":1270000,"
                + "\"consumptionPointID\":1270000,\"deliveryDate\":" + LocalDate.now().toString().replace("-", "")
                + ",\"countLines\":[{\"plpdID\":1270001,\"actualCount\":3,\"normStockLevel\":5},{\"plpdID\":1270002,\"actualCount\":4,\"normStockLevel\":9}]}";

        String counted = post("/mobile/eca/v1/processCounts", SESSION, cart);
        // The reply holds a toBeDeliveredAmount of 5, which matches 9 - 4 for the second line; the
        // first line gives 5 - 3 = 2.
        assertTrue(counted.contains("\"errorCode\":\"OK\"") && counted.contains("\"customerName\":\"ECA customer\"") && counted.contains("\"toBeDeliveredAmount\":5"), counted);
        // Adding the line count to the summed amounts pins both at once: (2 + 5) + 2 lines = 9.
        assertEquals(9L, count("select sum(PNL.TOBEDELIVEREDAMOUNT) + count(PNL.PACKINGNOTELINE_ID) from PACKINGNOTELINE PNL, PACKINGNOTECONTAINER PNC"
                + " where PNC.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and PNC.CONTAINER_ID = 1270000"));

        assertTrue(post("/mobile/eca/v1/parkCart", SESSION, cart).contains("\"errorCode\":\"OK\""));
        // The parked stock counts are the actual counts, 3 + 4 = 7.
        assertEquals(7L, count("select sum(STOCKCOUNTQTY) from PARKEDCONTAINERCONTENT where CONTAINER_ID = 1270000"));
        // a device part without its app version (which dates the request) is refused, and nothing more is parked
        assertTrue(post("/mobile/eca/v1/parkCart", SESSION, cart.replaceFirst("\"appVersion\":\"1\",", "")).contains("GENERICERROR"));
        // Still two rows, one per count line of the first park, so the refused call added nothing.
        assertEquals(2L, count("select count(*) from PARKEDCONTAINERCONTENT where CONTAINER_ID = 1270000"));
    }

    /** The container scan (its login is refused behind the licence check: run as the bean that the service calls) refuses a cart of another business unit. */
    @Test
    void aCartOfAnotherBusinessUnitIsRefusedAtTheScan() throws Exception {
        inTransaction(con -> {
            // The new business unit 1200101 is on plant 1 and owns the container, while the
            // request below names BU1, so the cart belongs to another business unit.
            con.createStatement().executeUpdate("insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (1200101, 1, 'BU1200101')");
            return con.createStatement().executeUpdate("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID) values (1200101, 'ECA1200101', 1200101)");
        });
        ECAScanContainerRequestDTO request = new ECAScanContainerRequestDTO();
        request.setIdCode("ECA1200101");
        request.setMobileDeviceInfoDTO(new MobileDeviceInfoDTO());
        request.getMobileDeviceInfoDTO().setBusinessUnitCode("BU1");
        // The bean call runs inside inTransaction, whose lambda result is handed back, so
        // getErrorCode reads the scan's reply.
        assertEquals("ERR_SCAN_003", inTransaction(con -> context.getBean(ExchangeCartAssistantMobileWS.class).scanContainer(request)).getErrorCode());
    }

    /** A cart at another consumption point and one last at another one is refused at the add (ERR_ASSIGN_003) with that point's customer, department and description; an unknown cart is not found. */
    @Test
    void aCartOfAnotherConsumptionPointIsRefusedWithItsPoint() throws Exception {
        inTransaction(con -> {
            // Cart R32ECA1 sits at distribution point 3250011 (kitchen), and R32ECA2 has no
            // current point but a last one, 3250012 (bar). Neither matches the consumption point
            // 1000000 that the add requests below use.
            for (String sql : new String[] {"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (3250010, 3250010, 'R32 customer', 1)",
                "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (3250010, 3250010, 1, 'R32 dept')",
                "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (3250011, 3250010, 1, 'R32 kitchen'), (3250012, 3250010, 2, 'R32 bar')",
                "insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, DISTRIBUTIONPOINT_ID, LASTDISTRIBUTIONPOINT_ID) values"
                        + " (3250011, 'R32ECA1', 1, 3250011, null), (3250012, 'R32ECA2', 1, null, 3250012)"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        deviceLoggedIn("ECA", 1, "P1");
        String add = "{\"mobileDeviceInfoDTO\":{\"appVersion\":\"1\",\"businessUnitCode\":\"BU1\",\"systemUser\":\"GWM\",\"mobileDeviceInfo\":{\"appCode\":\"ECA\",\"appVersion\":\"1\","
                + "\"mobileUser\":\"GWM\",\"password\":\"" + ABSCripto.encryptPassword("secret") + "\",\"buCode\":\"BU1\",\"mobileDeviceID\":-1}},\"cartIDCode\":\"%s\","
                + "\"consumptionPointID\":1000000,\"deliveryDate\":" + LocalDate.now().toString().replace("-", "") + "}";
        // The refused cart's reply carries its current point's customer, department and point
        // descriptions.
        String first = post("/mobile/eca/v1/addCart", SESSION, add.formatted("R32ECA1"));
        assertTrue(first.contains("\"errorCode\":\"ERR_ASSIGN_003\"") && first.contains("\"customerName\":\"R32 customer\"") && first.contains("\"departmentDesc\":\"R32 dept\"")
                && first.contains("\"consumptionPointDesc\":\"R32 kitchen\""), first);
        // With no current point, the refusal falls back to the last point, so the bar's
        // description is reported.
        String second = post("/mobile/eca/v1/addCart", SESSION, add.formatted("R32ECA2"));
        assertTrue(second.contains("\"errorCode\":\"ERR_ASSIGN_003\"") && second.contains("\"consumptionPointDesc\":\"R32 bar\""), second);
        // An id code with no CONTAINER row is answered as not found rather than as belonging to
        // another point.
        assertTrue(post("/mobile/eca/v1/addCart", SESSION, add.formatted("R32NONE")).contains("\"errorCode\":\"ERR_SCAN_001\""));
        // None of the refused or unknown carts got a packing note container row.
        assertEquals(0L, count("select count(*) from PACKINGNOTECONTAINER where CONTAINER_ID in (3250011, 3250012)"));
    }
}
