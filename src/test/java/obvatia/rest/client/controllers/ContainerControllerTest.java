/*
 * Tests reading containers by ID code through the containers endpoint, in both its path form
 * idCode:<code> and its query parameter form, and through the soil weighing read. Data are seeded
 * with SQL. Assertions check the JSON for the container's weights and for its current and last
 * distribution points. A direct query confirms the stored last point.
 */
package obvatia.rest.client.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class ContainerControllerTest extends ClientRestTestBase {

    /** A container by ID code, with its last gross weight on request; an unknown code gives nothing. */
    @Test
    void containerByIDCode() throws Exception {
        customer();
        // The container has a tare of 10 and one weighing transaction with a gross weight of 55.
        sql("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, DISTRIBUTIONPOINT_ID, TAREWEIGHT) values (1000121, 'RC121', 1, 1000000, 10)",
            "insert into WEIGHINGTRANSACTION (WEIGHINGTRANSACTION_ID, CONTAINER_ID, GROSSWEIGHT, CREATIONTIMESTAMP) values (1000121, 1000121, 55, current_timestamp)");
        // With loadContainerTotalWeight=true, totalWeight is 55.0. That is the gross weight of the
        // one weighing transaction, not gross minus tare.
        rest().perform(get("/client/containers/idCode:RC121").param("loadContainerTotalWeight", "true")).andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value(1000121)).andExpect(jsonPath("$.totalWeight").value(55.0))
                .andExpect(jsonPath("$.distributionPoint.id").value(1000000));
        // The query parameter form finds the same container; only its tare is checked here.
        rest().perform(get("/client/containers").param("idCode", "RC121")).andExpect(jsonPath("$.tareWeight").value(10.0));
        // Both forms answer 200 for an unknown code.
        rest().perform(get("/client/containers/idCode:RNONE")).andExpect(status().isOk());
        rest().perform(get("/client/containers").param("idCode", "RNONE")).andExpect(status().isOk());
    }

    /** A container at a distribution point and one last at another: the container and soil weighing reads answer each point's number and description. */
    @Test
    void pointsOfContainers() throws Exception {
        customer();
        // Two points under department 1000000. Container R32C1 is at point 3250001 and has no last
        // point. R32C2 has no current point and was last at 3250002.
        sql("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values"
                + " (3250001, 1000000, 1000000, 3250001, 'R32 point 1', 'Y'), (3250002, 1000000, 1000000, 3250002, 'R32 point 2', 'Y')",
            "insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, DISTRIBUTIONPOINT_ID, LASTDISTRIBUTIONPOINT_ID, STAY_ID) values"
                + " (3250001, 'R32C1', 1, 3250001, null, " + stay + "), (3250002, 'R32C2', 1, null, 3250002, " + stay + ")");
        rest().perform(get("/client/containers/idCode:R32C1")).andExpect(status().isOk())
                .andExpect(jsonPath("$.distributionPoint.distributionPointNumber").value(3250001)).andExpect(jsonPath("$.distributionPoint.distributionPointDesc").value("R32 point 1"));
        // For R32C2 the current point is absent from the JSON, and the last point comes with its
        // department; 'Rest dept' is expected for department 1000000.
        rest().perform(get("/client/containers/idCode:R32C2")).andExpect(status().isOk()).andExpect(jsonPath("$.distributionPoint").doesNotExist())
                .andExpect(jsonPath("$.lastDistributionPoint.distributionPointNumber").value(3250002)).andExpect(jsonPath("$.lastDistributionPoint.distributionPointDesc").value("R32 point 2"))
                .andExpect(jsonPath("$.lastDistributionPoint.department.departmentDescription").value("Rest dept"));
        // The soil weighing answer nests the container and its current point in the same way.
        rest().perform(get("/client/soilWeighing/idCode:R32C1")).andExpect(status().isOk())
                .andExpect(jsonPath("$.container.distributionPoint.distributionPointNumber").value(3250001)).andExpect(jsonPath("$.container.distributionPoint.distributionPointDesc").value("R32 point 1"));
        // Confirms in the database that R32C2's last point is the one the JSON described.
        assertEquals("R32 point 2", value("select DP.DESCRIPTION from CONTAINER C, DISTRIBUTIONPOINT DP where DP.DISTRIBUTIONPOINT_ID = C.LASTDISTRIBUTIONPOINT_ID and C.PRIMARYID = 'R32C2'"));
    }
}
