/*
 * Exercises the gateway's customer endpoints end to end: the single read by number and the feed of
 * changes since a timestamp. It also covers customer activities with their add, duplicate and
 * partial-update rules and cursor paging, and billing comments. Each test seeds rows with SQL,
 * calls the endpoints and checks status codes and JSON substrings. Where stored state matters, a
 * count query on the table is checked too. Seeded timestamps lie in 2091, so a feed starting at
 * 2090-12-31 reaches them, while rows stamped at the current time fall before that start.
 */
package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import obvatia.AbsServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** The gateway's customers (CustomerController, PDCustomerRest, CustomerRestService): one by number, the feed of changes, their activities. */
class CustomerControllerTest extends AbsServerTestBase {

    @Test
    void customerIsServedByNumberAndInTheFeedOfChanges() throws Exception {
        // The active dates 2000-01-01 to 2999-12-31 span today. The 2091 TIMESTAMP is what the
        // feed request below filters on.
        inTransaction(con -> con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE, TIMESTAMP) "
                + "values (1200010, 1200010, 'GW customer', 1, 'Y', DATE '2000-01-01', DATE '2999-12-31', TIMESTAMP '2091-01-01 00:00:00')"));
        String one = rest().perform(get("/gateway/customers/number:1200010")).andReturn().getResponse().getContentAsString();
        // BU1 is served as the code of business unit 1; the activity test's count confirms that
        // BU1 maps to id 1.
        assertTrue(one.contains("GW customer") && one.contains("BU1"), one);
        String feed = rest().perform(get("/gateway/customers?sinceTimestamp=2090-12-31T00:00:00&fields=mainInfo")).andReturn().getResponse().getContentAsString();
        // With fields=mainInfo the answer is trimmed: the customer number is there but the
        // business unit code is not, so presence and absence are both checked.
        assertTrue(feed.contains("1200010") && !feed.contains("BU1"), feed);
        // number 0 names no customer: an empty answer
        assertEquals("", rest().perform(get("/gateway/customers/number:0")).andReturn().getResponse().getContentAsString());
    }

    @Test
    void activityIsAddedOnceToTheCustomerAndListed() throws Exception {
        // Frequency 59620 is for the POST and 59621 for the first PATCH to switch to. Number 59629
        // has no row, which the last PATCH relies on.
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (596200, 596200, 'GW activity customer', 1)");
            con.createStatement().executeUpdate("insert into ACTIVITY (ACTIVITY_ID, CODE) values (596200, 'ACT596')");
            return con.createStatement().executeUpdate("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (596200, 59620), (596201, 59621)");
        });
        // Reused unchanged for the second POST, so the duplicate check sees the same customer and
        // activity code.
        String activity = "{\"customerNumber\":596200,\"activityCode\":\"ACT596\",\"processBusinessUnitCode\":\"BU1\",\"invoiceBusinessUnitCode\":\"BU1\","
                + "\"invoiceFrequencyNumber\":59620,\"separateInvoice\":true}";
        var added = rest().perform(post("/gateway/customers/customerActivities").contentType(MediaType.APPLICATION_JSON).content(activity)).andReturn().getResponse();
        assertEquals(201, added.getStatus(), added.getContentAsString());
        String list = rest().perform(get("/gateway/customers/customerActivities/596200")).andReturn().getResponse().getContentAsString();
        assertTrue(list.contains("ACT596") && list.contains("BU1") && list.contains("59620"), list);
        // the same activity again
        var again = rest().perform(post("/gateway/customers/customerActivities").contentType(MediaType.APPLICATION_JSON).content(activity)).andReturn().getResponse();
        // A second POST of the same customer and activity is refused with 412 and ACT002 rather
        // than adding another row.
        assertTrue(again.getStatus() == 412 && again.getContentAsString().contains("ACT002"), again.getContentAsString());
        // a PATCH changes only what it carries: the frequency, then the flag
        String change = "{\"customerNumber\":596200,\"activityCode\":\"ACT596\",%s}";
        // Each PATCH carries a single field. The count below needs SEPARATEINVOICE from the POST
        // and the frequency from the first PATCH to survive both PATCHes, so a PATCH that reset
        // absent fields would fail it.
        for (String carried : new String[] {"\"invoiceFrequencyNumber\":59621", "\"includeNotActivityRelCharges\":true"}) {
            var patched = gateway().perform(patch("/gateway/customers/customerActivities").contentType(MediaType.APPLICATION_JSON).content(change.formatted(carried)))
                    .andReturn().getResponse();
            assertEquals(200, patched.getStatus(), patched.getContentAsString());
        }
        // One row must meet every condition. INVOICEFREQUENCY_ID 596201 (number 59621) comes from
        // the first PATCH and the charges flag from the second. The separate-invoice flag and both
        // business units (BU1, id 1) come from the POST.
        assertEquals(1, count("select count(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = 596200 and INVOICEFREQUENCY_ID = 596201 and SEPARATEINVOICE = 'Y' and INCLUDENOTACTIVITYRELCHARGES = 'Y' "
                + "and PROCESSBUSINESSUNIT_ID = 1 and INVOICEBUSINESSUNIT_ID = 1"));
        var noFrequency = gateway().perform(patch("/gateway/customers/customerActivities").contentType(MediaType.APPLICATION_JSON)
                .content(change.formatted("\"invoiceFrequencyNumber\":59629"))).andReturn().getResponse();
        // Number 59629 has no INVOICEFREQUENCY row, so the PATCH is refused with 412 and INF001.
        assertTrue(noFrequency.getStatus() == 412 && noFrequency.getContentAsString().contains("INF001"), noFrequency.getContentAsString());
    }

    @Test
    void billingCommentsAreAddedModifiedAndListedInOneSetOfColumns() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (984101, 984101, 'GW comment customer', 1)");
            // a comment in the columns that the gateway's list reads
            return con.createStatement().executeUpdate("insert into CUSTOMERBILLINGCOMMENT (CUSTOMERBILLINGCOMMENT_ID, CUSTOMER_ID, TYPE, DESCRIPTION, STARTDATE, ENDDATE, TIMESTAMP)"
                    + " values (984101, 984101, 2, 'Old text', date '2026-01-01', date '2030-12-31', current_timestamp)");
        });
        // Dates travel as yyyyMMdd integers; each request fills in the comment type and
        // description.
        String json = "{\"customerNumber\":984101,\"billingComments\":[{\"type\":%d,\"description\":\"%s\",\"startDate\":20260101,\"endDate\":20301231}]}";
        // Type 1 is new for the customer, so the POST gives 201.
        var added = rest().perform(post("/gateway/customers/customerBillingComments").contentType(MediaType.APPLICATION_JSON).content(json.formatted(1, "Invoice text"))).andReturn().getResponse();
        assertEquals(201, added.getStatus(), added.getContentAsString());
        var twice = rest().perform(post("/gateway/customers/customerBillingComments").contentType(MediaType.APPLICATION_JSON).content(json.formatted(2, "Again"))).andReturn().getResponse();
        // Type 2 already exists from the SQL insert, so POST refuses it with BCO001; POST only
        // adds types the customer lacks.
        assertTrue(twice.getStatus() == 412 && twice.getContentAsString().contains("BCO001"), twice.getContentAsString());
        // PATCH of type 2 replaces the inserted "Old text", which the list must then no longer
        // hold.
        var modified = rest().perform(patch("/gateway/customers/customerBillingComments").contentType(MediaType.APPLICATION_JSON).content(json.formatted(2, "New text"))).andReturn().getResponse();
        assertEquals(200, modified.getStatus(), modified.getContentAsString());
        String list = rest().perform(get("/gateway/customers/customerBillingComments?customerNumber=984101")).andReturn().getResponse().getContentAsString();
        // The POSTed type 1 and the PATCHed type 2 come back together, and the replaced text is
        // gone.
        assertTrue(list.contains("Invoice text") && list.contains("New text") && !list.contains("Old text"), list);
        // a comment without dates is open, and listed with the dates its update takes
        var undated = gateway().perform(post("/gateway/customers/customerBillingComments").contentType(MediaType.APPLICATION_JSON)
                .content("{\"customerNumber\":984101,\"billingComments\":[{\"type\":3,\"description\":\"Open text\"}]}")).andReturn().getResponse();
        assertEquals(201, undated.getStatus(), undated.getContentAsString());
        list = gateway().perform(get("/gateway/customers/customerBillingComments?customerNumber=984101")).andReturn().getResponse().getContentAsString();
        // An exact match fixes the field order type, startDate, endDate, description. It also
        // fixes the open range 19000101 to 99991231 that stands in for the dates the request left
        // out.
        assertTrue(list.contains("{\"type\":3,\"startDate\":19000101,\"endDate\":99991231,\"description\":\"Open text\"}"), list);
    }

    @Test
    void activitiesOfOneTimestampAreAllServedAcrossPages() throws Exception {
        // Both activities share one timestamp, so paging by timestamp alone cannot tell them
        // apart; the cursor does.
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (4986000, 4986000, 'GW paged activities', 1)");
            con.createStatement().executeUpdate("insert into ACTIVITY (ACTIVITY_ID, CODE) values (4986001, 'ACT4986A'), (4986002, 'ACT4986B')");
            return con.createStatement().executeUpdate("insert into CUSTOMERACTIVITIES (CUSTOMERACTIVITIES_ID, ACTIVITY_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, TIMESTAMP) "
                    + "values (4986001, 4986001, 4986000, 1, TIMESTAMP '2091-02-01 00:00:00'), (4986002, 4986002, 4986000, 1, TIMESTAMP '2091-02-01 00:00:00')");
        });
        // With limit=1 and no sinceTimestamp only one activity comes back, and the test expects
        // the one with the lower id, ACT4986A.
        String first = rest().perform(get("/gateway/customers/customerActivities/4986000?limit=1")).andReturn().getResponse().getContentAsString();
        assertTrue(first.contains("ACT4986A") && !first.contains("ACT4986B"), first);
        // The pattern's leading and trailing .* swallow the rest of the body, leaving only the
        // cursor's digits. This holds only while the body is one line with one cursor field, since
        // . does not match a line break in Java regex.
        String cursor = first.replaceAll(".*\"cursor\":(\\d+).*", "$1");
        // the next page, from the cursor at the same timestamp, has the other activity
        String next = rest().perform(get("/gateway/customers/customerActivities/4986000?limit=1&sinceTimestamp=2091-02-01T00:00:00&cursor=" + cursor))
                .andReturn().getResponse().getContentAsString();
        assertTrue(next.contains("ACT4986B"), next);
    }
}
