/*
 * Exercises the gateway's delivery-point feed and service-day endpoints through MockMvc, against
 * rows inserted in transactions before each request. Feed tests choose a sinceTimestamp before the
 * TIMESTAMP they write. Paging tests give two rows one timestamp, read the cursor from the first
 * page with limit=1, and send it with that timestamp to get the other row. Service-day tests call
 * refreshServerCaches after their inserts and before their requests.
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
            // Customer, address and delivery point share one id so that the inserts refer to each
            // other.
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (1200020, 1200020, 'GW DP customer', 1)");
            con.createStatement().executeUpdate("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (1200020, 'Main street', 'Gwcity')");
            return con.createStatement().executeUpdate("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, DELIVERYADDRESS_ID, CODE, DESCRIPTION, ACTIVE, TIMESTAMP) "
                    + "values (1200020, 1200020, 1200020, 'GWDP', 'Dock', 'Y', TIMESTAMP '2091-01-01 00:00:00')");
        });
        String feed = rest().perform(get("/gateway/deliveryPoints?sinceTimestamp=2090-12-31T00:00:00")).andReturn().getResponse().getContentAsString();
        // The feed text is the failure message, so a failed run shows what came back.
        assertTrue(feed.contains("GWDP") && feed.contains("Gwcity") && feed.contains("1200020"), feed);
        // service days of a customer that does not exist
        assertEquals(412, rest().perform(get("/gateway/deliveryPoints/extServiceDays?customerNumber=1299999&fromDate=20250101&toDate=20250102")).andReturn().getResponse().getStatus());
    }

    @Test
    void serviceDaysOfTheDistributionPointAreListedWithoutAYear() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (970020, 970020, 'GW service day customer')");
            con.createStatement().executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (970020, 970020, 1)");
            con.createStatement().executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (970020, 970020, 1)");
            // Customer, department, distribution point and packing note are chained through the
            // shared id 970020, with department and distribution point numbers 1 as the request
            // sends them.
            return con.createStatement().executeUpdate("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYDATE, DAYNUMBER, WEEK, YEAR) "
                    + "values (970020, 970020, 970020, DATE '2091-05-01', 2, 18, 2091)");
        });
        // the year is optional (the controller's yearNumber)
        var days = rest().perform(get("/gateway/deliveryPoints/customerServiceDays?customerNumber=970020&departmentNumber=1&distributionPointNumber=1"
                + "&productCode=&sizeDefinitionCode=&finishingMethodCode=&showPlannedForPast=N")).andReturn().getResponse();
        // Needs status 200 and the packing note's date as an ISO date, though no year was sent and
        // the product, size and finishing-method parameters are empty.
        assertTrue(days.getStatus() == 200 && days.getContentAsString().contains("\"deliveryDate\":\"2091-05-01\""), days.getContentAsString());
    }

    @Test
    void extServiceDaysOfAWindowFromTodayOnAreNone() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (3750060, 3750060, 'W4 service day customer')");
            // Adds the PN status with code 30 only when none exists, so the insert never
            // duplicates one already in the database.
            return con.createStatement().executeUpdate("insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 3750060, '30', 'PN' from DUAL "
                    + "where not exists (select 1 from STATUS where STATUSTYPE = 'PN' and CODE = '30')");
        });
        refreshServerCaches();
        // Today as yyyyMMdd, the form the date parameters take, e.g. 20250101.
        String today = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        var days = rest().perform(get("/gateway/deliveryPoints/extServiceDays?customerNumber=3750060&fromDate=" + today + "&toDate=20991231")).andReturn().getResponse();
        // The customer has no packing notes, so the answer is 200 with an empty resourceList.
        assertTrue(days.getStatus() == 200 && days.getContentAsString().contains("\"resourceList\":[]"), days.getContentAsString());
    }

    @Test
    void deliveryPointsOfOneTimestampAreAllServedAcrossPages() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (4986010, 4986010, 'GW paged DP customer', 1)");
            con.createStatement().executeUpdate("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (4986010, 'Side street', 'Gwtown')");
            // Both delivery points get the same timestamp, so only the cursor can tell where the
            // first page ended.
            return con.createStatement().executeUpdate("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, DELIVERYADDRESS_ID, CODE, DESCRIPTION, ACTIVE, TIMESTAMP) "
                    + "values (4986010, 4986010, 4986010, 'DP4986A', 'Dock A', 'Y', TIMESTAMP '2093-03-03 04:05:06'), (4986011, 4986010, 4986010, 'DP4986B', 'Dock B', 'Y', TIMESTAMP '2093-03-03 04:05:06')");
        });
        // limit=1 puts only DP4986A on the first page.
        String first = rest().perform(get("/gateway/deliveryPoints?limit=1&sinceTimestamp=2093-03-03T00:00:00")).andReturn().getResponse().getContentAsString();
        assertTrue(first.contains("DP4986A") && !first.contains("DP4986B"), first);
        // Keeps only the digits after "cursor": a body with "cursor":42 gives "42". The greedy
        // prefix takes the last such field, and a body without one comes back whole.
        String cursor = first.replaceAll(".*\"cursor\":(\\d+).*", "$1");
        // the next page, from the cursor at the same timestamp, has the other delivery point
        String next = rest().perform(get("/gateway/deliveryPoints?limit=1&sinceTimestamp=2093-03-03T04:05:06&cursor=" + cursor)).andReturn().getResponse().getContentAsString();
        assertTrue(next.contains("DP4986B"), next);
    }

    /** One product group served at two delivery points of the customer: the next page from the first page's cursor has the other delivery point. */
    @Test
    void aProductGroupOfTwoDeliveryPointsIsServedForBothAcrossPages() throws Exception {
        inTransaction(con -> {
            // Runs in this order in one transaction. The PN 30 status is inserted only if missing.
            // The last insert makes one packing note per delivery point of the customer, its ids
            // taken from DELIVERYPOINT_ID, dated 2024-01-10, linked to the route control with its
            // stop, and carrying the PN 30 status id looked up by subquery.
            for (String sql : new String[] {"insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 5007000, '30', 'PN' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'PN' and CODE = '30')",
                "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (5007000, 5007000, 'G70 service day customer')",
                "insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (5007001, 5007000, 'G70DPA', 'Dock A'), (5007002, 5007000, 'G70DPB', 'Dock B')",
                "insert into LANGUAGES (LANGUAGE_ID, CODE) values (5007000, 'G7')",
                "insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, TIMESTAMP) values (5007000, 'G70PG', TIMESTAMP '2024-01-01 10:00:00')",
                "insert into PRODUCTGROUP_DESC (PRODUCTGROUP_ID, LANGUAGE_ID, DESCRIPTION) values (5007000, 5007000, 'G70 towels')",
                "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (5007010, 'G70P', 5007000)",
                "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (5007000, 5007000, 5007010)",
                "insert into ROUTECONTROL (ROUTECONTROL_ID) values (5007000)",
                "insert into STOP (STOP_ID, ROUTECONTROL_ID, STATUS) values (5007000, 5007000, 3)",
                "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYPOINT_ID, ROUTECONTROL_ID, DELIVERYDATE, STATUS_ID) select DELIVERYPOINT_ID, DELIVERYPOINT_ID,"
                        + " DELIVERYPOINT_ID, 5007000, DATE '2024-01-10', (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30') from DELIVERYPOINT where CUSTOMER_ID = 5007000"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        refreshServerCaches();
        // January 2024 covers the notes' date, and limit=1 splits the two delivery points over two
        // pages.
        String days = "/gateway/deliveryPoints/extServiceDays?customerNumber=5007000&fromDate=20240101&toDate=20240131&limit=1";
        String first = rest().perform(get(days)).andReturn().getResponse().getContentAsString();
        assertTrue(first.contains("G70DPA") && !first.contains("G70DPB"), first);
        String cursor = first.replaceAll(".*\"cursor\":(\\d+).*", "$1");
        // The second page starts at the product group's TIMESTAMP plus the first page's cursor,
        // and must name the other delivery point and the group code.
        String next = rest().perform(get(days + "&sinceTimestamp=2024-01-01T10:00:00&cursor=" + cursor)).andReturn().getResponse().getContentAsString();
        assertTrue(next.contains("G70DPB") && next.contains("G70PG"), next);
    }
}
