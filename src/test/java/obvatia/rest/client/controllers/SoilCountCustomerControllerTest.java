/*
 * Checks the customer lookups for soil counting: with no recent customers the default list is
 * empty, a recent customer appears once one of its distribution points has a soil count, and the
 * smart search refuses a request without its paging values.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class SoilCountCustomerControllerTest extends ClientRestTestBase {

    /** Without recent customers the default list is empty; the smart search needs its paging values. */
    @Test
    void customers() throws Exception {
        // No recentCustomersIDs are sent, so there is nothing to offer.
        rest().perform(get("/client/soilCount/customers/default")).andExpect(status().isOk()).andExpect(jsonPath("$").isEmpty());
        rest().perform(get("/client/soilCount/customers/smartSearch").param("searchValue", "Rest").param("fetchSize", "10").param("pageNumber", "1"))
                .andExpect(status().isOk());
        // The same search without fetchSize and pageNumber gives 400.
        rest().perform(get("/client/soilCount/customers/smartSearch").param("searchValue", "Rest")).andExpect(status().isBadRequest());
    }

    /** A recent customer is offered when its distribution points have soil counts (SOILCOUNT.DISTRIBUTIONPOINT_LINK_ID). */
    @Test
    void recentCustomerWithSoilCounts() throws Exception {
        // The customer's wide active range and the soil count's current_date keep the data current
        // on any run. The count reaches the customer only through distribution point 997001, its
        // department and SOILCOUNT.DISTRIBUTIONPOINT_LINK_ID, and it has one line.
        sql("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (997001, 'Soil street', 'Soiltown')",
                "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, DEFAULTBUSINESSUNIT_ID, ACTIVE, VISITADDRESS_ID, DATEACTIVE, DATEINACTIVE) "
                        + "values (997001, 997001, 'Soil customer', 'SOIL', 1, 'Y', 997001, date '2020-01-01', date '2099-12-31')",
                "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (997001, 997001, 1)",
                "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (997001, 997001, 1)",
                "insert into SOILCOUNT (SOILCOUNT_ID, COUNTDATE, DISTRIBUTIONPOINT_LINK_ID) values (997001, current_date, 997001)",
                "insert into SOILCOUNTLINE (SOILCOUNTLINE_ID, SOILCOUNT_ID) values (997001, 997001)");
        // The ID is passed as recentCustomersIDs, and the first entry must be this customer.
        rest().perform(get("/client/soilCount/customers/default").param("recentCustomersIDs", "997001")).andExpect(status().isOk())
                .andExpect(jsonPath("$[0].name").value("Soil customer"));
    }
}
