/*
 * Checks the soil-weighing lookup by container code: it answers with the container, its
 * distribution point's department and the last weighing transaction, and it still answers 200 for
 * an unknown code.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class SoilWeighingControllerTest extends ClientRestTestBase {

    /** A container for soil weighing, with its department and today's weighing; an unknown code gives nothing. */
    @Test
    void containerForSoilWeighing() throws Exception {
        customer();
        // The container uses the stay ID that the base class supplies; the weighing transaction is
        // its own parent and is dated with current_date.
        sql("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, DISTRIBUTIONPOINT_ID, STAY_ID) values (1000151, 'RC1000151', 1, 1000000, " + stay + ")",
            "insert into WEIGHINGTRANSACTION (WEIGHINGTRANSACTION_ID, PARENTWEIGHINGTRANSACTION_ID, CONTAINER_ID, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, BUSINESSUNIT_ID,"
                + " GROSSWEIGHT, WEIGHINGTRANSACTIONTYPE, WEIGHINGDATE, CREATIONTIMESTAMP) values (1000151, 1000151, 1000151, 1000000, 1000000, 1, 40, 1, current_date, current_timestamp)");
        // "Rest dept" is not inserted here; it comes from the department that customer() puts in
        // place.
        rest().perform(get("/client/soilWeighing/idCode:RC1000151")).andExpect(status().isOk())
                .andExpect(jsonPath("$.container.id").value(1000151)).andExpect(jsonPath("$.lastWeighingTransaction.id").value(1000151))
                .andExpect(jsonPath("$.container.distributionPoint.department.departmentDescription").value("Rest dept"));
        // For an unknown code only the status is checked, not the body.
        rest().perform(get("/client/soilWeighing/idCode:RNONE")).andExpect(status().isOk());
    }
}
