package obvatia.rest.client.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class WeighingTransactionControllerTest extends ClientRestTestBase {

    /**
     * A weighing is cancelled (its container gets a scan) and has no child; an empty type list lists nothing. (The list of the
     * workstation's latest weighings compares a timestamp with "? - 12 / 24", which H2 does not take.)
     */
    @Test
    void cancelWeighing() throws Exception {
        customer();
        sql("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, STAY_ID) values (1000261, 'RC1000261', 1, " + stay + ")",
            "insert into WEIGHINGTRANSACTION (WEIGHINGTRANSACTION_ID, CONTAINER_ID, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, GROSSWEIGHT, WEIGHINGTRANSACTIONTYPE,"
                + " CREATIONWORKSTATION, CREATIONTIMESTAMP) values (1000261, 1000261, 1000000, 1000000, 42.5, 1, 'WS1', current_timestamp)");
        rest().perform(post("/client/weighingTransactions/cancel").param("weighingTransactionID", "1000261").param("containerID", "1000261")).andExpect(status().isOk());
        assertNotNull(value("select CANCELLATIONTIMESTAMP from WEIGHINGTRANSACTION where WEIGHINGTRANSACTION_ID = 1000261"));
        assertEquals(1L, ((Number) value("select count(*) from CONTAINERSCAN where CONTAINER_ID = 1000261")).longValue());
        rest().perform(get("/client/weighingTransactions/1000261/hasChildTransaction")).andExpect(jsonPath("$").value(false));
        rest().perform(get("/client/weighingTransactions").param("weighingTransactionTypeList", "")).andExpect(jsonPath("$").isEmpty());
    }
}
