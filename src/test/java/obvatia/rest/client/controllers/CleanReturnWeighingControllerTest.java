package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.time.LocalDate;
import obvatia.rest.client.ClientRestTestBase;
import obvatia.util.ABSDateUtilsJavaScript;
import org.junit.jupiter.api.Test;

class CleanReturnWeighingControllerTest extends ClientRestTestBase {

    /** An unknown container code gives nothing. */
    @Test
    void unknownContainer() throws Exception {
        rest().perform(get("/client/cleanReturnWeighing/containerIDCode:RNONE")).andExpect(status().isOk());
    }

    /** A container last at a customer's distribution point: its first delivery date is the next run of the route that stops there. */
    @Test
    void knownContainer() throws Exception {
        customer();
        sql("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, ACTIVE) values (790100, 1000000, 'R790100', 'Y')",
            "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (790100, 1000000, 790100, 790100, 'Y')",
            "insert into ROUTE (ROUTE_ID, PLANT_ID) values (790100, 1)",
            "insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, DELIVERYPOINT_ID, STOPNUMBER) values (790100, 790100, 790100, 1)",
            "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (790100, 790100, current_date + 2)",
            "insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, LASTDISTRIBUTIONPOINT_ID) values (790100, 'R790100', 1, 790100)");
        rest().perform(get("/client/cleanReturnWeighing/containerIDCode:R790100")).andExpect(status().isOk())
                .andExpect(jsonPath("$.firstDeliveryDate").value(ABSDateUtilsJavaScript.fromDateToLong(java.sql.Date.valueOf(LocalDate.now().plusDays(2)))));
    }
}
