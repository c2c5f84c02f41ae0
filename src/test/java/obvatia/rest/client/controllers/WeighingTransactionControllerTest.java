/*
 * Drives the weighing transaction endpoints and checks their effects by reading tables directly.
 * One test cancels a stored weighing and checks the cancellation timestamp, the container scan the
 * cancel creates and the child check. One creates a weighing at a distribution point and checks
 * which route run gives the delivery date. One adds a container at the customer through the
 * add-container endpoint, weighs it back and checks the resulting container and weighing columns.
 */
package obvatia.rest.client.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.time.LocalDate;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class WeighingTransactionControllerTest extends ClientRestTestBase {

    /**
     * A weighing is cancelled (its container gets a scan) and has no child; an empty type list lists nothing. (The list of the
     * workstation's latest weighings compares a timestamp with "? - 12 / 24", which H2 does not take.)
     */
    @Test
    void cancelWeighing() throws Exception {
        customer();
        // The container is placed in the stay held by the base class, and the weighing refers to
        // it and to customer and department 1000000.
        sql("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, STAY_ID) values (1000261, 'RC1000261', 1, " + stay + ")",
            "insert into WEIGHINGTRANSACTION (WEIGHINGTRANSACTION_ID, CONTAINER_ID, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, GROSSWEIGHT, WEIGHINGTRANSACTIONTYPE,"
                + " CREATIONWORKSTATION, CREATIONTIMESTAMP) values (1000261, 1000261, 1000000, 1000000, 42.5, 1, 'WS1', current_timestamp)");
        rest().perform(post("/client/weighingTransactions/cancel").param("weighingTransactionID", "1000261").param("containerID", "1000261")).andExpect(status().isOk());
        assertNotNull(value("select CANCELLATIONTIMESTAMP from WEIGHINGTRANSACTION where WEIGHINGTRANSACTION_ID = 1000261"));
        // The container had no scans before, so the count of 1 is the one scan made by the cancel.
        assertEquals(1L, ((Number) value("select count(*) from CONTAINERSCAN where CONTAINER_ID = 1000261")).longValue());
        rest().perform(get("/client/weighingTransactions/1000261/hasChildTransaction")).andExpect(jsonPath("$").value(false));
        // An empty weighingTransactionTypeList yields an empty array rather than every weighing.
        rest().perform(get("/client/weighingTransactions").param("weighingTransactionTypeList", "")).andExpect(jsonPath("$").isEmpty());
    }

    /**
     * A weighing of the customer's distribution point gets as delivery date the first run after today of the route that stops at its
     * delivery point (PACK_DELIVERYBASICS.DETERMINEDELDATEROUTESOIL): not an earlier run, nor one of an inactive route stop.
     */
    @Test
    void createWeighingWithNextDeliveryDate() throws Exception {
        customer();
        // Route 790000 stops at the delivery point with an active stop and runs two days ago, in
        // three days and in seven. Route 790001 also stops there, but its stop is inactive and it
        // runs tomorrow. Leaving out the past run and the inactive stop's run, the first run after
        // today is in three days, which is the date asserted.
        sql("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, ACTIVE) values (790000, 1000000, 'R790000', 'Y')",
            "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (790000, 1000000, 790000, 790000, 'Y')",
            "insert into ROUTE (ROUTE_ID, PLANT_ID) values (790000, 1)", "insert into ROUTE (ROUTE_ID, PLANT_ID) values (790001, 1)",
            "insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, DELIVERYPOINT_ID, STOPNUMBER, ACTIVE) values (790000, 790000, 790000, 3, 'Y')",
            "insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, DELIVERYPOINT_ID, STOPNUMBER, ACTIVE) values (790001, 790001, 790000, 1, 'N')",
            "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (790000, 790000, current_date - 2)",
            "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (790001, 790000, current_date + 3)",
            "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (790002, 790000, current_date + 7)",
            "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (790003, 790001, current_date + 1)");
        // The response body is the new weighing's ID as plain text, and it is spliced into the
        // queries below.
        String id = rest().perform(post("/client/weighingTransactions").contentType(MediaType.APPLICATION_JSON).content("{\"customer\":{\"id\":1000000},"
                + "\"department\":{\"id\":1000000},\"containerType\":{\"id\":790000},\"distributionPoint\":{\"id\":790000},\"weighingTransactionType\":1,\"grossWeight\":20,\"tareWeight\":3,\"weighingSequenceNr\":\"790123\"}"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The expected value is built as a java.sql.Date, so assertEquals matches the column value
        // by type as well as by day: today plus three days.
        assertEquals(java.sql.Date.valueOf(LocalDate.now().plusDays(3)),
                value("select DELIVERYDATE from WEIGHINGTRANSACTION where WEIGHINGTRANSACTION_ID = " + id));
        // weighingSequenceNr is sent as a JSON string and read back as the number 790123.
        assertEquals(790123L, ((Number) value("select WEIGHINGSEQUENCENR from WEIGHINGTRANSACTION where WEIGHINGTRANSACTION_ID = " + id)).longValue());
    }

    /**
     * A container added at the customer's distribution point (never out-scanned) is weighed back: it leaves the point (now its last one), with no
     * days at the customer counted; the weighing gets the point that the container came from.
     */
    @Test
    void containerAddedAtTheCustomerIsWeighedBack() throws Exception {
        customer();
        sql("insert into CONTAINERTYPE (CONTAINERTYPE_ID, CODE, ACTIVE) values (4904000, 'C4904000', 'Y')");
        // The container is created through the endpoint rather than inserted, so it gets its
        // distribution point the way a client add sets it. This call answers 201, whereas the
        // weighing below answers 200.
        rest().perform(post("/client/addContainer").contentType(MediaType.APPLICATION_JSON).content("{\"primaryID\":\"C4904000\",\"secondaryID\":\"\","
                + "\"businessUnitID\":1,\"containerType\":{\"id\":4904000},\"tareWeight\":3,\"distributionPoint\":{\"id\":1000000}}")).andExpect(status().isCreated());
        // The generated CONTAINER_ID is looked up by primary ID and kept as an Object, because it
        // is only spliced into JSON and SQL text.
        Object container = value("select CONTAINER_ID from CONTAINER where PRIMARYID = 'C4904000'");
        rest().perform(post("/client/weighingTransactions").contentType(MediaType.APPLICATION_JSON).content("{\"customer\":{\"id\":1000000},"
                + "\"department\":{\"id\":1000000},\"container\":{\"id\":" + container + "},\"containerType\":{\"id\":4904000},\"weighingTransactionType\":1,"
                + "\"grossWeight\":20,\"tareWeight\":3}")).andExpect(status().isOk());
        // One query joins five values so a single assertion checks them all. The expected values
        // are: DISTRIBUTIONPOINT_ID null, LASTDISTRIBUTIONPOINT_ID 1000000, NUMBEROFDAYSATCUSTPREV
        // 0, one weighing, and that weighing's DISTRIBUTIONPOINT_LINK_ID 1000000. The coalesce
        // calls turn nulls into the word null, because concatenating a null gives null in standard
        // SQL.
        assertEquals("null 1000000 0 1 1000000", value("select coalesce(cast(DISTRIBUTIONPOINT_ID as varchar), 'null') || ' ' || LASTDISTRIBUTIONPOINT_ID || ' ' || NUMBEROFDAYSATCUSTPREV"
                + " || ' ' || (select count(*) || ' ' || coalesce(cast(max(DISTRIBUTIONPOINT_LINK_ID) as varchar), 'null') from WEIGHINGTRANSACTION where CONTAINER_ID = " + container + ")"
                + " from CONTAINER where CONTAINER_ID = " + container));
    }
}
