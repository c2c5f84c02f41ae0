/*
 * Checks the gateway's delivery point endpoints. These are the feed of delivery points changed
 * since a timestamp, its cursor paging within one timestamp, and the two service-day reads for a
 * customer. Rows are seeded with SQL, with timestamps in 2091 or 2093, and the feed is started
 * just before them so it picks them up. Results are checked as status codes and JSON substrings.
 * The extServiceDays test also seeds a status row and refreshes server caches before its request.
 */
package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import obvatia.AbsServerTestBase;
import org.junit.jupiter.api.Test;

/** The gateway's feed of changed delivery points (DeliveryPointController, PDDeliveryPointRest). */
class DeliveryPointControllerTest extends AbsServerTestBase {

    @Test
    void changedDeliveryPointIsInTheFeed() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (1200020, 1200020, 'GW DP customer', 1)");
            // The feed joins the delivery address: the city Gwcity is asserted, so the delivery
            // point references this row through DELIVERYADDRESS_ID.
            con.createStatement().executeUpdate("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (1200020, 'Main street', 'Gwcity')");
            return con.createStatement().executeUpdate("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, DELIVERYADDRESS_ID, CODE, DESCRIPTION, ACTIVE, TIMESTAMP) "
                    + "values (1200020, 1200020, 1200020, 'GWDP', 'Dock', 'Y', TIMESTAMP '2091-01-01 00:00:00')");
        });
        String feed = rest().perform(get("/gateway/deliveryPoints?sinceTimestamp=2090-12-31T00:00:00")).andReturn().getResponse().getContentAsString();
        // One feed entry carries the delivery point code, the city of its address and the customer
        // number.
        assertTrue(feed.contains("GWDP") && feed.contains("Gwcity") && feed.contains("1200020"), feed);
        // service days of a customer that does not exist
        assertEquals(412, rest().perform(get("/gateway/deliveryPoints/extServiceDays?customerNumber=1299999&fromDate=20250101&toDate=20250102")).andReturn().getResponse().getStatus());
    }

    @Test
    void serviceDaysOfTheDistributionPointAreListedWithoutAYear() throws Exception {
        inTransaction(con -> {
            // The request below names customer 970020, department 1 and distribution point 1, and
            // the packing note on that point supplies the date that comes back.
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (970020, 970020, 'GW service day customer')");
            con.createStatement().executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (970020, 970020, 1)");
            con.createStatement().executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (970020, 970020, 1)");
            return con.createStatement().executeUpdate("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYDATE, DAYNUMBER, WEEK, YEAR) "
                    + "values (970020, 970020, 970020, DATE '2091-05-01', 2, 18, 2091)");
        });
        // the year is optional (the controller's yearNumber)
        var days = rest().perform(get("/gateway/deliveryPoints/customerServiceDays?customerNumber=970020&departmentNumber=1&distributionPointNumber=1"
                + "&productCode=&sizeDefinitionCode=&finishingMethodCode=&showPlannedForPast=N")).andReturn().getResponse();
        // The product, size and finishing method codes are sent empty and no year is given, yet
        // the answer is 200 and carries the packing note's date.
        assertTrue(days.getStatus() == 200 && days.getContentAsString().contains("\"deliveryDate\":\"2091-05-01\""), days.getContentAsString());
    }

    @Test
    void extServiceDaysOfAWindowFromTodayOnAreNone() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (3750060, 3750060, 'W4 service day customer')");
            // The PN status with code 30 is inserted only when absent, so the insert succeeds
            // whether or not the database already has it.
            return con.createStatement().executeUpdate("insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 3750060, '30', 'PN' from DUAL "
                    + "where not exists (select 1 from STATUS where STATUSTYPE = 'PN' and CODE = '30')");
        });
        // Refreshed after the insert so the server's cached data includes the status row.
        refreshServerCaches();
        // BASIC_ISO_DATE gives yyyyMMdd, for example 20250101, the form that fromDate and toDate
        // take.
        String today = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        var days = rest().perform(get("/gateway/deliveryPoints/extServiceDays?customerNumber=3750060&fromDate=" + today + "&toDate=20991231")).andReturn().getResponse();
        // The customer has no deliveries, so the window from today to 20991231 gives 200 with an
        // empty resourceList.
        assertTrue(days.getStatus() == 200 && days.getContentAsString().contains("\"resourceList\":[]"), days.getContentAsString());
    }

    @Test
    void deliveryPointsOfOneTimestampAreAllServedAcrossPages() throws Exception {
        // Both delivery points carry the identical timestamp 2093-03-03 04:05:06.
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (4986010, 4986010, 'GW paged DP customer', 1)");
            con.createStatement().executeUpdate("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (4986010, 'Side street', 'Gwtown')");
            return con.createStatement().executeUpdate("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, DELIVERYADDRESS_ID, CODE, DESCRIPTION, ACTIVE, TIMESTAMP) "
                    + "values (4986010, 4986010, 4986010, 'DP4986A', 'Dock A', 'Y', TIMESTAMP '2093-03-03 04:05:06'), (4986011, 4986010, 4986010, 'DP4986B', 'Dock B', 'Y', TIMESTAMP '2093-03-03 04:05:06')");
        });
        // Starting at midnight of that day with limit 1 gives DP4986A only.
        String first = rest().perform(get("/gateway/deliveryPoints?limit=1&sinceTimestamp=2093-03-03T00:00:00")).andReturn().getResponse().getContentAsString();
        assertTrue(first.contains("DP4986A") && !first.contains("DP4986B"), first);
        // Same cursor extraction as the activities paging: the digits after "cursor": in a
        // one-line body.
        String cursor = first.replaceAll(".*\"cursor\":(\\d+).*", "$1");
        // the next page, from the cursor at the same timestamp, has the other delivery point
        String next = rest().perform(get("/gateway/deliveryPoints?limit=1&sinceTimestamp=2093-03-03T04:05:06&cursor=" + cursor)).andReturn().getResponse().getContentAsString();
        assertTrue(next.contains("DP4986B"), next);
    }
}
