package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import obvatia.AbsServerTestBase;
import org.junit.jupiter.api.Test;

/** The gateway's customers (CustomerController, PDCustomerRest): one by number, and the feed of changes. */
class CustomerControllerTest extends AbsServerTestBase {

    @Test
    void customerIsServedByNumberAndInTheFeedOfChanges() throws Exception {
        inTransaction(con -> con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE, TIMESTAMP) "
                + "values (1200010, 1200010, 'GW customer', 1, 'Y', DATE '2000-01-01', DATE '2999-12-31', TIMESTAMP '2091-01-01 00:00:00')"));
        String one = rest().perform(get("/gateway/customers/number:1200010")).andReturn().getResponse().getContentAsString();
        assertTrue(one.contains("GW customer") && one.contains("BU1"), one);
        String feed = rest().perform(get("/gateway/customers?sinceTimestamp=2090-12-31T00:00:00&fields=mainInfo")).andReturn().getResponse().getContentAsString();
        assertTrue(feed.contains("1200010") && !feed.contains("BU1"), feed);
        // number 0 names no customer: an empty answer
        assertEquals("", rest().perform(get("/gateway/customers/number:0")).andReturn().getResponse().getContentAsString());
    }
}
