/*
 * Exercises the garment dispenser REST endpoints through MockMvc. The test inserts a customer, a
 * delivery point and two dispensers, one tied to that delivery point and one with none. It then
 * reads a workstation, reads the dispensers of a plant and asks for an unknown workstation.
 */
package obvatia.rest.gd.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class GarmentDispenserControllerTest extends ClientRestTestBase {

    /** A workstation's details and the dispensers of a plant (those of its customers' delivery points); an unknown workstation is an error. */
    @Test
    void workstationAndDispensers() throws Exception {
        // RSGD1 reaches a customer through delivery point RSDP, while RSGD2 has no
        // DELIVERYPOINT_ID and so has no route to any customer or plant.
        sql("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (1100120, 1100120, 'RS GD customer', 1)",
            "insert into DELIVERYPOINT (DELIVERYPOINT_ID, CODE, CUSTOMER_ID) values (1100120, 'RSDP', 1100120)",
            "insert into GARMENTDISPENSER (GARMENTDISPENSER_ID, CODE, DESCRIPTION, DELIVERYPOINT_ID, INTERFACEI, SEQUENCENUMBER) values (1100120, 'RSGD1', 'Locker', 1100120, 2, 1)",
            "insert into GARMENTDISPENSER (GARMENTDISPENSER_ID, CODE, DESCRIPTION) values (1100121, 'RSGD2', 'No point')");
        // WS1, its description and plant P1 are not inserted here, so these expectations rest on
        // the data the test base already holds.
        rest().perform(get("/garmentdispenser/workstationDetails").param("wsCode", "WS1")).andExpect(status().isOk())
                .andExpect(jsonPath("$.workstationDescription").value("Test workstation")).andExpect(jsonPath("$.plantCode").value("P1"));
        // RSGD2 must be absent from plant P1's list because it has no delivery point; a filter on
        // a code that matches nothing gives an empty result.
        rest().perform(get("/garmentdispenser/garmentDispensers").param("plantCode", "P1")).andExpect(jsonPath("$.dispensers[?(@.code == 'RSGD1')].deliveryPointCode").value("RSDP"))
                .andExpect(jsonPath("$.dispensers[?(@.code == 'RSGD2')]").isEmpty());
        // An unknown workstation code comes back as HTTP 500, not as a not-found status.
        rest().perform(get("/garmentdispenser/workstationDetails").param("wsCode", "RS-NONE")).andExpect(status().isInternalServerError());
    }
}
