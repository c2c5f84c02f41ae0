/*
 * Tests the client departments endpoint. A department not allowed for soil weighing is added to
 * the customer() fixture, and the list is read both with and without the soil-weighing filter.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class DepartmentControllerTest extends ClientRestTestBase {

    /** A customer's departments (with their customer as stored), for soil weighing only those allowed for it; the customer is required. */
    @Test
    void departmentsOfCustomer() throws Exception {
        customer();
        // With the fixture's own department 1000000, the customer now has two departments. The new
        // one, marked 'N' for soil weighing, is listed second and is the one the filter must drop.
        sql("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ALLOWEDFORSOILWEIGHING) values (1000021, 1000000, 2, 'No soil', 'N')");
        rest().perform(get("/client/departments").param("customerID", "1000000")).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(2)).andExpect(jsonPath("$[1].departmentDescription").value("No soil"))
                .andExpect(jsonPath("$[0].customer.name").value("Rest customer"));
        rest().perform(get("/client/departments").param("customerID", "1000000").param("forSoilWeighing", "true"))
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].id").value(1000000));
        rest().perform(get("/client/departments")).andExpect(status().isBadRequest());
    }
}
